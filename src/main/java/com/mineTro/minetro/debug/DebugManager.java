package com.mineTro.minetro.debug;

import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A simple, centralized debug manager that wraps Java's native java.util.logging.
 *
 * <p>It relies on the plugin's own logger for formatting and handler dispatch but adds
 * a layer of runtime-configurable log level filtering.</p>
 */
public class DebugManager {

    private final JavaPlugin plugin;
    /**
     * At WARNING, INFO, CONFIG and FINE messages are dropped until the level is changed.
     */
    private Level currentLevel = Level.WARNING; // Default level
    private volatile boolean initialized = false;

    public DebugManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Sets the logging level from a string, typically from a config file.
     * @param levelName The name of the log level (e.g., "INFO", "FINE").
     */
    public void setLevelFromString(String levelName) {
        try {
            // Uppercasing lets "info" parse. Level.parse also accepts numeric strings. A null name
            // throws NullPointerException, which this method does not catch.
            this.currentLevel = Level.parse(levelName.toUpperCase());
        } catch (IllegalArgumentException e) {
            // The level is reset first, so the warning below passes the WARNING filter.
            this.currentLevel = Level.WARNING;
            warning("CORE", "Invalid log level: %s. Using WARNING.", levelName);
        }
    }

    /**
     * The primary logging method. It checks if the message level is loggable before
     * dispatching it to the plugin's logger.
     *
     * @param level   The level of the log message.
     * @param module  A category for the log message (e.g., "CONFIG", "DATABASE").
     * @param message The message to log, which can include format specifiers.
     * @param args    The arguments for the format specifiers.
     */
    public void log(Level level, String module, String message, Object... args) {
        if (!isLoggable(level)) return;
        // A message is formatted only when arguments are given, so a literal "%" in a message
        // without arguments is printed as is.
        String formatted = args.length > 0 ? String.format(message, args) : message;
        plugin.getLogger().log(level, String.format("[%s] %s", module, formatted));
    }

    // Convenience methods for standard levels
    public void severe(String module, String message, Object... args) { log(Level.SEVERE, module, message, args); }
    public void warning(String module, String message, Object... args) { log(Level.WARNING, module, message, args); }
    public void info(String module, String message, Object... args) { log(Level.INFO, module, message, args); }
    public void config(String module, String message, Object... args) { log(Level.CONFIG, module, message, args); }
    public void fine(String module, String message, Object... args) { log(Level.FINE, module, message, args); }

    public void setLevel(Level level) { this.currentLevel = level; }
    public Level getLevel() { return currentLevel; }
    /**
     * Compares numeric levels. SEVERE (1000) ≥ WARNING (900) is logged, and FINE (500) is not.
     */
    public boolean isLoggable(Level level) { return level.intValue() >= currentLevel.intValue(); }
}
