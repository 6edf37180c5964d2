/*
 * Turns Bukkit advancement completions into Discord embed posts. Every setting is read through
 * getConfig(), which fetches the "advancements" config from ConfigManager on each access, so
 * reloadConfig has nothing to do. The event handler checks the enabled flag, filters with
 * isExcluded, builds progress and description strings and picks a format template by type
 * (challenge, goal or task). It then fills the template's placeholders. sendDiscordNotification
 * resolves the channel, and buildEmbed either applies the configured embed preset and color or
 * falls back to a default template colored by type.
 */
package com.mineTro.minetro.features;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.config.ConfigManager;
import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.libs.jda.api.EmbedBuilder;
import com.mineTro.minetro.libs.jda.api.entities.channel.concrete.TextChannel;
import com.mineTro.minetro.utils.EmbedHelper;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;

public class AdvancementManager implements Listener {
    private final MineTro plugin;
    private final DebugManager debug;
    private final ConfigManager configManager;


    private final Map<String, String> advancementIcons = new HashMap<>();
    /**
     * Matches "&" followed by one lowercase legacy code (0-9, a-f, k-o, r), so "&a" becomes "§a"
     * while "&A" and "&z" are left as written.
     */
    private static final Pattern FORMATTING_PATTERN = Pattern.compile("&([0-9a-fk-or])");

    public AdvancementManager(MineTro plugin, DebugManager debug) {
        this.plugin = plugin;
        this.debug = debug;
        this.configManager = plugin.getConfigManager();
        loadAdvancementIcons();
    }

    private FileConfiguration getConfig() {
        return configManager.getConfig("advancements");
    }

    public void reloadConfig() {
        // Nothing to do: getConfig() fetches the config from ConfigManager on every access
    }

    private void loadAdvancementIcons() {
        // Default icons for different advancement types
        advancementIcons.put("story", "\uD83D\uDCDC");  // Scroll
        advancementIcons.put("nether", "\uD83D\uDD25");  // Fire
        advancementIcons.put("end", "\uD83C\uDF0C");      // Galaxy
        advancementIcons.put("adventure", "\uD83C\uDFF9"); // Bow
        advancementIcons.put("husbandry", "\uD83C\uDF3E");  // Wheat
        advancementIcons.put("recipes", "\uD83D\uDCDC");   // Scroll
        advancementIcons.put("challenge", "\uD83C\uDFC6"); // Trophy
    }

    /**
     * Tests the full "namespace:path" key, so only paths that begin with "challenge/" or "goal/"
     * match. For example "minecraft:challenge/arbalistic" is a challenge. Story, adventure, nether
     * and every other path count as "task".
     */
    private String getAdvancementType(Advancement advancement) {
        String key = advancement.getKey().toString();
        if (key.contains(":challenge/")) return "challenge";
        if (key.contains(":goal/")) return "goal";
        return "task";
    }

    /**
     * Placeholders are replaced before the color codes are converted, and a null description or
     * progress becomes an empty string. For example "&a{player} got {advancement}" for Steve on
     * story/mine_stone yields "§aSteve got Stone Age".
     */
    private String formatMessage(String template, Player player, Advancement advancement, String description, String progress) {
        String message = template
                .replace("{player}", player.getName())
                .replace("{advancement}", getAdvancementName(advancement))
                .replace("{description}", description != null ? description : "")
                .replace("{progress}", progress != null ? progress : "");

        // Convert & color codes (&a) to section sign codes (§a)
        return FORMATTING_PATTERN.matcher(message).replaceAll("§$1");
    }

    /**
     * Uses only the key path without its namespace, and rebuilds the lookup map on every call.
     * Only these story paths have fixed names; every other key goes through the formatting
     * fallback below.
     */
    private String getAdvancementName(Advancement advancement) {
        String key = advancement.getKey().getKey();

        // Simple mapping for common advancements
        HashMap<String, String> advancementNames = new HashMap<>();

        // Story
        advancementNames.put("story/mine_stone", "Stone Age");
        advancementNames.put("story/upgrade_tools", "Getting an Upgrade");
        advancementNames.put("story/smelt_iron", "Acquire Hardware");
        advancementNames.put("story/obtain_armor", "Suit Up");
        advancementNames.put("story/lava_bucket", "Hot Stuff");
        advancementNames.put("story/iron_tools", "Isn't It Iron Pick");
        advancementNames.put("story/deflect_arrow", "Not Today, Thank You");
        advancementNames.put("story/form_obsidian", "Ice Bucket Challenge");
        advancementNames.put("story/mine_diamond", "Diamonds!");
        advancementNames.put("story/enter_the_nether", "We Need to Go Deeper");
        advancementNames.put("story/shiny_gear", "Cover Me With Diamonds");
        advancementNames.put("story/enchant_item", "Enchanter");
        advancementNames.put("story/cure_zombie_villager", "Zombie Doctor");
        advancementNames.put("story/follow_ender_eye", "Eye Spy");
        advancementNames.put("story/enter_the_end", "The End?");

        // Check if we have a predefined name
        if (advancementNames.containsKey(key)) {
            return advancementNames.get(key);
        }

        // Otherwise, format the key (remove prefix, replace underscores with spaces and capitalize words)
        String[] parts = key.split("/");
        String name = parts[parts.length - 1];
        return Arrays.stream(name.split("_"))
                .map(word -> word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase())
                .collect(Collectors.joining(" "));
    }

    /**
     * Applies the checks in order: the namespace exclude list, then the namespace include list,
     * then exact keys. Namespace entries are plain prefixes of the full key, so an entry
     * "minecraft:" admits or rejects every vanilla advancement. Entries in excluded-advancements
     * must be full keys such as "minecraft:story/mine_stone".
     */
    private boolean isExcluded(Advancement advancement) {
        if (advancement.getKey() == null) return true;

        String key = advancement.getKey().toString();

        // Check if excluded by namespace
        List<String> excludedNamespaces = getConfig().getStringList("excluded-namespaces");
        for (String ns : excludedNamespaces) {
            if (key.startsWith(ns)) {
                return true;
            }
        }

        // Check if included by namespace (if include list is not empty)
        List<String> includedNamespaces = getConfig().getStringList("included-namespaces");
        // An empty include list leaves every namespace allowed. A non-empty one rejects any key
        // that no entry prefixes.
        if (!includedNamespaces.isEmpty()) {
            boolean included = false;
            for (String ns : includedNamespaces) {
                if (key.startsWith(ns)) {
                    included = true;
                    break;
                }
            }
            if (!included) {
                return true;
            }
        }

        // Check if specifically excluded
        List<String> excluded = getConfig().getStringList("excluded-advancements");
        return excluded.contains(key);
    }

    @EventHandler
    public void onPlayerAdvancementDone(PlayerAdvancementDoneEvent event) {
        // A missing "enabled" setting counts as true.
        if (!getConfig().getBoolean("enabled", true)) {
            return;
        }

        Player player = event.getPlayer();
        Advancement advancement = event.getAdvancement();

        if (advancement == null || isExcluded(advancement)) {
            return;
        }

        // Get advancement details
        String description = null;
        String progress = null;
        AdvancementProgress progressObj = player.getAdvancementProgress(advancement);

        if (progressObj != null) {
            // Get the awarded criteria
            Collection<String> awardedCriteria = progressObj.getAwardedCriteria();

            // Only show progress for advancements with multiple criteria
            if (awardedCriteria.size() > 1) {
                // Get total criteria from the advancement
                int total = advancement.getCriteria().size();
                progress = awardedCriteria.size() + "/" + total;
            }

            // Get description if enabled
            if (getConfig().getBoolean("show-description", true)) {
                // The "description" is the key path, such as "story/mine_stone". It is set only
                // when progress data exists and show-description is true, which is the default.
                description = advancement.getKey().getKey(); // Use the key as description
            }
        }

        // Format the message based on advancement type
        String message;
        // Each format defaults to an empty string. An empty message makes buildEmbed use its
        // built-in sentence instead.
        switch (getAdvancementType(advancement)) {
            case "challenge":
                message = formatMessage(getConfig().getString("challenge-format", ""), player, advancement, description, progress);
                break;
            case "goal":
                message = formatMessage(getConfig().getString("goal-format", ""), player, advancement, description, progress);
                break;
            default:
                message = formatMessage(getConfig().getString("task-format", ""), player, advancement, description, progress);
                break;
        }

        // Send to Discord
        sendDiscordNotification(player, advancement, message, description, progress);
    }

    private void sendDiscordNotification(Player player, Advancement advancement, String message, String description, String progress) {
        // Without a JDA instance nothing is sent, and the formatted message is dropped.
        if (plugin.getJDA() == null) return;

        // A configured channel-id takes priority. Otherwise the first of the plugin's channel IDs
        // is used, and with neither the notification is skipped silently.
        String channelId = getConfig().getString("channel-id");
        if (channelId == null || channelId.isEmpty()) {
            List<String> channelIds = plugin.getChannelIds();
            if (channelIds == null || channelIds.isEmpty()) return;
            channelId = channelIds.get(0);
        }

        TextChannel channel = plugin.getJDA().getTextChannelById(channelId);
        if (channel == null) return;

        EmbedBuilder embed = buildEmbed(player, advancement, message, description, progress);
        // Sending is asynchronous, and its outcome is only logged.
        channel.sendMessageEmbeds(embed.build()).queue(
                success -> debug.fine("ADVANCEMENT", "Sent advancement notification to Discord"),
                error -> debug.warning("ADVANCEMENT", "Failed to send advancement notification: %s", error.getMessage())
        );
    }

    private EmbedBuilder buildEmbed(Player player, Advancement advancement, String message, String description, String progress) {
        String advancementName = getAdvancementName(advancement);
        // The type's format from advancements.yml; without one, the plain sentence
        String baseTitle = message.isEmpty() ? player.getName() + " made the advancement [" + advancementName + "]" : message;

        // Get embed configuration
        if (getConfig().contains("embed") && getConfig().getConfigurationSection("embed") != null) {
            // The preset is matched case-insensitively. "compact" sets only a title, "detailed"
            // adds a description and footer, and any other value, including the default
            // "achievement", sets a title and description.
            String preset = getConfig().getString("embed.preset", "achievement").toLowerCase();
            String colorStr = getConfig().getString("embed.color", "BLUE");

            // Create fields in insertion order
            boolean showFields = getConfig().getBoolean("embed.show_fields", true);
            Map<String, String> fields = new LinkedHashMap<>();

            // The LinkedHashMap keeps Player before Advancement in the embed. With show_fields
            // false, an empty map is passed.
            if (showFields) {
                fields.put("Player", player.getName());
                fields.put("Advancement", advancementName);
            }

            String title = null;
            String desc = null;
            String footer = null;
            switch (preset) {
                case "compact":
                    title = baseTitle;
                    break;
                case "detailed":
                    title = baseTitle;
                    desc = "Achieved by " + player.getName();
                    footer = "Minecraft Advancement";
                    break;
                default:
                    title = baseTitle;
                    desc = "Achieved by " + player.getName();
                    break;
            }

            // Now use EmbedHelper with our fields map
            return EmbedHelper.embed(
                    EmbedHelper.EmbedType.INFO,
                    title,
                    desc,
                    player,
                    footer,
                    fields,
                    true
            ).setColor(parseColor(colorStr));
        } else {
            // Use default template
            return EmbedHelper.embed(
                    EmbedHelper.EmbedType.INFO,
                    null,
                    baseTitle,
                    player,
                    null,
                    null,
                    false
            ).setColor(getAdvancementColor(advancement));
        }
    }

    /**
     * Named colors are matched case-insensitively. Any other value must be exactly "#" plus six
     * hex digits, so "#FF8800" decodes to (255, 136, 0). Forms like "#FFF" or "teal" log a warning
     * and fall back to blue.
     */
    private Color parseColor(String colorStr) {
        if (colorStr == null) {
            return Color.BLUE; // Default color
        }

        // Handle color names
        switch (colorStr.toUpperCase()) {
            case "BLUE": return Color.BLUE;
            case "GREEN": return Color.GREEN;
            case "RED": return Color.RED;
            case "YELLOW": return Color.YELLOW;
            case "PURPLE": return new Color(128, 0, 128); // Purple
            case "ORANGE": return Color.ORANGE;
            case "PINK": return Color.PINK;
            default:
        }

        // Handle hex colors
        if (colorStr.startsWith("#") && colorStr.length() == 7) {
            try {
                return Color.decode(colorStr);
            } catch (NumberFormatException e) {
                debug.warning("ADVANCEMENT", "Invalid color code: %s, using default BLUE", colorStr);
                return Color.BLUE;
            }
        }

        // Default to blue if color not recognized
        debug.warning("ADVANCEMENT", "Unknown color: %s, using default BLUE", colorStr);
        return Color.BLUE;
    }

    /**
     * Used only on the default-template path, where there is no configured embed color.
     */
    private Color getAdvancementColor(Advancement advancement) {
        // Color based on advancement type
        switch (getAdvancementType(advancement)) {
            case "challenge": return new Color(255, 170, 0);  // Gold
            case "goal": return new Color(85, 255, 85);       // Green
            default: return new Color(85, 170, 255);          // Blue
        }
    }
}
