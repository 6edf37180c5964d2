/*
 * Handles a console-only debug command with status, export and clear subcommands, using
 * DebugLogger for log storage and HostingEnvironment for host detection. The first argument picks
 * the subcommand, and a missing or unknown one shows the help text. Export is rate-limited by one
 * timestamp shared by every caller of this executor. On managed hosting, export points to the
 * host's log page instead of uploading.
 */
package com.mineTro.minetro.commands;

import com.mineTro.minetro.util.DebugLogger;
import com.mineTro.minetro.util.HostingEnvironment;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class DebugCommand implements CommandExecutor {
    private final DebugLogger debug;
    /**
     * Time of the last accepted export, in epoch milliseconds. Starting at 0 means the first
     * export always passes the cooldown, because the current time is far beyond 30 seconds after
     * the epoch.
     */
    private long lastExportTime = 0;
    private static final long EXPORT_COOLDOWN_MS = 30000; // 30 seconds

    public DebugCommand(final JavaPlugin plugin, final DebugLogger debug) {
        this.debug = debug;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        // Basic console-only check
        if (!(sender instanceof ConsoleCommandSender)) {
            return true;
        }

        if (args.length < 1) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing makes the subcommand case-insensitive, so "STATUS" and "status" both reach
        // the same branch.
        final String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "status":
                showStatus(sender);
                break;
            case "export":
                exportLogs(sender);
                break;
            case "clear":
                debug.clearLogs();
                sender.sendMessage(ChatColor.GREEN + "Debug logs cleared.");
                break;
            default:
                sendHelp(sender);
                break;
        }

        // Returning true in every case stops Bukkit from printing the command's usage message,
        // because this class sends its own help text.
        return true;
    }

    private void showStatus(final CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== " + ChatColor.WHITE + "MineTro Debug Status" + ChatColor.GOLD + " ===");
        
        // Show hosting environment
        final String hostingName = HostingEnvironment.getHostingName();
        // The hosting line is left out when no host name is detected.
        if (hostingName != null) {
            sender.sendMessage(ChatColor.YELLOW + "Hosting: " + ChatColor.WHITE + hostingName);
        }
        
        // Show active debug components
        sender.sendMessage(ChatColor.YELLOW + "Active Debug Components:");
        debug.getActiveComponents().forEach(component -> 
            sender.sendMessage(ChatColor.GRAY + "- " + component));
            
        // Show log stats
        sender.sendMessage(ChatColor.YELLOW + "Log Entries: " + ChatColor.WHITE + debug.getLogEntryCount());
        
        // On managed hosting, the status output also gives the host's log page, matching what
        // export sends on such hosts.
        if (HostingEnvironment.isManagedHosting()) {
            sender.sendMessage("\n" + ChatColor.GREEN + "Note: " + ChatColor.WHITE + 
                "You're on managed hosting. Use the web interface to view logs:");
            sender.sendMessage(ChatColor.AQUA + "  " + HostingEnvironment.getLogsUrl());
        }
    }

    private void exportLogs(final CommandSender sender) {
        final long now = System.currentTimeMillis();
        // Example: an export 12,500 ms after the last one fails the check, and the reply says
        // (30000 - 12500) / 1000 = 17 seconds, because integer division drops the half second.
        if (now - lastExportTime < EXPORT_COOLDOWN_MS) {
            final long remaining = (EXPORT_COOLDOWN_MS - (now - lastExportTime)) / 1000;
            sender.sendMessage(ChatColor.RED + "Please wait " + remaining + " seconds before exporting logs again.");
            return;
        }
        // The timestamp is set before the managed-hosting branch, so a redirect to the host's log
        // page also starts the 30-second cooldown.
        lastExportTime = now;

        // Check for managed hosting
        if (HostingEnvironment.isManagedHosting()) {
            final String logsUrl = HostingEnvironment.getLogsUrl();
            sender.sendMessage(ChatColor.YELLOW + "Detected " + HostingEnvironment.getHostingName() + " hosting.");
            sender.sendMessage(ChatColor.YELLOW + "Please check your logs at: " + ChatColor.WHITE + logsUrl);
            return;
        }

        sender.sendMessage(ChatColor.YELLOW + "Uploading debug logs to mclo.gs...");
        // The upload runs asynchronously, so the command returns before it finishes, and the
        // sender gets the result later from the completion callback.
        debug.exportToMcLogs()
            .whenComplete((url, error) -> {
                if (error != null) {
                    sender.sendMessage(ChatColor.RED + "Failed to upload logs: " + error.getMessage());
                    // A wrapped failure often carries the useful detail in its cause, so the
                    // cause's message is shown as a second line when one exists.
                    if (error.getCause() != null) {
                        sender.sendMessage(ChatColor.RED + "Reason: " + error.getCause().getMessage());
                    }
                    return;
                }
                sender.sendMessage(ChatColor.GREEN + "Logs uploaded: " + url);
            });
    }

    /**
     * Sent for a missing argument and for any unrecognised subcommand.
     */
    private void sendHelp(final CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== " + ChatColor.WHITE + "MineTro Debug Commands" + ChatColor.GOLD + " ===");
        sender.sendMessage(ChatColor.YELLOW + "/janus debug status" + ChatColor.WHITE + " - Show debug status");
        sender.sendMessage(ChatColor.YELLOW + "/janus debug export" + ChatColor.WHITE + " - Export logs to mclo.gs");
        sender.sendMessage(ChatColor.YELLOW + "/janus debug clear" + ChatColor.WHITE + " - Clear in-memory logs");
    }
}
