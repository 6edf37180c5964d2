package com.mineTro.minetro.util;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SecureMemoryManager implements AutoCloseable {

    // Storage for sensitive data
    private static final ConcurrentMap<String, SecureContainer> secureStore = new ConcurrentHashMap<>();

    // Auto-cleanup mechanism
    private static final Cleaner CLEANER = new Cleaner();

    /**
     * Store sensitive data securely
     */
    public static void storeSensitiveData(String key, char[] data, long ttlMillis) {
        // A null key throws NullPointerException, and null or empty data throws
        // IllegalArgumentException. After the copy is stored, the caller's array is zeroed, so its
        // contents cannot be reused.
        Objects.requireNonNull(key, "Key cannot be null");
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("Data cannot be null or empty");
        }

        // Create defensive copy
        char[] dataCopy = Arrays.copyOf(data, data.length);

        // Register cleanup if TTL provided
        if (ttlMillis > 0) {
            // Each call with a positive ttl starts its own thread. When it wakes, that thread
            // clears the container under the key only if it still holds this data.
            CLEANER.scheduleCleanup(key, dataCopy, ttlMillis);
        }

        // Store with secure container
        secureStore.put(key, new SecureContainer(dataCopy));

        // Clear original data
        Arrays.fill(data, '\0');
    }

    /**
     * Retrieve sensitive data (returns copy, original is cleared)
     */
    public static char[] retrieveAndRemove(String key) {
        // The entry is removed before it is read, so it can be retrieved only once. A second call
        // returns null.
        SecureContainer container = secureStore.remove(key);
        if (container == null) {
            return null;
        }

        // The returned array is a fresh copy that the caller owns and should clear. The
        // container's own array is zeroed.
        return container.getAndClear();
    }

    /**
     * Clear all sensitive data from memory
     */
    public static void clearAll() {
        // Each container is cleared before the map is emptied, so its arrays are zeroed and not
        // just dropped.
        secureStore.values().forEach(SecureContainer::clear);
        secureStore.clear();
    }

    @Override
    public void close() {
        clearAll();
    }

    /**
     * Secure container that automatically clears data
     */
    private static class SecureContainer {
        private char[] data;
        private final ByteBuffer buffer;

        public SecureContainer(char[] data) {
            this.data = data;
            // ByteBuffer.allocate gives a heap buffer, so buffer.array() in clear() is available.
            // It uses 2 bytes per char, so 8 chars take 16 bytes.
            ByteBuffer bb = ByteBuffer.allocate(data.length * Character.BYTES);
            bb.asCharBuffer().put(data);
            this.buffer = bb;
        }

        public synchronized char[] getAndClear() {
            // data is null after clear(), so a cleared container returns null.
            if (data == null) return null;

            char[] copy = Arrays.copyOf(data, data.length);
            clear();
            return copy;
        }

        public synchronized void clear() {
            // Calling clear() again after the first time does nothing.
            if (data != null) {
                Arrays.fill(data, '\0');
                data = null;

                if (buffer != null) {
                    byte[] array = buffer.array();
                    if (array != null) {
                        Arrays.fill(array, (byte) 0);
                    }
                }
            }
        }
    }

    /**
     * Auto-cleanup mechanism
     */
    private static class Cleaner {
        private final ConcurrentMap<String, Thread> cleanupThreads = new ConcurrentHashMap<>();

        public void scheduleCleanup(String key, char[] data, long delayMillis) {
            Thread cleanupThread = new Thread(() -> {
                try {
                    // An interrupt ends the wait early without clearing the entry.
                    Thread.sleep(delayMillis);
                    SecureContainer container = secureStore.get(key);
                    if (container != null && container.data == data) {
                        container.clear();
                        secureStore.remove(key, container);
                    }
                } catch (InterruptedException e) {
                    // Cleanup interrupted, data might persist longer
                    Thread.currentThread().interrupt();
                } finally {
                    // Remove thread reference
                    cleanupThreads.remove(key);
                }
            }, "SecureMemoryCleanup-" + key);

            // Daemon threads keep pending cleanups from holding the JVM open at shutdown.
            cleanupThread.setDaemon(true);
            cleanupThreads.put(key, cleanupThread);
            cleanupThread.start();
        }
    }

    // Prevent instantiation
    private SecureMemoryManager() {
    }
}
