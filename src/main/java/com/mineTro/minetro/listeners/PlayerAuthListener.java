/*
 * Asks each joining player who lacks minetro.auth.bypass to authenticate, and kicks them if the
 * request is still pending 30 seconds after it completes. Quitting clears any pending request.
 * Delays are in Bukkit ticks at 20 per second: 20 ticks pass before the request, and a further 600
 * ticks pass before the kick check.
 */
package com.mineTro.minetro.listeners;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.features.account.AuthManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerAuthListener implements Listener {
    private final MineTro plugin;
    private final AuthManager authManager;
    
    public PlayerAuthListener(MineTro plugin, AuthManager authManager) {
        this.plugin = plugin;
        this.authManager = authManager;
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Skip auth for those with bypass permission
        if (player.hasPermission("minetro.auth.bypass")) {
            return;
        }
        
        // Request authentication after a short delay (1 second)
        new BukkitRunnable() {
            @Override
            public void run() {
                // requestAuthentication returns a future, and the kick timer starts only when it
                // completes, so the window is 1 second plus the request time plus 30 seconds; a
                // null result starts no timer at all.
                authManager.requestAuthentication(player)
                    .thenAccept(result -> {
                        if (result == null) {
                            return;
                        }
                        
                        // Kick the player if authentication is still pending after 30 seconds
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                // The check runs when the timer fires; if authentication finished
                                // before then, hasPendingAuth is false and the player stays.
                                if (authManager.hasPendingAuth(player)) {
                                    player.kickPlayer("§cYou took too long to authenticate! Please try again.");
                                }
                            }
                        }.runTaskLater(plugin, 20L * 30); // 30 seconds
                    });
            }
        }.runTaskLater(plugin, 20L); // 1 second
    }
    
    /**
     * Clearing the pending state on quit means a kick check that is still scheduled finds nothing
     * pending when it fires.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clean up any pending auth requests
        authManager.completeAuthentication(event.getPlayer());
    }
}
