package com.mineTro.minetro.features.account;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.features.FreezeManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Listener for handling player login and authentication
 */
public class PlayerAuthListener implements Listener {
    private final MineTro plugin;
    private final AuthManager authManager;
    private final FreezeManager freezeManager;
    private final AuthLogger authLogger;
    private final DebugManager debug;

    public PlayerAuthListener(MineTro plugin, AuthManager authManager, FreezeManager freezeManager) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.freezeManager = freezeManager;
        this.authLogger = plugin.getAuthLogger();
        this.debug = plugin.debug;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        boolean isOnlineMode = plugin.getServer().getOnlineMode();

        debug.fine("AUTH", "Player %s joined, checking authentication...", player.getName());
        debug.fine("AUTH", "Server online_mode: %s", isOnlineMode);
        debug.fine("AUTH", "Player UUID: %s", player.getUniqueId());
        debug.fine("AUTH", "Player IP: %s", player.getAddress());

        // Unlinked players return here before any freeze, so this listener never freezes or
        // authenticates them.
        if (!plugin.getAccountLinkingManager().isLinked(player.getUniqueId())) {
            debug.info("AUTH", "Account linking required for %s, skipping authentication", player.getName());
            return;
        }

        boolean authRequired = isAuthenticationRequired(player, isOnlineMode);
        debug.fine("AUTH", "Authentication required for %s: %s", player.getName(), authRequired);

        if (authRequired) {
            // Freeze the player until authentication is complete
            debug.info("AUTH", "Freezing player: %s", player.getName());
            // The freeze is applied before the delayed request, so the player stays frozen through
            // the one-second wait and until the result arrives.
            freezeManager.setFrozen(player, true);
            boolean isFrozen = freezeManager.isFrozen(player);
            debug.fine("AUTH", "Player %s frozen status: %s", player.getName(), isFrozen);

            // Send a message to the player
            player.sendTitle("§cAUTHENTICATION REQUIRED",
                    "§7Please check your DMs to verify your identity",
                    10, 100, 20);

            // Start the authentication process
            new BukkitRunnable() {
                @Override
                public void run() {
                    // This runs 20 ticks (about one second) after join. The player may have left
                    // by then, and this check skips requesting authentication for a player who is
                    // gone.
                    if (player.isOnline()) {
                        debug.info("AUTH", "Requesting authentication for %s", player.getName());
                        // An error kicks the player. The result is always null; a pending
                        // confirmation means the linked account was found and the DM sent, so the
                        // player stays frozen until Confirm or Deny (ButtonListener). Without one the
                        // linked Discord account was not found, which kicks the player. Kicks run on
                        // the main thread, as the server requires.
                        authManager.requestAuthentication(player).whenComplete((result, error) -> {
                            if (error != null) {
                                debug.warning("AUTH", "Error during authentication for %s: %s",
                                        player.getName(), error.getMessage());
                                error.printStackTrace();
                                plugin.getServer().getScheduler().runTask(plugin, () -> player.kickPlayer("§cError during authentication"));
                                return;
                            }

                            if (authManager.hasPendingAuth(player)) {
                                debug.info("AUTH", "Waiting for %s to confirm in Discord", player.getName());
                            } else {
                                if (authLogger != null) {
                                    authLogger.logAuthFailure(player);
                                }
                                plugin.getServer().getScheduler().runTask(plugin, () -> player.kickPlayer(
                                        "§cYour linked Discord account was not found in the server. Please join our Discord and try again."));
                                debug.warning("AUTH", "Kicked player %s - Linked Discord account not found in server", player.getName());
                            }
                        });
                    } else {
                        debug.info("AUTH", "Player %s is no longer online, skipping authentication", player.getName());
                    }
                }
            }.runTaskLater(plugin, 20L);
        } else {
            debug.info("AUTH", "Authentication not required for %s", player.getName());
            // Make sure the player is not frozen if auth isn't required
            if (freezeManager.isFrozen(player)) {
                freezeManager.setFrozen(player, false);
            }
        }
    }

    private boolean isAuthenticationRequired(Player player, boolean isOnlineMode) {
        // In offline mode the server does not verify player identity with Mojang, so the bypass
        // permission is ignored there and every linked player must authenticate.
        if (!isOnlineMode) {
            // If server is in offline mode, authentication is always required
            debug.info("AUTH", "Offline mode - authentication required for %s", player.getName());
            return true;
        }

        // In online mode, only players with the bypass permission skip auth
        if (player.hasPermission("minetro.auth.bypass")) {
            // If player has explicit bypass permission, skip authentication
            debug.info("AUTH", "Player %s has explicit bypass permission", player.getName());
            return false;
        }

        // In online mode without bypass permission, require authentication
        debug.info("AUTH", "Authentication required for %s (no bypass permission)", player.getName());
        return true;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Clean up any pending authentication for this player
        authManager.completeAuthentication(player);
    }
}
