package com.mineTro.minetro.features.account;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.util.LinkDatabase;
import com.mineTro.minetro.utils.WebhookUtil;

import java.io.File;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Handles logging for account linking actions
 */
public class AccountLinkLogger {
    /**
     * Every action is written here, whether or not it reaches the webhook.
     */
    private final LinkDatabase linkDatabase;

    /**
     * An empty string turns off webhook sending. It is set in both constructor branches so the
     * final field always has a value.
     */
    private final String webhookUrl;
    private final DebugManager debug;
    private long lastWebhookTime = 0;
    /**
     * Sends closer together than this are dropped, not queued.
     */
    private static final long WEBHOOK_COOLDOWN_MS = 5000; // 5 second cooldown between webhooks

    
    /**
     * Initializes a new AccountLinkLogger
     * @param plugin The main plugin instance
     */
    public AccountLinkLogger(MineTro plugin) {
        // Debug must be assigned first because the config steps below log through it.
        this.debug = plugin.debug;
        
        // Initialize database first
        this.linkDatabase = new LinkDatabase(plugin);
        
        // Load config for webhook
        File configFile = new File(plugin.getDataFolder(), "account-linking.yml");
        // The file is only read here, never created. Without it the logger still writes to the
        // database and debug log.
        if (configFile.exists()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            this.webhookUrl = config.getString("logging.webhook", "");
            debug.info("ACCOUNT_LINK", "Webhook URL loaded: %s", 
                (webhookUrl != null && !webhookUrl.isEmpty()) ? "[configured]" : "not configured");
        } else {
            this.webhookUrl = "";
            debug.warning("ACCOUNT_LINK", "account-linking.yml not found, webhook logging will be disabled");
        }
        
        // Schedule cleanup task
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::cleanupOldLogs, 
            20 * 60 * 60 * 24, // Initial delay: 24 hours
            20 * 60 * 60 * 24  // Period: 24 hours
        );
    }
    
    /**
     * Logs an account linking action
     */
    public void logAction(LinkAction action, String discordId, UUID minecraftUuid, String minecraftName, String details) {
        // Log to database
        linkDatabase.logLink(discordId, minecraftUuid, action.name(), details);
        
        // Log to debug
        debug.info("ACCOUNT_LINK", "%s | Discord: %s | MC: %s (%s)%s", 
            action.name(), 
            discordId, 
            minecraftName != null ? minecraftName : "N/A",
            minecraftUuid != null ? minecraftUuid.toString() : "N/A",
            details != null ? " | " + details : "");
        
        // Only send important logs to Discord webhook
        if (action == LinkAction.LINK_SUCCESS || action == LinkAction.LINK_FAILED) {
            long currentTime = System.currentTimeMillis();
            // A send needs a URL and strictly more than 5000 ms since the last send. With the last
            // send at 10,000 ms, a call at 15,000 is dropped and one at 15,001 goes out.
            if (webhookUrl != null && !webhookUrl.isEmpty() && (currentTime - lastWebhookTime) > WEBHOOK_COOLDOWN_MS) {
                // The slot is taken before sending, so a send that fails still starts the
                // cooldown.
                lastWebhookTime = currentTime;
                sendDiscordLog(action, discordId, minecraftUuid, minecraftName, details);
            }
        }
    }
    
    /**
     * Clean up old log files (now handled by database)
     */
    private void cleanupOldLogs() {
        // Runs on the async timer set in the constructor: 20 × 60 × 60 × 24 = 1,728,000 ticks,
        // which is 24 hours at 20 ticks per second. The first run comes a day after startup.
        debug.fine("DATABASE", "Skipping log cleanup - handled by database");
    }
    
    /**
     * Sends a formatted log to Discord webhook
     */
    private void sendDiscordLog(LinkAction action, String discordId, UUID minecraftUuid, String minecraftName, String details) {
        debug.fine("ACCOUNT_LINK", "Starting to send Discord log for action: %s", action);
        
        String title = getTitleForAction(action);
        StringBuilder description = new StringBuilder();
        
        // Always include Minecraft info if available
        if (minecraftUuid != null) {
            // A null name is appended as the text "null"; only the UUID decides whether this line
            // appears.
            description.append("**Minecraft Account:** ").append(minecraftName).append(" (`").append(minecraftUuid).append("`)\n");
        } else {
            debug.fine("ACCOUNT_LINK", "No Minecraft UUID provided for log");
        }
        
        // Always include Discord ID if available
        if (discordId != null && !discordId.isEmpty()) {
            description.append("**Discord ID:** `").append(discordId).append("`\n");
        } else {
            debug.fine("ACCOUNT_LINK", "No Discord ID provided for log");
        }
        
        // Add details if provided
        if (details != null && !details.isEmpty()) {
            description.append("**User Agent:** `").append(details).append("`\n");
        }
        
        // Discord renders <t:seconds:f> as a date and time in the reader's locale, so the value
        // must be epoch seconds.
        description.append("**Timestamp:** <t:").append(System.currentTimeMillis() / 1000).append(":f>");
        
        // Set color based on action
        int color = getColorForAction(action);
        
        // Send the webhook
        debug.fine("ACCOUNT_LINK", "Attempting to send webhook for %s", action);
        debug.fine("ACCOUNT_LINK", "Webhook URL: %s", 
            (webhookUrl != null && !webhookUrl.isEmpty()) ? "[configured]" : "not configured");
            
        if (webhookUrl != null && !webhookUrl.isEmpty()) {
            // Send errors are logged here and never reach logAction.
            try {
                debug.fine("ACCOUNT_LINK", "Sending webhook payload: %s - %s", 
                    title, description.toString().replace("\n", " "));
                
                // Use the WebhookUtil to send the webhook
                WebhookUtil.sendWebhook(webhookUrl, title, description.toString(), color);
                
                debug.fine("ACCOUNT_LINK", "Successfully sent webhook for %s", action);
            } catch (Exception e) {
                debug.severe("ACCOUNT_LINK", "Failed to send webhook: %s", e.getMessage());
            }
        } else {
            debug.warning("ACCOUNT_LINK", "Cannot send webhook: Webhook URL is not configured");
        }
    }
    
    /**
     * Gets the title for a log based on the action
     */
    private String getTitleForAction(LinkAction action) {
        return "Account Link - " + formatActionName(action);
    }
    
    /**
     * Formats the action name for display
     */
    private String formatActionName(LinkAction action) {
        // LINK_SUCCESS becomes "Link success": the first letter is kept, the rest lowercased, and
        // underscores turned into spaces.
        return action.name().charAt(0) + action.name().substring(1).toLowerCase().replace("_", " ");
    }
    
    /**
     * Gets the color for a log based on the action
     */
    private int getColorForAction(LinkAction action) {
        // logAction only sends LINK_SUCCESS and LINK_FAILED to the webhook, so the other colours
        // apply only to callers of sendDiscordLog that pass other actions.
        switch (action) {
            case LINK_SUCCESS:
                return 0x2ECC71; // Green
            case LINK_FAILED:
                return 0xE74C3C; // Red
            case COMMAND_STATUS:
            case COMMAND_CLEAR:
            case COMMAND_DELETE:
                return 0x3498DB; // Blue
            default:
                return 0x95A5A6; // Gray
        }
    }
}
