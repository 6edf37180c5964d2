/*
 * On join, runs an asynchronous check that kicks the player if their Minecraft UUID, or the
 * Discord id linked to it, is banned, and otherwise prompts an unlinked player with a link code.
 * The ban and link lookups run off the server thread. Every kick and chat message is handed back
 * to the main thread with runTask, since Bukkit expects player actions there. The UUID ban check
 * answers directly and returns early on a ban. The Discord check is a future whose callback may
 * kick later, so the link prompt does not wait for it. Errors are logged through plugin.debug
 * under ACCOUNT_LINK.
 */
package com.mineTro.minetro.listeners;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.features.account.AccountLinkingManager;
import com.mineTro.minetro.features.ban.BanManager;
import com.mineTro.minetro.libs.jda.api.JDA;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Handles player join events to kick banned players and prompt for Discord account linking
 */
public class PlayerJoinListener implements Listener {
    private final MineTro plugin;
    private final AccountLinkingManager accountLinkingManager;
    private final JDA jda;
    
    public PlayerJoinListener(MineTro plugin, AccountLinkingManager accountLinkingManager) {
        this.plugin = plugin;
        this.accountLinkingManager = accountLinkingManager;
        // getJDA is read once, when the listener is built; jda is used only to get the bot's own
        // user id for the profile link.
        this.jda = plugin.getJDA();
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Run asynchronously to avoid blocking the main thread
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // First check if the player is banned
                    BanManager banManager = plugin.getBanManager();
                    // If there is no BanManager, both ban checks are skipped and the handler goes
                    // straight to the link prompt.
                    if (banManager != null) {
                        // This UUID check answers synchronously, so its result alone decides
                        // whether the early return below happens.
                        boolean isBanned = banManager.hasAnyBannedAccounts(player.getUniqueId());
                        
                        // If not banned by Minecraft UUID, check if linked Discord account is banned
                        if (!isBanned) {
                            // The callback may run after the link prompt below has already been
                            // sent; it kicks only when the linked id is non-empty and banned under
                            // the String overload.
                            accountLinkingManager.getDiscordId(player.getUniqueId())
                                .thenAccept(discordId -> {
                                    // A null or empty id means no Discord account is linked, so
                                    // there is nothing further to check.
                                    if (discordId != null && !discordId.isEmpty() && 
                                            banManager.hasAnyBannedAccounts(discordId)) {
                                        
                                        // Kick player on the main thread
                                        Bukkit.getScheduler().runTask(plugin, () -> {
                                            // Each element becomes one line of the kick screen;
                                            // the same lines are repeated in the UUID branch
                                            // below, so any edit must be made in both places.
                                            String[] banMessage = {
                                                "\u00a74\u00a7l\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557",
                                                "\u00a74\u00a7l\u2551                            \u2551",
                                                "\u00a74\u00a7l\u2551   \u00a7c\u00a7lACCOUNT BANNED   \u00a74\u00a7l\u2551",
                                                "\u00a74\u00a7l\u2551                            \u2551",
                                                "\u00a74\u00a7l\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d",
                                                "",
                                                "§c§lYour account or a linked account",
                                                "§c§lhas been banned from the server.",
                                                "",
                                                "§7If you believe this is a mistake,",
                                                "§7please contact server staff for",
                                                "§7assistance.",
                                                "",
                                                "§8[Discord: contact support]"
                                            };
                                            
                                            // Joining the lines with newlines turns the array into
                                            // a single multi-line kick message.
                                            player.kickPlayer(String.join("\n", banMessage));
                                        });
                                    }
                                })
                                .exceptionally(e -> {
                                    // exceptionally receives failures from both getDiscordId and
                                    // the thenAccept callback, logs them, and returns null to
                                    // finish the chain.
                                    plugin.debug.warning("ACCOUNT_LINK", "Error checking the linked Discord account of %s: %s",
                                        player.getName(), e.getMessage());
                                    return null;
                                });
                        }
                        
                        // isBanned can only be true here from the UUID check; a Discord ban is
                        // handled by the callback above.
                        if (isBanned) {
                            // Kick player on the main thread
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                // These are the same kick lines as the Discord branch and must be
                                // kept in step with them.
                                String[] banMessage = {
                                    "\u00a74\u00a7l\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557",
                                    "\u00a74\u00a7l\u2551                            \u2551",
                                    "\u00a74\u00a7l\u2551   \u00a7c\u00a7lACCOUNT BANNED   \u00a74\u00a7l\u2551",
                                    "\u00a74\u00a7l\u2551                            \u2551",
                                    "\u00a74\u00a7l\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d",
                                    "",
                                    "§c§lYour account or a linked account",
                                    "§c§lhas been banned from the server.",
                                    "",
                                    "§7If you believe this is a mistake,",
                                    "§7please contact server staff for",
                                    "§7assistance.",
                                    "",
                                    "§8[Discord: contact support]"
                                };
                                
                                player.kickPlayer(String.join("\n", banMessage));
                            });
                            // Returning ends the async task before a link code is generated for a
                            // banned player.
                            return; // Don't check for account linking if banned
                        }
                    }
                    
                    // If not banned, check if they're already linked
                    boolean isLinked = accountLinkingManager.isLinked(player.getUniqueId());
                    
                    // generateCode runs on every join of a player who is still unlinked, not only
                    // on the first.
                    if (!isLinked) {
                        // Generate a new pending link code
                        String code = accountLinkingManager.getPendingLinkManager().generateCode(player.getUniqueId());
                        
                        // Get bot information from main class
                        String botName = plugin.getBotMentionInfo()[0]; // The bot's name
                        // The profile link is built from the bot's own user id, so the bot must be
                        // logged in when this runs.
                        String botUrl = "https://discord.com/users/" + jda.getSelfUser().getId();
                        
                        // Prepare message
                        String message = "&eTo link your account, DM " + botName + " this code: &a" + code + 
                                        "\n&eClick here to open profile: &9&n" + botUrl +
                                        "\n&7Or type the code in a DM to " + botName;
                        
                        // Send on the main thread
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // The title timings below are in ticks: 10 to fade in, 70 shown and 20
                            // to fade out, which is 0.5 s, 3.5 s and 1 s.
                            try {
                                // The message uses & color codes, which are translated only here
                                // when it is sent; its newlines split it into separate chat lines.
                                player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
                                
                                // Also send a title
                                player.sendTitle(
                                    ChatColor.translateAlternateColorCodes('&', "&eAccount Linking"),
                                    ChatColor.translateAlternateColorCodes('&', "&7Use code: &a" + code),
                                    10, 70, 20
                                );
                                
                                // The code is logged as well, so staff can match it against a
                                // player's DM.
                                plugin.debug.info("ACCOUNT_LINK", "Sent account linking instructions to %s (code: %s)", 
                                    player.getName(), code);
                            } catch (Exception ex) {
                                // Errors in this main-thread task are logged here and never reach
                                // the outer catch.
                                plugin.debug.warning("ACCOUNT_LINK", "Error sending account link message to %s: %s", 
                                    player.getName(), ex.getMessage());
                            }
                        });
                    }
                } catch (Exception e) {
                    // Only exceptions thrown on this async thread land here. The scheduled message
                    // task has its own catch, and failures of the Discord lookup are logged by its
                    // own handler.
                    plugin.debug.warning("ACCOUNT_LINK", "Error in player join handler: %s", e.getMessage());
                }
            }
        }.runTaskAsynchronously(plugin); 
    }
}
