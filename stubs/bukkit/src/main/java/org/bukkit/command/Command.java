// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

/** A command a plug-in declares in its plugin.yml; its executor is the plug-in unless set. */
public class Command {
    private final String name;
    private final String permission;
    private final JavaPlugin plugin;
    private CommandExecutor executor;

    public Command(String name, String permission, JavaPlugin plugin) {
        this.name = name;
        this.permission = permission;
        this.plugin = plugin;
        this.executor = plugin;
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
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
