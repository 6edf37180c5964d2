package com.mineTro.minetro.features;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.features.metrics.TPSProvider;
import com.mineTro.minetro.features.metrics.TPSProviderFactory;
import com.mineTro.minetro.libs.jda.api.EmbedBuilder;
import com.mineTro.minetro.libs.jda.api.JDA;
import com.mineTro.minetro.libs.jda.api.entities.MessageEmbed;
import com.mineTro.minetro.libs.jda.api.entities.User;
import com.mineTro.minetro.libs.jda.api.entities.channel.concrete.TextChannel;
import com.mineTro.minetro.utils.DiscordUtil;
import com.mineTro.minetro.utils.EmbedHelper;

import java.time.Duration;
import java.time.Instant;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Manages the Discord server status embed updates
 */
public class DiscordStatusManager {
    private final Plugin plugin;
    private final JDA jda;
    private final DebugManager debug;
    private String channelId;
    private String messageId;
    private String serverName;
    private boolean detailedInfo;
    private String onlineEmoji;
    private String offlineEmoji;
    private int updateInterval;
    
    /**
     * -1 means no repeating task is scheduled. disable() and updateSettings() check it before
     * cancelling.
     */
    private int updateTaskId = -1;
    private boolean isEnabled = false;
    private boolean currentlyOnline = true;
    private boolean shutdownHookRegistered = false;
    
    /**
     * Uptime counts from when this manager was constructed, not from enable(), so it keeps
     * counting across disable/enable cycles.
     */
    private final Instant startTime = Instant.now();
    private final TPSProvider tpsProvider;

    /**
     * Creates a new Discord status manager
     * 
     * @param plugin Plugin instance
     * @param jda JDA instance
     * @param channelId Status channel ID
     * @param messageId Pre-existing message ID (if any)
     * @param serverName Server name
     * @param detailedInfo Whether to show detailed information
     * @param onlineEmoji Emoji to use for online status
     * @param offlineEmoji Emoji to use for offline status
     * @param updateInterval Update interval in seconds
     * @param debug Debug manager
     */
    public DiscordStatusManager(Plugin plugin, JDA jda, String channelId, String messageId, 
                                String serverName, boolean detailedInfo, String onlineEmoji, 
                                String offlineEmoji, int updateInterval, DebugManager debug) {
        this.plugin = plugin;
        this.jda = jda;
        this.debug = debug;
        this.channelId = channelId;
        this.messageId = messageId;
        this.serverName = serverName;
        this.detailedInfo = detailedInfo;
        this.onlineEmoji = onlineEmoji;
        this.offlineEmoji = offlineEmoji;
        // Values below 5 become 5. With the 20 ticks per second used when scheduling, the shortest
        // period is 100 ticks.
        this.updateInterval = Math.max(5, updateInterval); // Minimum 5 seconds
        this.tpsProvider = TPSProviderFactory.create();
    }

    /**
     * Enables Discord status embed updates
     */
    public void enable() {
        // Each early return leaves the manager disabled and schedules nothing.
        if (isEnabled) {
            debug.info("STATUS", "DiscordStatusManager is already enabled.");
            return;
        }
        
        if (jda == null) {
            debug.warning("STATUS", "JDA is null. DiscordStatusManager cannot be enabled.");
            return;
        }

        if (channelId == null || channelId.isEmpty()) {
            debug.warning("STATUS", "Discord Channel ID is not set. DiscordStatusManager cannot be enabled.");
            return;
        }

        isEnabled = true;
        currentlyOnline = true; // Assume online when enabling

        // Runs on the calling thread before the timer starts. Creating a message is queued, so
        // the first tick waits one interval for messageId to be set.
        postInitialStatus();
        
        // The period is in ticks, e.g. 30 s gives 600 ticks, and so is the delay before the first
        // tick on an async scheduler thread.
        updateTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::updateStatusTask, 20L * updateInterval, 20L * updateInterval).getTaskId();
        debug.info("STATUS", "Discord server status embed updates enabled. Channel: %s, Interval: %ds", channelId, updateInterval);
        
        // Registered only on the first successful enable; the hook then stays for the life of the
        // JVM.
        registerShutdownHook();
    }

    /**
     * Disables Discord status embed updates
     */
    public void disable() {
        if (!isEnabled) {
            return;
        }

        if (updateTaskId != -1) {
            Bukkit.getScheduler().cancelTask(updateTaskId);
            updateTaskId = -1;
        }
        
        // Must come before buildStatusEmbed so the final edit shows the offline embed.
        currentlyOnline = false;
        try {
            if (jda != null && channelId != null && !channelId.isEmpty() && messageId != null && !messageId.isEmpty()) {
                TextChannel channel = DiscordUtil.getTextChannel(jda, channelId, debug);
                if (channel != null) {
                    MessageEmbed embed = buildStatusEmbed();
                    // complete() blocks until Discord answers, so the offline edit is finished
                    // before disable() returns.
                    channel.editMessageEmbedsById(messageId, embed).complete(); // Final update on disable
                    debug.info("STATUS", "Updated Discord status to offline via disable().");
                }
            }
        } catch (Exception e) {
            debug.warning("STATUS", "Failed to update status to offline during disable: %s", e.getMessage());
        }

        // Cleared only after the final edit. From then on updateStatusEmbed returns without doing
        // anything.
        isEnabled = false;
        debug.info("STATUS", "Discord server status embed updates disabled.");
    }

    /**
     * Posts a new status embed if no message ID is set, otherwise updates the existing one
     */
    private void postInitialStatus() {
        try {
            // A null or empty ID posts a new message; any other ID edits that message.
            if (messageId == null || messageId.isEmpty()) {
                createStatusEmbed();
            } else {
                updateStatusEmbed();
            }
        } catch (Exception e) {
            debug.warning("STATUS", "Failed to post initial status embed: %s", e.getMessage());
        }
    }

    /**
     * Creates a new status embed message
     */
    private void createStatusEmbed() {
        if (jda == null || channelId == null || channelId.isEmpty()) {
            debug.warning("STATUS", "Cannot create status embed: JDA or Channel ID is not configured.");
            return;
        }
        
        TextChannel channel = DiscordUtil.getTextChannel(jda, channelId, debug);
        if (channel == null) {
            debug.warning("STATUS", "Invalid status channel ID for creating embed: %s. Status embed will not be created.", channelId);
            return;
        }

        MessageEmbed embed = buildStatusEmbed();
        
        channel.sendMessageEmbeds(embed).queue(
            message -> {
                // Runs in the JDA callback once the send succeeds. The ID is saved to the config
                // so a later start edits this message instead of posting another.
                messageId = message.getId();
                plugin.getConfig().set("status-embed.message-id", messageId);
                plugin.saveConfig(); // Save the new message ID to the config
                debug.info("STATUS", "Created Discord server status embed with ID: %s in channel %s", messageId, channel.getName());
            },
            error -> debug.warning("STATUS", "Failed to create status embed in channel %s: %s", channelId, error.getMessage())
        );
    }

    /**
     * Updates the existing status embed
     */
    private void updateStatusEmbed() {
        // Skips quietly while disabled, so a tick that runs late after disable() changes nothing.
        if (!isEnabled || jda == null || channelId == null || channelId.isEmpty()) {
            return;
        }

        TextChannel channel = DiscordUtil.getTextChannel(jda, channelId, debug);
        if (channel == null) {
            debug.warning("STATUS", "Invalid status channel ID for updating embed: %s. Status embed will not be updated.", channelId);
            return;
        }

        if (messageId == null || messageId.isEmpty()) {
            debug.info("STATUS", "No message ID found for status embed in channel %s, attempting to create a new one.", channelId);
            createStatusEmbed(); // If no message ID, try to create one
            return;
        }

        MessageEmbed embed = buildStatusEmbed();
        
        channel.editMessageEmbedsById(messageId, embed).queue(
            success -> debug.fine("STATUS", "Successfully updated status embed ID: %s", messageId),
            error -> {
                debug.warning("STATUS", "Failed to update status embed (ID: %s) in channel %s: %s", messageId, channelId, error.getMessage());
                // If the message was deleted, recreate it
                if (error.getMessage() != null && error.getMessage().toLowerCase().contains("unknown message")) {
                    debug.info("STATUS", "Status embed message (ID: %s) not found. Assuming it was deleted. Will attempt to recreate.", messageId);
                    messageId = null; // Clear the ID so we create a new one
                    // The stored key is cleared too, so a restart does not reuse an ID whose
                    // message is gone.
                    plugin.getConfig().set("status-embed.message-id", null);
                    plugin.saveConfig();
                    createStatusEmbed(); // Attempt to create a new one immediately
                }
            }
        );
    }

    /**
     * Builds the status embed with current server information
     * 
     * @return The status embed
     */
    private MessageEmbed buildStatusEmbed() {
        // For example, a server name "Lobby" gives "Lobby Status: <onlineEmoji> Online".
        String statusTitle = serverName + " Status: " + (currentlyOnline ? onlineEmoji + " Online" : offlineEmoji + " Offline");
        EmbedBuilder embed;

        if (currentlyOnline) {
            embed = EmbedHelper.embed(EmbedHelper.EmbedType.SUCCESS, statusTitle, null);
        } else {
            embed = EmbedHelper.embed(EmbedHelper.EmbedType.ERROR, statusTitle, "The server is currently offline or has recently shut down.");
        }

        // The offline embed never carries the uptime, player or TPS fields.
        if (currentlyOnline && detailedInfo) {
            long uptimeSeconds = Duration.between(startTime, Instant.now()).getSeconds();
            embed.addField("Uptime", formatUptime(uptimeSeconds), true);
            
            int onlineCount = Bukkit.getOnlinePlayers().size();
            int maxPlayers = Bukkit.getMaxPlayers();
            embed.addField("Players", onlineCount + "/" + maxPlayers, true);
            
            if (onlineCount > 0) {
                StringBuilder playersList = new StringBuilder();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    playersList.append("• ").append(player.getName());
                    
                    if (plugin instanceof MineTro) {
                        MineTro mineTro = (MineTro) plugin;
                        if (mineTro.getAccountLinkingManager() != null) {
                            try {
                                // join() blocks the current thread until the lookup finishes. This
                                // can be the scheduler thread or whoever called enable() or
                                // updateSettings(). Any failure only drops the Discord suffix for
                                // that player.
                                String discordId = mineTro.getAccountLinkingManager().getDiscordId(player.getUniqueId()).join();
                                
                                if (discordId != null && !discordId.isEmpty()) {
                                    User discordUser = DiscordUtil.getUser(jda, discordId, debug);
                                    
                                    if (discordUser != null) {
                                        // The display name is used when set; otherwise the
                                        // username.
                                        String discordName = discordUser.getGlobalName() != null ? 
                                            discordUser.getGlobalName() : discordUser.getName();
                                        playersList.append(" (Discord: ").append(discordName).append(")");
                                    }
                                }
                            } catch (Exception e) {
                                debug.fine("STATUS", "Could not get Discord user for %s: %s", 
                                    player.getName(), e.getMessage());
                            }
                        }
                    }
                    
                    playersList.append("\n");
                }
                embed.addField("Online Players", playersList.toString(), false);
            }
            
            double tps = tpsProvider.getCurrentTPS();
            // A negative value means TPS is unavailable and shows "N/A". Higher readings are
            // capped, e.g. 20.04 shows as "20.00". The decimal separator follows the default
            // locale.
            String tpsDisplay = tps >= 0 ? String.format("%.2f", Math.min(20.00, tps)) : "N/A";
            embed.addField("TPS", tpsDisplay, true);
        }
        
        // Instant.toString() gives an ISO-8601 UTC text. Swapping "T" for a space and keeping 19
        // characters leaves "yyyy-MM-dd HH:mm:ss", which drops fractional seconds and the trailing
        // "Z".
        String timestamp = Instant.now().toString()
            .replace("T", " ").substring(0, 19) + " UTC";
        embed.setFooter("Last updated: " + timestamp);

        return embed.build();
    }

    /**
     * Formats uptime in a human-readable format
     * 
     * @param totalSeconds Total uptime in seconds
     * @return Formatted uptime string
     */
    private String formatUptime(long totalSeconds) {
        // Negative input is treated as zero uptime.
        if (totalSeconds < 0) totalSeconds = 0;

        // For example, 90061 s gives 1 d, 1 h, 1 m and 1 s.
        long days = totalSeconds / (24 * 3600);
        long hours = (totalSeconds % (24 * 3600)) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        StringBuilder uptimeString = new StringBuilder();
        // Zero units are left out, so 3605 s reads "1h 5s". Seconds are always shown.
        if (days > 0) {
            uptimeString.append(days).append("d ");
        }
        if (hours > 0) {
            uptimeString.append(hours).append("h ");
        }
        if (minutes > 0) {
            uptimeString.append(minutes).append("m ");
        }
        uptimeString.append(seconds).append("s");
        return uptimeString.length() > 0 ? uptimeString.toString() : "0s";
    }

    /**
     * Task run on schedule to update the status embed
     */
    private void updateStatusTask() {
         // Once disable() or the shutdown hook has set the state offline, a tick changes nothing.
         if (!currentlyOnline) return;
        try {
            updateStatusEmbed();
        } catch (Exception e) {
            debug.warning("STATUS", "Exception in scheduled DiscordStatusManager update task: %s", e.getMessage());
        }
    }

    /**
     * Registers a shutdown hook to update status to offline when server stops
     */
    private void registerShutdownHook() {
        if (shutdownHookRegistered) {
            return;
        }

        // Runs at JVM exit whether or not the manager is still enabled. It uses complete() so the
        // offline edit is sent before the process ends.
        Thread shutdownHook = new Thread(() -> {
            debug.info("STATUS", "Server shutdown detected by DiscordStatusManager hook. Setting status to offline.");
            currentlyOnline = false; // Set to offline directly
            
            try {
                if (jda != null && channelId != null && !channelId.isEmpty() && messageId != null && !messageId.isEmpty()) {
                    TextChannel channel = DiscordUtil.getTextChannel(jda, channelId, debug);
                    if (channel != null) {
                        MessageEmbed embed = buildStatusEmbed(); // Rebuilds with currentlyOnline = false
                        channel.editMessageEmbedsById(messageId, embed).complete();
                        debug.info("STATUS", "Successfully updated Discord status to offline via shutdown hook.");
                    } else {
                         debug.warning("STATUS", "Shutdown hook: Could not find channel %s to update status.", channelId);
                    }
                } else {
                    debug.warning("STATUS", "Shutdown hook: JDA, channelId, or messageId is null/empty. Cannot update status.");
                }
            } catch (Exception ex) {
                debug.severe("STATUS", "Shutdown hook: Error updating status to offline: %s", ex.getMessage());
            }
        }, "DiscordStatusManagerShutdownHook");

        // The hook keeps this instance reachable until the JVM exits.
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        shutdownHookRegistered = true;
    }
    
    /**
     * Gets the current message ID for the status embed
     * 
     * @return The message ID
     */
    public String getMessageId() {
        return messageId;
    }
    
    /**
     * Checks if the status embed manager is enabled
     * 
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Updates settings and restarts the task if needed
     * 
     * @param channelId New status channel ID
     * @param messageId New message ID
     * @param serverName New server name
     * @param detailedInfo New detailed info setting
     * @param onlineEmoji New online emoji
     * @param offlineEmoji New offline emoji
     * @param updateInterval New update interval
     */
    public void updateSettings(String channelId, String messageId, String serverName, 
                              boolean detailedInfo, String onlineEmoji, String offlineEmoji, 
                              int updateInterval) {
        // Taken before cancelling, because a settings change on a disabled manager must not start
        // a task.
        boolean wasEnabled = isEnabled;
        
        if (wasEnabled && updateTaskId != -1) {
            Bukkit.getScheduler().cancelTask(updateTaskId);
            updateTaskId = -1;
        }
        
        this.channelId = channelId;
        // A null or empty ID here makes the immediate update below post a new message.
        this.messageId = messageId;
        this.serverName = serverName;
        this.detailedInfo = detailedInfo;
        this.onlineEmoji = onlineEmoji;
        this.offlineEmoji = offlineEmoji;
        this.updateInterval = Math.max(5, updateInterval);
        
        debug.info("STATUS", "DiscordStatusManager settings updated. New interval: %ds. Channel: %s", this.updateInterval, this.channelId);

        if (wasEnabled) {
            isEnabled = true;
            currentlyOnline = true; // Reset online status for the re-enabling
            // Only JDA and the channel are checked. The embed is updated at once on this thread, and
            // the task restarts one interval later.
            if (jda != null && this.channelId != null && !this.channelId.isEmpty()) {
                updateTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::updateStatusTask, 20L * this.updateInterval, 20L * this.updateInterval).getTaskId();
                updateStatusEmbed(); // Update embed with new settings immediately
            } else {
                isEnabled = false; // Revert if re-enabling conditions are not met
                debug.warning("STATUS", "DiscordStatusManager re-enable failed after settings update: JDA or Channel ID invalid.");
            }
        }
    }
}
