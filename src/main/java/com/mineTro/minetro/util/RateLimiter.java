/*
 * Limits each key to maxRequests within a sliding time window. Each allowed request is stored in
 * timestamps under the key plus "_" plus its millisecond time, so counting scans all entries and
 * strips the part after the last underscore to match keys. isRateLimited both checks and records,
 * while getRemainingAttempts only reads.
 */
package com.mineTro.minetro.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class RateLimiter {

    private final Map<String, Long> timestamps = new ConcurrentHashMap<>();

    private final long windowMillis;

    private final int maxRequests;

    private final Map<String, Integer> attempts = new ConcurrentHashMap<>();

    /**
     * The window is converted to milliseconds once; 1 with MINUTES gives 60000.
     */
    public RateLimiter(int maxRequests, long window, TimeUnit timeUnit) {
        this.maxRequests = maxRequests;
        this.windowMillis = timeUnit.toMillis(window);
    }

    public boolean isRateLimited(String key) {
        long now = System.currentTimeMillis();
        long windowStart = now - windowMillis;

        // Clean old entries
        timestamps.entrySet().removeIf(entry -> entry.getValue() < windowStart);

        // Count this key's requests in current window; entries are stored as key + "_" + time
        long count = timestamps.entrySet().stream()
                .filter(entry -> entry.getKey().substring(0, entry.getKey().lastIndexOf('_')).equals(key)
                        && entry.getValue() > windowStart)
                .count();

        // With maxRequests 3 and three entries newer than windowStart, a fourth call is rejected
        // without being recorded, so rejections do not extend the window.
        if (count >= maxRequests) {
            attempts.merge(key, 1, Integer::sum);
            return true;
        }

        attempts.remove(key);
        timestamps.put(key + "_" + now, now);
        return false;
    }

    public int getRemainingAttempts(String key) {
        // Example: maxRequests 5 with 2 requests made in the window gives 3. The result never goes
        // below 0.
        long windowStart = System.currentTimeMillis() - windowMillis;
        return Math.max(0, maxRequests - (int) timestamps.entrySet().stream()
                .filter(entry -> entry.getKey().substring(0, entry.getKey().lastIndexOf('_')).equals(key)
                        && entry.getValue() > windowStart)
                .count());
    }

    public long getWindowInMinutes() {
        // Truncates, so 90000 ms gives 1.
        return TimeUnit.MILLISECONDS.toMinutes(windowMillis);
    }

    public void cleanupOldEntries() {
        long now = System.currentTimeMillis();
        // Uses the same bound as the removal in isRateLimited: only entries older than
        // windowMillis are dropped.
        timestamps.entrySet().removeIf(entry -> now - entry.getValue() > windowMillis);
    }


}
