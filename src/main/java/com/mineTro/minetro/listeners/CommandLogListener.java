/*
 * Mirrors commands run by players and by the console into a Discord text channel as an embed. Both
 * handlers check command-logging.enabled (default true) on every event, split the command line on
 * whitespace into a name and an argument string, and pass them to logCommand. logCommand chooses
 * the channel id, falling back to console-channel-id, builds the embed with a configurable color,
 * and sends it through JDA's asynchronous queue.
 */
package com.mineTro.minetro.listeners;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.libs.jda.api.EmbedBuilder;
import com.mineTro.minetro.libs.jda.api.entities.channel.concrete.TextChannel;
import com.mineTro.minetro.utils.EmbedHelper;

import java.awt.Color;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class CommandLogListener implements Listener {
    
    private final MineTro plugin;
    private final DebugManager debug;
    
    public CommandLogListener(MineTro plugin) {
        this.plugin = plugin;
        // debug is read from the plugin only once, here; the handlers then use this stored
        // reference.
        this.debug = plugin.debug;
    }
    
    /**
     * MONITOR priority with ignoreCancelled means only commands that no other listener cancelled
     * get logged.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // Check if command logging is enabled
        if (!plugin.getConfigManager().getMainConfig().getBoolean("command-logging.enabled", true)) {
            return;
        }
        
        Player player = event.getPlayer();
        // substring(1) drops the leading slash: "/give Steve diamond 5" yields the command "give"
        // and the arguments "Steve diamond 5".
        String[] args = event.getMessage().substring(1).split("\\s+");
        String command = args[0];
        // When there are no arguments, copyOfRange(args, 1, 1) gives an empty array, which joins
        // to "" and is later shown as *None*.
        String[] commandArgs = Arrays.copyOfRange(args, 1, args.length);
        
        logCommand(player.getName(), command, String.join(" ", commandArgs), player.getUniqueId().toString());
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsoleCommand(ServerCommandEvent event) {
        // Check if command logging is enabled
        if (!plugin.getConfigManager().getMainConfig().getBoolean("command-logging.enabled", true)) {
            return;
        }
        
        // Only the real server console is logged; any other sender of a ServerCommandEvent is
        // skipped.
        if (event.getSender() instanceof ConsoleCommandSender) {
            // Console input has no leading slash, so the whole string is split as it is.
            String[] args = event.getCommand().split("\\s+");
            String command = args[0];
            String[] commandArgs = Arrays.copyOfRange(args, 1, args.length);
            
            logCommand("Console", command, String.join(" ", commandArgs), "CONSOLE");
        }
    }
    
    /**
     * senderId appears in the embed as "User ID: ..." text: the player's UUID, or CONSOLE for
     * console commands.
     */
    private void logCommand(String sender, String command, String args, String senderId) {
        FileConfiguration mainConfig = plugin.getConfigManager().getMainConfig();
        String channelId = mainConfig.getString("command-logging.channel-id");
        
        // A missing or empty channel id falls back to console-channel-id; if both are unset, a
        // warning is logged and nothing is sent.
        if (channelId == null || channelId.isEmpty()) {
            // Fall back to console channel if available
            channelId = mainConfig.getString("console-channel-id");
            if (channelId == null || channelId.isEmpty()) {
                debug.warning("COMMAND", "No command logging channel ID specified and no console channel ID found");
                return;
            }
        }
        
        // Get embed color from config or use default
        String embedColor = mainConfig.getString("command-logging.embed-color", "#3498db");
        
        // Remove # if present
        if (embedColor.startsWith("#")) {
            // Stripping the # and adding it back below lets the config hold either "3498db" or
            // "#3498db", and both decode to the same color.
            embedColor = embedColor.substring(1);
        }
        
        try {
            // Create the embed
            Color color = Color.decode("#" + embedColor);
            
            // Create embed with fields
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("User", sender);
            fields.put("Command", "/" + command);
            // Non-empty arguments are wrapped in backticks, so they render as inline code in
            // Discord.
            fields.put("Arguments", args.isEmpty() ? "*None*" : "`" + args + "`");
            
            // setColor runs after EmbedHelper has built the embed, so the configured color
            // replaces any color the helper set.
            EmbedBuilder embed = EmbedHelper.embed(
                EmbedHelper.EmbedType.INFO,
                "Command Executed",
                null,
                null,
                "User ID: " + senderId,
                fields,
                false
            ).setColor(color);
            
            // Send the message to the command logging channel
            TextChannel channel = plugin.getJDA().getTextChannelById(channelId);
            if (channel != null) {
                // queue() sends asynchronously, so a failure of the send request itself comes back
                // later and is not caught by this try.
                channel.sendMessageEmbeds(embed.build()).queue();
            } else {
                debug.warning("COMMAND", "Could not find command log channel with ID: %s", channelId);
            }
        } catch (NumberFormatException e) {
            debug.warning("COMMAND", "Invalid embed color format in config.yml. Using default color.");
        } catch (Exception e) {
            debug.severe("COMMAND", "Error sending command log to Discord: %s", e.getMessage());
        }
    }
}
