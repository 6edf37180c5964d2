// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

/** A command a plug-in declares in its plugin.yml; its executor is the plug-in unless set. */
public class Command {
    private final String name;
    private final String permission;
    private final String usage;
    private final JavaPlugin plugin;
    private CommandExecutor executor;

    public Command(String name, String permission, String usage, JavaPlugin plugin) {
        this.name = name;
        this.permission = permission;
        this.usage = usage;
        this.plugin = plugin;
        this.executor = plugin;
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    /** The usage line from plugin.yml, shown when the executor returns false; may be null. */
    public String getUsage() {
        return usage;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor == null ? plugin : executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }
}
