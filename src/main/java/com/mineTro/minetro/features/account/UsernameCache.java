/*
 * Caches mappings from player UUIDs to usernames in memory. On a hit, getUsername returns the name
 * at once and refreshes the entry's access time. On a miss, it asks Bukkit asynchronously and
 * caches any non-null name. An AtomicInteger tracks the entry count next to the ConcurrentHashMap.
 * updateCache evicts the least recently accessed tenth when the cache is full. A background thread
 * drops entries left idle for over an hour, and shutdown stops that thread.
 */
package com.mineTro.minetro.features.account;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.debug.DebugManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UsernameCache {
    private static final int MAX_CACHE_SIZE = 10000;
    private static final long ENTRY_TTL_MS = TimeUnit.HOURS.toMillis(1);

    private final DebugManager debug;

    private final Map<UUID, CacheEntry> usernameCache = new ConcurrentHashMap<>(1024, 0.75f, 4);

    /**
     * The counter is kept in step by hand: compute increments it only when it creates a new entry,
     * removals in updateCache and cleanupExpired subtract only what they actually removed, and
     * clear resets it.
     */
    private final AtomicInteger cacheSize = new AtomicInteger(0);

    /**
     * A daemon thread, so the cleanup schedule never keeps the JVM alive even if shutdown is not
     * called.
     */
    private final ScheduledExecutorService cleanupScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "UsernameCache-Cleanup");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private static class CacheEntry {
        final String username;
        /**
         * Volatile because reader threads write it while the cleanup thread reads it.
         */
        volatile long lastAccessTime;

        CacheEntry(String username) {
            this.username = username;
            this.lastAccessTime = System.currentTimeMillis();
        }

        void updateAccessTime() {
            lastAccessTime = System.currentTimeMillis();
        }
    }

    public UsernameCache(MineTro plugin) {
        this.debug = plugin.getDebugManager();
        // The first run comes five minutes after construction, then one every five minutes.
        cleanupScheduler.scheduleAtFixedRate(this::cleanupExpired, 5, 5, TimeUnit.MINUTES);
        debug.info("CACHE", "Username cache initialized with max size %d and %dms TTL", MAX_CACHE_SIZE, ENTRY_TTL_MS);
    }

    public CompletableFuture<String> getUsername(@NotNull UUID uuid) {
        // First check our cache
        CacheEntry entry = usernameCache.get(uuid);
        if (entry != null) {
            entry.updateAccessTime();
            return CompletableFuture.completedFuture(entry.username);
        }

        // If not in cache, fetch from server
        return CompletableFuture.supplyAsync(() -> {
            try {
                OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
                if (player.getName() == null) {
                    return null;
                }

                updateCache(uuid, player.getName());
                return player.getName();
            } catch (Exception e) {
                debug.warning("CACHE", "Error fetching username for %s: %s", uuid, e.getMessage());
                return null;
            }
        });
    }

    @Nullable
    public String getCachedUsername(@NotNull UUID uuid) {
        CacheEntry entry = usernameCache.get(uuid);
        if (entry != null) {
            entry.updateAccessTime();
            return entry.username;
        }
        return null;
    }

    private void updateCache(UUID uuid, String username) {
        // Check if we need to make room in the cache
        if (cacheSize.get() >= MAX_CACHE_SIZE) {
            // With a limit of 10000 this evicts 1000 entries; the max keeps at least one removal
            // for any smaller limit.
            int toRemove = Math.max(MAX_CACHE_SIZE / 10, 1); // Remove at least 1 entry
            // The stream sorts a snapshot of the entries from oldest to newest access time, and
            // the filter counts only keys this call actually removed.
            int beforeSize = usernameCache.size();

            // Sort by last access time and remove oldest entries, counting only the removals made
            // here, so inserts by other lookups meanwhile are not taken for removals
            int actualRemoved = (int) usernameCache.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue((a, b) -> Long.compare(a.lastAccessTime, b.lastAccessTime)))
                    .limit(toRemove)
                    .filter(entry -> usernameCache.remove(entry.getKey()) != null)
                    .count();

            // Update the actual size after removal
            cacheSize.addAndGet(-actualRemoved);

            debug.fine("CACHE", "Evicted %d entries from username cache (was %d, now %d)",
                    actualRemoved, beforeSize, usernameCache.size());
        }

        // Add the entry if it is not cached yet
        usernameCache.compute(uuid, (k, oldEntry) -> {
            // compute is atomic per key, so concurrent inserts for one UUID raise the counter
            // once. An existing entry is kept unchanged, including its username and access time.
            if (oldEntry == null) {
                cacheSize.incrementAndGet();
                return new CacheEntry(username);
            }
            return oldEntry;
        });
    }

    private void cleanupExpired() {
        if (cacheSize.get() == 0) {
            return;
        }

        long now = System.currentTimeMillis();
        int removed = 0;

        for (Map.Entry<UUID, CacheEntry> entry : usernameCache.entrySet()) {
            // For example, an entry last read 61 minutes ago is removed, while one read 59 minutes
            // ago survives.
            if (now - entry.getValue().lastAccessTime > ENTRY_TTL_MS) {
                // Only successful removals are counted, because a concurrent eviction may already
                // have removed the key.
                if (usernameCache.remove(entry.getKey()) != null) {
                    removed++;
                }
            }
        }

        if (removed > 0) {
            cacheSize.addAndGet(-removed);
            debug.fine("CACHE", "Cleaned up %d expired username cache entries", removed);
        }
    }

    public void clear() {
        usernameCache.clear();
        cacheSize.set(0);
    }

    public void shutdown() {
        cleanupScheduler.shutdown();
        try {
            // Waits up to five seconds for a running cleanup to finish before interrupting it.
            if (!cleanupScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            cleanupScheduler.shutdownNow();
        }
    }

    public int size() {
        // Returns the tracked counter, which can differ briefly from the map's real size while
        // updates are in flight.
        return cacheSize.get();
    }

    public void cacheUsername(@NotNull UUID uuid, @NotNull String username) {
        updateCache(uuid, username);
    }
}
