/*
 * Reads the logging settings from account-linking.yml, merging in keys from the bundled copy of
 * that file and saving them back, then posts templated auth and link event messages to a Discord
 * text channel. Each public method checks its own on/off flag, fills in the placeholders of its
 * template and hands the text to log, which sends nothing when no channel id is set. The flags and
 * channel id are read once, from the constructor, so later edits to the file take effect only when
 * a new instance is built.
 */
package com.mineTro.minetro.features.account;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.libs.jda.api.JDA;
import com.mineTro.minetro.libs.jda.api.entities.channel.concrete.TextChannel;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class AuthLogger {
    private final MineTro plugin;
    private final JDA jda;
    private final File configFile;
    /**
     * Kept after loading because the message templates are read from it on each call, unlike the
     * flags below, which are copied out once.
     */
    private FileConfiguration config;
    
    private String logChannelId;
    private boolean logAuthSuccess;
    private boolean logAuthFailures;
    private boolean logLinkCreated;
    private boolean logLinkRemoved;
    private boolean logLinkCleared;
    
    public AuthLogger(MineTro plugin, JDA jda) {
        this.plugin = plugin;
        this.jda = jda;
        this.configFile = new File(plugin.getDataFolder(), "account-linking.yml");
        loadConfig();
    }
    
    private void loadConfig() {
        try {
            // Creates the data folder so that saveResource and the save at the end of this method
            // have somewhere to write.
            configFile.getParentFile().mkdirs();
            
            if (!configFile.exists()) {
                // The false argument keeps an existing file from being replaced; this only runs
                // when the file is missing.
                plugin.saveResource("account-linking.yml", false);
                plugin.debug.config("CONFIG", "Created default account-linking.yml");
            }
            
            config = YamlConfiguration.loadConfiguration(configFile);
            
            try (InputStream defaultStream = plugin.getResource("account-linking.yml")) {
                if (defaultStream != null) {
                    YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                            new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
                    // Defaults from the bundled file let getString fall back for keys the file on
                    // disk lacks, and copyDefaults together with the save below writes those keys
                    // into it.
                    config.setDefaults(defaultConfig);
                    config.options().copyDefaults(true);
                }
            }
            
            // An empty channel id turns off all Discord output, because log returns at once.
            this.logChannelId = config.getString("logging.log-channel", "");
            this.logAuthSuccess = config.getBoolean("logging.log-auth-success", true);
            this.logAuthFailures = config.getBoolean("logging.log-auth-failures", true);
            this.logLinkCreated = config.getBoolean("logging.log-link-created", true);
            this.logLinkRemoved = config.getBoolean("logging.log-link-removed", true);
            this.logLinkCleared = config.getBoolean("logging.log-link-cleared", true);
            
            config.save(configFile);
            
        } catch (Exception e) {
            // After a failure the fields keep their Java defaults: the channel id is null and
            // every flag is false, so each public method returns before reading a template.
            plugin.debug.severe("CONFIG", "Failed to load account linking config: " + e.getMessage());
        }
    }
    
    private void log(String message) {
        if (logChannelId == null || logChannelId.isEmpty()) {
            return;
        }
        
        TextChannel channel = jda.getTextChannelById(logChannelId);
        if (channel != null) {
            // queue sends without blocking; the success callback is null, so only failures are
            // reported, through the debug log.
            channel.sendMessage(message).queue(
                null,
                error -> plugin.debug.warning("DISCORD", "Failed to send log message to Discord: " + error.getMessage())
            );
        } else {
            plugin.debug.warning("DISCORD", "Log channel not found: " + logChannelId);
        }
    }
    
    /**
     * Each null argument becomes "Unknown"; for example, logAuthSuccess passes null for both
     * Discord values, so {discord_id} renders as "Unknown".
     */
    private String formatMessage(String template, String playerName, UUID playerId, String discordId, String discordTag) {
        return template
            .replace("{player}", playerName != null ? playerName : "Unknown")
            .replace("{uuid}", playerId != null ? playerId.toString() : "Unknown")
            .replace("{discord_id}", discordId != null ? discordId : "Unknown")
            .replace("{discord_tag}", discordTag != null ? discordTag : "Unknown");
    }
    
    public void logAuthSuccess(Player player) {
        if (!logAuthSuccess) return;
        
        String message = formatMessage(
            config.getString("logging.messages.auth-success"),
            player.getName(),
            player.getUniqueId(),
            null,
            null
        );
        
        log(message);
    }
    
    public void logAuthFailure(Player player) {
        if (!logAuthFailures) return;
        
        String message = formatMessage(
            config.getString("logging.messages.auth-failed"),
            player.getName(),
            player.getUniqueId(),
            null,
            null
        );
        
        log(message);
    }
    
    public void logLinkCreated(String playerName, UUID playerId, String discordId, String discordTag) {
        if (!logLinkCreated) return;
        
        String message = formatMessage(
            config.getString("logging.messages.link-created"),
            playerName,
            playerId,
            discordId,
            discordTag
        );
        
        log(message);
    }
    
    public void logLinkRemoved(String playerName, UUID playerId, String discordId, String discordTag) {
        if (!logLinkRemoved) return;
        
        String message = formatMessage(
            config.getString("logging.messages.link-removed"),
            playerName,
            playerId,
            discordId,
            discordTag
        );
        
        log(message);
    }
    
    public void logLinkCleared(String discordId, String discordTag) {
        if (!logLinkCleared) return;
        
        // Only the two Discord placeholders are filled here, so any {player} or {uuid} in this
        // template is sent as written.
        String message = config.getString("logging.messages.link-cleared")
            .replace("{discord_id}", discordId)
            .replace("{discord_tag}", discordTag != null ? discordTag : "Unknown");
        
        log(message);
    }
}
