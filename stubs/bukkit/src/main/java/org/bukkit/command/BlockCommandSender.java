// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit.command;

/** A command block running a command. The stand-in has none; MineTro only tests senders against the type. */
public interface BlockCommandSender extends CommandSender {
}
