/*
 * Blocks a login when the joining account is not banned itself but another Minecraft account
 * linked to the same Discord ID is banned on this server. The pre-login handler first checks the
 * joining UUID's own ban. It then chains two asynchronous lookups through AccountLinkingManager,
 * from UUID to Discord ID and from Discord ID to linked accounts, and waits on the result. Each
 * failure along the chain is logged and turned into false, so errors let the player in rather than
 * refusing them.
 */
package com.mineTro.minetro.features;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.features.account.AccountLinkingManager;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class PlayerBanListener implements Listener {
    private final MineTro plugin;
    private final AccountLinkingManager accountLinkingManager;

    public PlayerBanListener(MineTro plugin) {
        this.plugin = plugin;
        // The manager is read once here; if the plugin returns null at construction time, this
        // listener skips every check for its whole lifetime.
        this.accountLinkingManager = plugin.getAccountLinkingManager();
    }

    /**
     * LOWEST priority makes this handler run before other listeners of the same event, so they see
     * the disallowed result.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        if (accountLinkingManager == null) {
            plugin.getLogger().info("[BAN CHECK] AccountLinkingManager is null, skipping ban checks");
            return;
        }

        UUID joiningUuid = event.getUniqueId();
        plugin.getLogger().info("[BAN CHECK] Starting ban check for " + joiningUuid);
        
        // Check Minecraft ban first
        if (isBannedInMinecraft(joiningUuid)) {
            plugin.getLogger().info("[BAN CHECK] Player " + joiningUuid + " is banned in Minecraft");
            return; // Already banned, nothing more to do
        }
        
        try {
            // Check if any linked account is banned
            plugin.getLogger().info("[BAN CHECK] Checking linked accounts for " + joiningUuid);
            // join() blocks until the lookups finish. AsyncPlayerPreLoginEvent is fired off the
            // main server thread, so only this login waits, not the server tick.
            boolean hasBannedLink = checkLinkedBans(joiningUuid).join();
            if (hasBannedLink) {
                plugin.getLogger().info("[BAN CHECK] Found banned linked account for " + joiningUuid);
                event.disallow(
                    AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                    "A linked account of yours is already banned"
                );
            } else {
                plugin.getLogger().info("[BAN CHECK] No banned linked accounts found for " + joiningUuid);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[BAN CHECK] Error checking linked account bans for " + joiningUuid, e);
        }
    }

    private boolean isBannedInMinecraft(UUID uuid) {
        try {
            OfflinePlayer player = plugin.getServer().getOfflinePlayer(uuid);
            // A player counts as banned if either the player's own flag or a UUID match in the
            // server's banned-player set says so.
            return player.isBanned() || plugin.getServer().getBannedPlayers()
                .stream()
                .anyMatch(banned -> banned.getUniqueId().equals(uuid));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to check Minecraft ban status", e);
            // A failed lookup counts as not banned.
            return false;
        }
    }

    private CompletableFuture<Boolean> checkLinkedBans(UUID joiningUuid) {
        try {
            return accountLinkingManager.getDiscordId(joiningUuid)
                .thenCompose(discordId -> {
                    // An account with no linked Discord ID has no linked accounts to inspect, so
                    // the result is false without a second lookup.
                    if (discordId == null || discordId.isEmpty()) {
                        return CompletableFuture.completedFuture(false);
                    }

                    return accountLinkingManager.getLinkedAccounts(discordId)
                        .thenApply(linkedUuids -> {
                            try {
                                return linkedUuids.stream()
                                    .map(account -> account.minecraftUuid().toString())
                                    .filter(uuid -> !uuid.equals(joiningUuid.toString()))
                                    .anyMatch(uuid -> {
                                        try {
                                            return isBannedInMinecraft(UUID.fromString(uuid));
                                        } catch (IllegalArgumentException e) {
                                            plugin.getLogger().log(Level.WARNING, "Invalid UUID format: " + uuid, e);
                                            return false;
                                        }
                                    });
                            } catch (Exception e) {
                                plugin.getLogger().log(Level.SEVERE, "Error processing linked accounts", e);
                                return false;
                            }
                        })
                        .exceptionally(ex -> {
                            plugin.getLogger().log(Level.SEVERE, "Error getting linked accounts", ex);
                            return false;
                        });
                })
                .exceptionally(ex -> {
                    plugin.getLogger().log(Level.SEVERE, "Error getting Discord ID for " + joiningUuid, ex);
                    return false;
                });
        } catch (Exception e) {
            // Catches exceptions thrown synchronously while the chain is being built, and returns
            // an already completed false.
            plugin.getLogger().log(Level.SEVERE, "Unexpected error in checkLinkedBans", e);
            return CompletableFuture.completedFuture(false);
        }
    }
}
