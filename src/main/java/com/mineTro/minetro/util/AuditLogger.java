package com.mineTro.minetro.util;

import com.mineTro.minetro.libs.jda.api.JDA;
import com.mineTro.minetro.libs.jda.api.entities.channel.concrete.TextChannel;

import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles audit logging for MineTro events, particularly for account linking/unlinking.
 */
public class AuditLogger {
    private final JavaPlugin plugin;
    private final JDA jda;
    /**
     * Cached, so a changed channel id takes effect only after reloadConfig.
     */
    private String auditChannelId;
    
    /**
     * Creates a new AuditLogger instance.
     * 
     * @param plugin The MineTro plugin instance
     * @param jda The JDA instance for Discord integration
     */
    public AuditLogger(JavaPlugin plugin, JDA jda) {
        this.plugin = plugin;
        this.jda = jda;
        reloadConfig();
    }
    
    /**
     * Logs an account linking event.
     * 
     * @param adminId The ID of the admin who performed the link
     * @param adminName The name of the admin who performed the link
     * @param minecraftUuid The UUID of the linked Minecraft account
     * @param minecraftName The name of the linked Minecraft account
     * @param discordId The Discord ID of the linked Discord account
     * @param discordName The name of the linked Discord account
     */
    public void logLink(String adminId, String adminName, String minecraftUuid, 
                       String minecraftName, String discordId, String discordName) {
        // Read on every call and defaults to true, so a missing key still logs.
        if (!plugin.getConfig().getBoolean("audit-log.log-link-events", true)) {
            return;
        }
        
        // Each line is formatted as "name (id)", with the arguments paired in that order.
        String message = String.format(
            "🔗 **Account Linked**\n" +
            "**Admin:** %s (%s)\n" +
            "**Minecraft:** %s (%s)\n" +
            "**Discord:** %s (%s)\n",
            adminName, adminId,
            minecraftName, minecraftUuid,
            discordName, discordId
        );
        
        sendToAuditLog(message);
    }
    
    /**
     * Logs an account unlinking event.
     * 
     * @param adminId The ID of the admin who performed the unlink
     * @param adminName The name of the admin who performed the unlink
     * @param minecraftUuid The UUID of the unlinked Minecraft account
     * @param minecraftName The name of the unlinked Minecraft account
     * @param discordId The Discord ID of the unlinked Discord account
     * @param discordName The name of the unlinked Discord account
     */
    public void logUnlink(String adminId, String adminName, String minecraftUuid, 
                         String minecraftName, String discordId, String discordName) {
        if (!plugin.getConfig().getBoolean("audit-log.log-unlink-events", true)) {
            return;
        }
        
        String message = String.format(
            "❌ **Account Unlinked**\n" +
            "**Admin:** %s (%s)\n" +
            "**Minecraft:** %s (%s)\n" +
            "**Discord:** %s (%s)\n",
            adminName, adminId,
            minecraftName, minecraftUuid,
            discordName, discordId
        );
        
        sendToAuditLog(message);
    }
    
    /**
     * Sends a message to the configured audit log channel.
     * 
     * @param message The message to send
     */
    private void sendToAuditLog(String message) {
        // The empty string is reloadConfig's default, so an unset key ends up here and warns once
        // per event.
        if (auditChannelId == null || auditChannelId.isEmpty()) {
            plugin.getLogger().warning("Audit log channel not configured. Please set 'audit-log.channel-id' in config.yml");
            return;
        }
        
        // Returns null when no text channel with that id is known to this JDA instance.
        TextChannel channel = jda.getTextChannelById(auditChannelId);
        if (channel == null) {
            plugin.getLogger().warning("Could not find audit log channel with ID: " + auditChannelId);
            return;
        }
        
        // queue is asynchronous, so this method returns before the send. Failures are only logged
        // and never reach the caller.
        channel.sendMessage(message).queue(success -> {
            // Message sent successfully
        }, error -> {
            plugin.getLogger().log(Level.WARNING, "Failed to send audit log: " + error.getMessage());
        });
    }
    
    /**
     * Reloads the audit logger configuration.
     */
    public void reloadConfig() {
        // Defaults to an empty string rather than null when the key is absent.
        auditChannelId = plugin.getConfig().getString("audit-log.channel-id", "");
    }
}
