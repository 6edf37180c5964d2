package com.mineTro.minetro.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Centralized debug logger that allows toggling debug output without recompilation.
 * Uses a separate debug.yml configuration file.
 */
public class DebugLogger {
    /**
     * Time of day only, with no date, in the server's default zone.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault());
    
    private final JavaPlugin plugin;
    private final File configFile;
    private FileConfiguration config;
    private final Map<String, Boolean> debugStates = new HashMap<>();
    /**
     * Oldest entries sit at the head, where addLogEntry trims them.
     */
    private final ConcurrentLinkedDeque<LogEntry> logEntries = new ConcurrentLinkedDeque<>();
    private boolean allEnabled;
    private int maxLogEntries;
    
    /**
     * Creates a new DebugLogger.
     * 
     * @param plugin The plugin instance
     */
    public DebugLogger(JavaPlugin plugin) {
        this.plugin = plugin;
        this.allEnabled = false;
        // Defaults that loadConfig overwrites from debug.yml.
        this.maxLogEntries = 1000;
        this.configFile = new File(plugin.getDataFolder(), "debug.yml");
        loadConfig();
    }
    
    /**
     * Loads the debug configuration from debug.yml.
     */
    public void loadConfig() {
        if (!configFile.exists()) {
            // Copies the bundled default file only when none exists, and never overwrites one.
            plugin.saveResource("debug.yml", false);
        }
        
        config = YamlConfiguration.loadConfiguration(configFile);
        allEnabled = config.getBoolean("debug.enabled", false);
        maxLogEntries = config.getInt("debug.max_log_entries", 1000);
        
        // Load component-specific debug states
        if (config.contains("debug.components")) {
            // Only direct child keys are read, and non-boolean values count as false. Keys are
            // added, never removed, so reload has to clear first.
            for (String key : config.getConfigurationSection("debug.components").getKeys(false)) {
                debugStates.put(key, config.getBoolean("debug.components." + key, false));
            }
        }
        
        // Goes through log, so this appears only when everything or the "debug" component is
        // enabled.
        log("debug", "Debug logging initialized. All components: %s", 
            allEnabled ? "ENABLED" : "DISABLED");
    }
    
    /**
     * Logs a debug message if debugging is enabled for the specified component.
     * 
     * @param component The component name (e.g., "auth", "ssl", "captcha")
     * @param message The message to log
     * @param args Format arguments
     */
    public void log(String component, String message, Object... args) {
        if (!isDebugEnabled(component)) {
            return;
        }
        
        // Formats only when args are given, so a message with a literal % and no args prints
        // unchanged.
        String formattedMessage = args.length > 0 ? String.format(message, args) : message;
        // Produces, for example, "[12:03:04.567] [AUTH] text".
        String logMessage = String.format("[%s] [%s] %s", 
            TIME_FORMAT.format(Instant.now()),
            component.toUpperCase(),
            formattedMessage);
            
        // The stored text already holds a time and component, and LogEntry.toString prefixes both
        // again on export.
        addLogEntry(component, logMessage);
        plugin.getLogger().info(logMessage);
    }
    
    /**
     * Logs a warning message if debugging is enabled for the specified component.
     * 
     * @param component The component name (e.g., "auth", "ssl", "captcha")
     * @param message The message to log
     * @param args Format arguments
     */
    public void warn(String component, String message, Object... args) {
        if (!isDebugEnabled(component)) {
            return;
        }
        
        String formattedMessage = args.length > 0 ? String.format(message, args) : message;
        String logMessage = String.format("[%s] [%s] [WARN] %s", 
            TIME_FORMAT.format(Instant.now()),
            component.toUpperCase(),
            formattedMessage);
            
        addLogEntry(component, logMessage);
        plugin.getLogger().warning(logMessage);
    }
    
    /**
     * Logs an error message if debugging is enabled for the specified component.
     * 
     * @param component The component name (e.g., "auth", "ssl", "captcha")
     * @param message The message to log
     */
    public void error(String component, String message) {
        error(component, message, null);
    }
    
    /**
     * Logs an error message with a throwable if debugging is enabled for the specified component.
     * 
     * @param component The component name (e.g., "auth", "ssl", "captcha")
     * @param message The message to log
     * @param throwable The throwable to include in the log
     */
    public void error(String component, String message, Throwable throwable) {
        if (!isDebugEnabled(component)) {
            return;
        }
        
        // Unlike log and warn, the message is not passed through String.format.
        String logMessage = String.format("[%s] [%s] [ERROR] %s", 
            TIME_FORMAT.format(Instant.now()),
            component.toUpperCase(),
            message);
            
        addLogEntry(component, logMessage);
        plugin.getLogger().severe(logMessage);
        
        if (throwable != null) {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            // The whole stack trace is stored as one multi-line entry, which counts once toward
            // the cap.
            addLogEntry(component, sw.toString());
            plugin.getLogger().severe(sw.toString());
        }
    }
    
    /**
     * Checks if debugging is enabled for the specified component.
     * 
     * @param component The component to check
     * @return true if debugging is enabled for the component
     */
    public boolean isDebugEnabled(String component) {
        // The global flag enables every component, including null or empty names.
        if (allEnabled) {
            return true;
        }
        
        if (component == null || component.isEmpty()) {
            return false;
        }
        
        // Normalize the component name
        String normalizedComponent = component.toLowerCase().replace(' ', '_');
        
        // Check if any enabled key matches (case-insensitive)
        return debugStates.entrySet().stream()
            .anyMatch(entry -> 
                entry.getKey().equalsIgnoreCase(normalizedComponent) && 
                entry.getValue());
    }
    
    /**
     * Returns a set of all components that have debugging enabled.
     * 
     * @return Set of enabled component names
     */
    public Set<String> getActiveComponents() {
        if (allEnabled) {
            // When everything is enabled, this lists every configured key, even those set to
            // false. Components absent from debug.yml are enabled but not listed.
            return new HashSet<>(debugStates.keySet());
        }
        return debugStates.entrySet().stream()
            .filter(Map.Entry::getValue)
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());
    }
    
    /**
     * Returns the number of log entries currently stored.
     * 
     * @return Number of log entries
     */
    public int getLogEntryCount() {
        return logEntries.size();
    }
    
    /**
     * Clears all log entries.
     */
    public void clearLogs() {
        logEntries.clear();
    }
    
    /**
     * Exports all log entries to a string.
     * 
     * @return All log entries as a single string
     */
    public String exportLogs() {
        // Entries are joined oldest first, one per line.
        return String.join("\n", logEntries.stream()
            .map(LogEntry::toString)
            .collect(Collectors.toList()));
    }
    
    /**
     * Uploads the current log entries through {@link LogExporter}.
     * 
     * @return A CompletableFuture with the upload result
     */
    public CompletableFuture<String> exportToMcLogs() {
        return LogExporter.uploadLogs(exportLogs());
    }
    
    /**
     * Reloads the debug configuration from disk.
     */
    public void reload() {
        // Clearing first drops components removed from debug.yml, because loadConfig only adds
        // entries.
        debugStates.clear();
        loadConfig();
    }
    
    private void addLogEntry(String component, String message) {
        logEntries.add(new LogEntry(component, message));
        // size() walks the whole deque, so each add costs time linear in the entry count. A cap of
        // 0 or less empties the deque after every add.
        while (logEntries.size() > maxLogEntries) {
            logEntries.removeFirst();
        }
    }
    
    /**
     * Represents a single log entry with timestamp and component.
     */
    private static class LogEntry {
        private final long timestamp;
        private final String component;
        private final String message;
        
        public LogEntry(String component, String message) {
            // Taken when the entry is built, a moment after the time already written inside the
            // message.
            this.timestamp = System.currentTimeMillis();
            this.component = component;
            this.message = message;
        }
        
        @Override
        public String toString() {
            return String.format("[%s] [%s] %s", 
                TIME_FORMAT.format(Instant.ofEpochMilli(timestamp)), 
                component, 
                message);
        }
    }
}
