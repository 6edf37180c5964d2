package com.mineTro.minetro.config;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.debug.DebugManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * Watches config files for changes using Java NIO.2 WatchService.
 */
public class ConfigWatcher {
    private final MineTro plugin;
    private final DebugManager debug;
    private final Map<Path, Consumer<File>> changeHandlers = new ConcurrentHashMap<>();
    private final Map<Path, Long> lastProcessed = new ConcurrentHashMap<>();
    /**
     * One daemon thread runs the blocking watch loop, so it never keeps the JVM alive on shutdown.
     */
    private static final ThreadFactory WATCH_THREADS = r -> {
        Thread t = new Thread(r, "ConfigWatcher-WatchService");
        t.setDaemon(true);
        return t;
    };
    private ExecutorService watchServiceExecutor = Executors.newSingleThreadExecutor(WATCH_THREADS);
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * A change to the same file within 1000 ms of the last handled one is dropped. For example, a
     * change handled at t=4400 followed by an event at t=5000 gives 600 < 1000, so the event is
     * skipped.
     */
    private static final long DEBOUNCE_MS = 1000;
    private WatchService watchService;

    /**
     * Constructs a new ConfigWatcher.
     *
     * @param plugin the MineTro plugin instance
     */
    public ConfigWatcher(MineTro plugin) {
        this.plugin = plugin;
        this.debug = plugin.getDebugManager();
    }

    private void log(Level level, String message, Object... args) {
        debug.log(level, "CONFIG", message, args);
    }

    private void fine(String message, Object... args) {
        log(Level.FINE, message, args);
    }

    private void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    /**
     * Starts watching for config file changes.
     */
    public void start() {
        // getAndSet lets only the first call go on, so calling start twice does not create a
        // second service or loop.
        if (isRunning.getAndSet(true)) {
            return;
        }

        try {
            // stop() shuts the executor down, so a restart needs a new one
            if (watchServiceExecutor.isShutdown()) {
                watchServiceExecutor = Executors.newSingleThreadExecutor(WATCH_THREADS);
            }
            watchService = FileSystems.getDefault().newWatchService();

            // Register all watched files with the watch service
            for (Path path : changeHandlers.keySet()) {
                // WatchService watches directories, not files, so the parent is registered and
                // events are matched back to files by name. Only ENTRY_MODIFY is registered, so
                // files that are created or deleted are not reported.
                Path parent = path.getParent();
                if (parent != null) {
                    parent.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
                }
            }

            watchServiceExecutor.submit(this::watchForChanges);
            info("Config file watcher started with WatchService");
        } catch (IOException e) {
            log(Level.SEVERE, "Failed to start config watcher: " + e.getMessage(), e);
            // Clears the flag so that a later start() can try again.
            isRunning.set(false);
        }
    }

    /**
     * Checks if the watcher is running.
     *
     * @return true if the watcher is running
     */
    public boolean isRunning() {
        return isRunning.get();
    }

    /**
     * Stops watching for config file changes.
     */
    public void stop() {
        if (!isRunning.getAndSet(false)) {
            return;
        }

        if (watchService != null) {
            try {
                // Closing the service makes the blocked take() throw ClosedWatchServiceException,
                // which ends the loop. This must come before awaitTermination, or the wait would
                // sit out the full five seconds.
                watchService.close();
            } catch (IOException e) {
                log(Level.WARNING, "Error closing watch service: " + e.getMessage(), e);
            }
        }

        watchServiceExecutor.shutdown();
        try {
            if (!watchServiceExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                watchServiceExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            watchServiceExecutor.shutdownNow();
        }

        info("Config file watcher stopped");
    }

    /**
     * Register a file to be watched for changes.
     *
     * @param file the file to watch
     * @param onChange the callback to execute when the file changes
     */
    public void watchFile(File file, Consumer<File> onChange) {
        // A file that does not exist is ignored, and no handler is stored for it.
        if (file == null || !file.exists()) {
            return;
        }

        Path path = file.toPath();
        // Watching the same path again replaces its handler.
        changeHandlers.put(path, onChange);

        // If watcher is already running, register the directory
        if (isRunning.get() && watchService != null) {
            try {
                Path parent = path.getParent();
                if (parent != null) {
                    parent.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
                }
            } catch (IOException e) {
                log(Level.WARNING, "Failed to watch config file: " + file.getName(), e);
            }
        }

        fine("Watching config file for changes: %s", file.getName());
    }

    /**
     * Unregisters a file from being watched.
     *
     * @param file the file to stop watching
     */
    public void unwatchFile(File file) {
        if (file == null) {
            return;
        }

        // The directory stays registered. Later events for this file find no handler and are
        // ignored.
        changeHandlers.remove(file.toPath());
    }

    private void watchForChanges() {
        try {
            while (isRunning.get()) {
                WatchKey key;
                try {
                    key = watchService.take();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }

                for (WatchEvent<?> event : key.pollEvents()) {
                    // OVERFLOW means some events were lost. It triggers no reload.
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }

                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    Path filename = ev.context();

                    // The key's directory and the file name give the changed path, so a file of the
                    // same name in another watched directory does not match.
                    Path changed = ((Path) key.watchable()).resolve(filename);
                    changeHandlers.entrySet().stream()
                            .filter(entry -> entry.getKey().equals(changed))
                            .findFirst()
                            .ifPresent(entry -> {
                                final File file = entry.getKey().toFile();

                                // Simple debounce to prevent duplicate events
                                long now = System.currentTimeMillis();
                                // With no earlier entry the default is 0, so the first event for a
                                // file always passes.
                                long lastHandled = lastProcessed.getOrDefault(file.toPath(), 0L);
                                if (now - lastHandled < DEBOUNCE_MS) {
                                    fine("Skipping duplicate change event for: %s", file.getName());
                                    return;
                                }

                                lastProcessed.put(file.toPath(), now);

                                // Schedule the handler on the main thread
                                Consumer<File> handler = entry.getValue();
                                // runTask runs the handler on the server main thread, so the 100
                                // ms sleep below holds that thread for that time.
                                plugin.getServer().getScheduler().runTask(plugin, () -> {
                                    try {
                                        // Short delay before invoking the handler
                                        Thread.sleep(100);
                                        handler.accept(file);
                                        fine("Processed change in: %s", file.getName());
                                    } catch (Exception e) {
                                        log(Level.SEVERE, "Error handling config change for " + file.getName(), e);
                                    }
                                });
                            });
                }

                // Without reset the key receives no further events.
                key.reset();
            }
        } catch (ClosedWatchServiceException e) {
            // This is expected when the watch service is closed through stop()
        } catch (Exception e) {
            log(Level.SEVERE, "Error in config watcher", e);
        }
    }
}
