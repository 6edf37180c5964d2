package com.mineTro.minetro.features;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.config.ConfigManager;
import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.libs.jda.api.EmbedBuilder;
import com.mineTro.minetro.libs.jda.api.entities.channel.concrete.TextChannel;
import com.mineTro.minetro.libs.jda.api.utils.messages.MessageCreateBuilder;
import com.mineTro.minetro.utils.EmbedHelper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class DeathMessageManager implements Listener {
    private final MineTro plugin;
    private final DebugManager debug;
    private final ConfigManager configManager;

    public DeathMessageManager(MineTro plugin, DebugManager debug) {
        this.plugin = plugin;
        this.debug = debug;
        this.configManager = plugin.getConfigManager();
    }

    private FileConfiguration getConfig() {
        return configManager.getConfig("deathmessages");
    }

    public void reloadConfig() {
        // No need to do anything here as we'll always get the latest from ConfigManager
        // The getConfig() method already gets the latest config
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!getConfig().getBoolean("enabled", true)) {
            return;
        }

        Player player = event.getEntity();

        // Get the death message that would normally be shown
        String deathMessage = event.getDeathMessage();
        if (deathMessage == null || deathMessage.isEmpty()) {
            return;
        }

        // Send to Discord
        sendDiscordNotification(player, deathMessage);
    }

    private String stripColorCodes(String input) {
        if (input == null) {
            return "";
        }
        // Remove both legacy (§) and hex color codes (§x§r§r§g§g§b§b)
        return input.replaceAll("(?i)§[0-9A-FK-ORX]|§x(§[0-9A-F]){6}", "");
    }

    private void sendDiscordNotification(Player player, String deathMessage) {
        if (plugin.getJDA() == null) return;

        List<String> channelIds = plugin.getChannelIds();
        if (channelIds == null || channelIds.isEmpty()) return;

        TextChannel channel = plugin.getJDA().getTextChannelById(channelIds.get(0));
        if (channel == null) return;

        // Clean the death message by removing color codes
        String cleanDeathMessage = stripColorCodes(deathMessage);

        // Create the embed message using cleaned message
        MessageCreateBuilder messageBuilder = new MessageCreateBuilder();

        if (getConfig().getBoolean("use-embed", true)) {
            EmbedBuilder embed = EmbedHelper.embed(
                    EmbedHelper.EmbedType.ERROR, // Using ERROR type for death notifications
                    "💀 Player Death",
                    cleanDeathMessage, // Use cleaned message
                    player,
                    "MineTro Death Notifications • " + LocalDate.now().format(DateTimeFormatter.ofPattern("MMM d")),
                    null,
                    false
            );

            messageBuilder.setEmbeds(embed.build());
        } else {
            // Plain text version with emoji and cleaned message, which already names the player
            messageBuilder.setContent("💀 " + cleanDeathMessage);
        }

        // Send the message
        channel.sendMessage(messageBuilder.build()).queue(
                success -> debug.fine("DEATH_MSG", "Sent death notification to Discord"),
                error -> debug.warning("DEATH_MSG", "Failed to send death notification: %s", error.getMessage())
        );
    }
}
