package com.mineTro.minetro.features.account;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.debug.DebugManager;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages pending account links
 */
public class PendingLinkManager {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Keyed by player, so each player has at most one pending link, and calling generateCode again
     * replaces the earlier code. The map is concurrent because the async cleanup task removes
     * entries off the server thread.
     */
    private final Map<UUID, PendingLink> pendingLinks = new ConcurrentHashMap<>(64, 0.75f, 4);
    private final JavaPlugin plugin;
    private final DebugManager debug;
    private final long codeExpiryMinutes;
    private BukkitTask cleanupTask;
    private static final int MAX_PENDING_LINKS = 1000;

    public PendingLinkManager(JavaPlugin plugin, long codeExpiryMinutes) {
        this.plugin = plugin;
        this.codeExpiryMinutes = codeExpiryMinutes;
        this.debug = plugin instanceof MineTro ? ((MineTro) plugin).getDebugManager() : new DebugManager(plugin);

        debug.info("ACCOUNT", "Initializing PendingLinkManager with code expiry: %d minutes", codeExpiryMinutes);
        startCleanupTask();
    }

    /**
     * Generates a verification code for linking
     * 
     * @param playerId The player's UUID
     * @return The generated verification code
     */
    public String generateCode(UUID playerId) {
        // Capacity is capped at MAX_PENDING_LINKS. Expired entries are dropped first, and a
        // still-valid entry is evicted only if the map is still full after that.
        if (pendingLinks.size() >= MAX_PENDING_LINKS) {
            // If we're at capacity, clean up expired entries first
            cleanupExpired();

            // If still at capacity after cleanup, remove one entry
            if (pendingLinks.size() >= MAX_PENDING_LINKS && !pendingLinks.isEmpty()) {
                Map.Entry<UUID, PendingLink> oldest = pendingLinks.entrySet().iterator().next();
                pendingLinks.remove(oldest.getKey());
                debug.fine("ACCOUNT", "Removed oldest pending link for player %s due to capacity limit", oldest.getKey());
            }
        }

        // Uniform in 0..999999 and zero-padded to six digits, so 42 becomes "000042".
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        // Converts minutes to milliseconds; 10 minutes gives 10 * 60 * 1000 = 600000 ms from now.
        long expiryTime = System.currentTimeMillis() + (codeExpiryMinutes * 60 * 1000);

        pendingLinks.put(playerId, new PendingLink(playerId, code, expiryTime));
        debug.fine("ACCOUNT", "Generated verification code for player %s (expires in %d minutes)",
                playerId, codeExpiryMinutes);

        return code;
    }

    /**
     * Verifies a code for a player
     * 
     * @param playerId The player's UUID
     * @param code     The code to verify
     * @return The pending link if the code is valid, null otherwise
     */
    public PendingLink verifyCode(UUID playerId, String code) {
        debug.fine("ACCOUNT", "Verifying code for player %s", playerId);

        PendingLink pending = pendingLinks.get(playerId);

        // A wrong or null code leaves the pending link in place so the player can retry. A
        // matching but expired code is removed and still returns null.
        if (pending != null &&
                pending.getCode().equals(code)) {
            if (!pending.isExpired()) {
                // Remove the link after successful verification
                pendingLinks.remove(playerId);
                return pending;
            }

            // Remove expired code
            pendingLinks.remove(playerId);
        }

        return null;
    }

    /**
     * Removes a pending link
     * 
     * @param playerId The player's UUID
     */
    public void removePendingLink(UUID playerId) {
        pendingLinks.remove(playerId);
    }

    /**
     * Gets a pending link for a specific player
     * 
     * @param playerId The player's UUID
     * @return The pending link or null if none exists
     */
    public PendingLink getPendingLink(UUID playerId) {
        // Expired links are removed lazily here as well, so callers never get an expired link
        // back.
        PendingLink pending = pendingLinks.get(playerId);
        if (pending != null && pending.isExpired()) {
            pendingLinks.remove(playerId);
            return null;
        }
        return pending;
    }

    /**
     * Removes all expired codes from the cache
     */
    private void cleanupExpired() {
        int before = pendingLinks.size();
        // removeIf on the concurrent map's view can run while other threads put entries. An entry
        // added during the pass may or may not be visited.
        pendingLinks.entrySet().removeIf(entry -> {
            boolean expired = entry.getValue().isExpired();
            if (expired) {
                debug.fine("ACCOUNT", "Removing expired pending link for player %s", entry.getKey());
            }
            return expired;
        });

        int removed = before - pendingLinks.size();
        if (removed > 0) {
            debug.info("ACCOUNT", "Cleaned up %d expired pending links", removed);
        }
    }

    /**
     * Starts the cleanup task
     */
    private void startCleanupTask() {
        // Clean up every 5 minutes asynchronously
        cleanupTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // The period is in ticks: 20 * 60 * 5 = 6000 ticks, which is five minutes at 20 ticks
            // per second. Exceptions are caught and logged.
            try {
                if (!pendingLinks.isEmpty()) {
                    cleanupExpired();
                }
            } catch (Exception e) {
                debug.warning("ACCOUNT", "Error in cleanup task: %s", e.getMessage());
            }
        }, 20 * 60 * 5, 20 * 60 * 5); // Every 5 minutes

        debug.fine("ACCOUNT", "Started cleanup task (runs every 5 minutes)");
    }

    /**
     * Gets a copy of all pending links
     * 
     * @return Map of pending links
     */
    public Map<UUID, PendingLink> getPendingLinks() {
        // Returns a snapshot, so changes to the returned map do not affect pending links.
        return new HashMap<>(pendingLinks);
    }

    /**
     * Stops the cleanup task and clears all pending links
     */
    public void shutdown() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            debug.fine("ACCOUNT", "Shutdown cleanup task");
        }
        pendingLinks.clear();
    }
}
