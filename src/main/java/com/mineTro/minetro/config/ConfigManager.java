package com.mineTro.minetro.config;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.debug.DebugManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages all configuration files for the plugin.
 */
public class ConfigManager {
    // Configuration file constants
    public static final String MAIN_CONFIG = "config";
    public static final String ACCOUNT_LINKING = "account-linking";
    public static final String ADVANCEMENTS = "advancements";
    public static final String DEATH_MESSAGES = "deathmessages";
    public static final String DEBUG = "debug";
    
    private final MineTro plugin;
    private final DebugManager debug;
    private final Map<String, ConfigFile> configs;
    private final ConfigWatcher configWatcher;
    private boolean watchForChanges = true;
    
    private static final String[] CONFIG_FILES = {
        "config.yml",
        "account-linking.yml",
        "advancements.yml",
        "deathmessages.yml",
        "debug.yml"
    };
    
    public ConfigManager(MineTro plugin) {
        this.plugin = plugin;
        this.debug = plugin.getDebugManager();
        this.configs = new HashMap<>();
        
        // Initialize configs first
        this.configs.put(MAIN_CONFIG, new ConfigFile(plugin, "config.yml"));
        this.configs.put(ACCOUNT_LINKING, new ConfigFile(plugin, "account-linking.yml"));
        this.configs.put(ADVANCEMENTS, new ConfigFile(plugin, "advancements.yml"));
        this.configs.put(DEATH_MESSAGES, new ConfigFile(plugin, "deathmessages.yml"));
        this.configs.put(DEBUG, new ConfigFile(plugin, "debug.yml"));
        
        // Initialize config watcher but don't start it yet
        this.configWatcher = new ConfigWatcher(plugin);
        
        // Load all configuration files
        loadConfigs(false);
        
        debug.info("CONFIG", "Configuration manager initialized (watcher not started yet)");
    }
    
    /**
     * Starts the config file watcher.
     * Should be called after the plugin is fully initialized.
     */
    public void startWatching() {
        if (watchForChanges && !configWatcher.isRunning()) {
            // Watch all config files
            configs.values().forEach(file -> 
                configWatcher.watchFile(file.getFile(), this::handleConfigChange)
            );
            configWatcher.start();
            debug.info("CONFIG", "Started watching config files for changes");
        }
    }
    
    /**
     * Loads or reloads all configuration files.
     */
    private void loadConfigs(boolean watchFiles) {
        // Create plugin directory if it doesn't exist
        if (!plugin.getDataFolder().exists()) {
            if (!plugin.getDataFolder().mkdirs()) {
                debug.warning("CONFIG", "Failed to create plugin directory");
            }
        }
        
        // Load each config file
        for (String configFile : CONFIG_FILES) {
            // Save default config if it doesn't exist
            saveDefaultConfig(configFile);
            
            // Create ConfigFile instance
            String configName = configFile.replace(".yml", "");
            ConfigFile configFileObj = new ConfigFile(plugin, configFile);
            configs.put(configName, configFileObj);
            
            // Watch config file for changes if enabled
            if (watchForChanges && watchFiles) {
                configWatcher.watchFile(configFileObj.getFile(), this::handleConfigChange);
            }
        }
    }
    
    /**
     * Saves a default configuration file if it doesn't exist.
     * 
     * @param fileName Name of the config file to save
     */
    private void saveDefaultConfig(String fileName) {
        File configFile = new File(plugin.getDataFolder(), fileName);
        
        if (!configFile.exists()) {
            try {
                // Copy the bundled resource if there is one
                try (InputStream in = plugin.getResource(fileName)) {
                    if (in != null) {
                        configFile.getParentFile().mkdirs();
                        Files.copy(in, configFile.toPath());
                        debug.info("CONFIG", "Created default config file: %s", fileName);
                        return; // Successfully created from resource
                    }
                }
            } catch (IOException e) {
                debug.warning("CONFIG", "Could not save default config %s: %s", 
                    fileName, e.getMessage());
            }
            
            // No resource or copying failed: create an empty file
            try {
                configFile.createNewFile();
                debug.warning("CONFIG", "Created empty config file (no resource found): %s", fileName);
            } catch (IOException ex) {
                debug.severe("CONFIG", "Failed to create empty config file %s: %s", 
                    fileName, ex.getMessage());
            }
        }
    }
    
    /**
     * Gets a config by name.
     * 
     * @param name Name of the config (without .yml extension)
     * @return The FileConfiguration, or null if not found
     */
    public FileConfiguration getConfig(String name) {
        ConfigFile configFile = configs.get(name.toLowerCase());
        if (configFile != null) {
            return configFile.getConfig();
        }
        debug.warning("CONFIG", "Config not found: %s", name);
        return null;
    }
    
    /**
     * Handles when a config file is changed on disk.
     * 
     * @param changedFile The file that was changed
     */
    private void handleConfigChange(File changedFile) {
        String fileName = changedFile.getName();
        String configName = fileName.replace(".yml", "");
        
        ConfigFile configFile = configs.get(configName);
        if (configFile != null) {
            debug.info("CONFIG", "Reloading changed config: %s", fileName);
            configFile.reload();
            
            // Notify the plugin of the config change
            plugin.onConfigFileChanged(configName);
        }
    }
    
    /**
     * Sets whether to watch for config file changes.
     * 
     * @param watch true to watch for changes, false to stop watching
     */
    public void setWatchForChanges(boolean watch) {
        if (watchForChanges == watch) {
            return;
        }
        
        watchForChanges = watch;
        
        if (watch) {
            configWatcher.start();
            // Re-add all config files to the watcher
            configs.values().forEach(file -> 
                configWatcher.watchFile(file.getFile(), this::handleConfigChange)
            );
        } else {
            configWatcher.stop();
        }
    }
    
    /**
     * Checks if the config watcher is currently watching for changes.
     * 
     * @return true if watching for changes, false otherwise
     */
    public boolean isWatchingForChanges() {
        return watchForChanges;
    }
    
    /**
     * Reloads all configs.
     */
    public void reloadConfigs() {
        // Temporarily disable watching during reload
        boolean wasWatching = isWatchingForChanges();
        if (wasWatching) {
            setWatchForChanges(false);
        }
        
        try {
            for (ConfigFile config : configs.values()) {
                config.reload();
            }
            debug.info("CONFIG", "Reloaded all configuration files");
        } finally {
            // Re-enable watching if it was enabled before
            if (wasWatching) {
                setWatchForChanges(true);
            }
        }
    }
    
    /**
     * Reloads a specific config.
     * 
     * @param name Name of the config to reload (without .yml)
     */
    public void reloadConfig(String name) {
        ConfigFile config = configs.get(name.toLowerCase());
        if (config != null) {
            config.reload();
            debug.info("CONFIG", "Reloaded config: %s.yml", name);
        } else {
            debug.warning("CONFIG", "Cannot reload unknown config: %s", name);
        }
    }
    
    /**
     * Saves a config file.
     * 
     * @param name Name of the config to save (without .yml)
     */
    public void saveConfig(String name) {
        ConfigFile config = configs.get(name.toLowerCase());
        if (config != null) {
            try {
                config.save();
                debug.fine("CONFIG", "Saved config: %s.yml", name);
            } catch (Exception e) {
                debug.severe("CONFIG", "Failed to save config %s: %s", name, e.getMessage());
            }
        } else {
            debug.warning("CONFIG", "Cannot save unknown config: %s", name);
        }
    }
    
    /**
     * Gets the main config.
     * 
     * @return The main config.yml FileConfiguration
     */
    public FileConfiguration getMainConfig() {
        return getConfig(MAIN_CONFIG);
    }
    
    /**
     * Gets the account linking config.
     * 
     * @return The account-linking.yml FileConfiguration
     */
    public FileConfiguration getAccountLinkingConfig() {
        return getConfig(ACCOUNT_LINKING);
    }
    
    /**
     * Gets the advancements config.
     * 
     * @return The advancements.yml FileConfiguration
     */
    public FileConfiguration getAdvancementsConfig() {
        return getConfig(ADVANCEMENTS);
    }
    
    /**
     * Gets the death messages config.
     * 
     * @return The deathmessages.yml FileConfiguration
     */
    public FileConfiguration getDeathMessagesConfig() {
        return getConfig(DEATH_MESSAGES);
    }
    
    /**
     * Gets the debug config.
     * 
     * @return The debug.yml FileConfiguration
     */
    public FileConfiguration getDebugConfig() {
        return getConfig(DEBUG);
    }
    
    /**
     * Gets the underlying config file object.
     * 
     * @param name Name of the config (without .yml)
     * @return The File object, or null if not found
     */
    public File getConfigFile(String name) {
        ConfigFile config = configs.get(name);
        return config != null ? config.getFile() : null;
    }
    
    /**
     * Inner class to manage individual config files.
     */
    public class ConfigFile {
        private final MineTro plugin;
        private final String fileName;
        private FileConfiguration config;
        private File configFile;
        
        /**
         * Gets the underlying File object.
         * 
         * @return The File object
         */
        public File getFile() {
            return configFile;
        }
        
        public ConfigFile(MineTro plugin, String fileName) {
            this.plugin = plugin;
            this.fileName = fileName;
            reload();
        }
        
        /**
         * Reloads the config file from disk.
         */
        public void reload() {
            // Resolve the file in the plugin's data folder
            this.configFile = new File(plugin.getDataFolder(), fileName);
            
            // Start with an empty configuration
            this.config = new YamlConfiguration();
            
            // Try to load defaults from JAR resource
            try (InputStream in = plugin.getResource(fileName)) {
                if (in != null) {
                    this.config.setDefaults(
                        YamlConfiguration.loadConfiguration(
                            new InputStreamReader(in, StandardCharsets.UTF_8)
                        )
                    );
                    this.config.options().copyDefaults(true);
                    debug.info("CONFIG", "Loaded defaults from resource: %s", fileName);
                } else {
                    debug.warning("CONFIG", "No resource found for config: %s", fileName);
                }
            } catch (IOException e) {
                debug.severe("CONFIG", "Error loading resource %s: %s", fileName, e.getMessage());
            }
            
            // If the config file exists, load it
            if (configFile.exists()) {
                try {
                    this.config.load(configFile);
                } catch (Exception e) {
                    debug.severe("CONFIG", "Error loading config file %s: %s", fileName, e.getMessage());
                }
            } else {
                // If config doesn't exist, create it with our defaults
                configFile.getParentFile().mkdirs();
                try {
                    this.config.save(configFile);
                    debug.info("CONFIG", "Created new config file: %s", fileName);
                } catch (IOException e) {
                    debug.severe("CONFIG", "Could not save config to %s: %s", configFile, e.getMessage());
                }
            }
        }
        
        /**
         * Saves the config to disk.
         */
        public void save() {
            try {
                config.save(configFile);
            } catch (IOException e) {
                debug.severe("CONFIG", "Could not save config to %s: %s", configFile, e.getMessage());
                throw new UncheckedIOException(e);
            }
        }
        
        /**
         * Gets the underlying FileConfiguration.
         * @return The FileConfiguration
         */
        public FileConfiguration getConfig() {
            if (config == null) {
                reload();
            }
            return config;
        }
        
        /**
         * Sets default values for the config.
         */
        private void setDefaults() {
            // Set default header for the config file
            config.options().header(buildHeader());
            
            // Set default values based on config type
            switch (fileName) {
                case "config.yml":
                    setConfigDefaults();
                    break;
                case "account-linking.yml":
                    setAccountLinkingDefaults();
                    break;
                case "advancements.yml":
                    setAdvancementsDefaults();
                    break;
                case "deathmessages.yml":
                    setDeathMessagesDefaults();
                    break;
                case "debug.yml":
                    setDebugDefaults();
                    break;
                default:
                    debug.warning("CONFIG", "No defaults defined for config file: %s", fileName);
                    break;
            }
            
            // Copy defaults into the config
            config.options().copyDefaults(true);
        }
        
        private String buildHeader() {
            return String.format("""
                %s Configuration
                Version: %s
                Auto-generated by MineTro. Please do not edit this directly.""",
                fileName.replace(".yml", ""),
                plugin.getDescription().getVersion()
            );
        }
        
        private void setConfigDefaults() {
            config.addDefault("database.host", "localhost");
            config.addDefault("database.port", 3306);
            config.addDefault("database.name", "minecraft");
            config.addDefault("database.user", "root");
            config.addDefault("database.password", "");
            config.addDefault("settings.debug", false);
            config.addDefault("settings.update-check", true);
            
            // Status embed configuration
            config.addDefault("status-embed.enabled", true);
            config.addDefault("status-embed.update-interval", 60);
            
            // Discord configuration
            config.addDefault("discord.token", "YOUR_BOT_TOKEN_HERE");
            config.addDefault("discord.guild-id", "YOUR_GUILD_ID");
            config.addDefault("discord.channel-ids", 
                Arrays.asList("channel1", "channel2"));
        }
        
        private void setDebugDefaults() {
            config.addDefault("enabled", false);
            config.addDefault("level", "INFO");
            config.addDefault("log-to-console", true);
            config.addDefault("log-to-file", true);
            config.addDefault("log-file", "debug.log");
            config.addDefault("log-format", "[%datetime%] [%level%] %message%");
            
            // Categories
            config.addDefault("categories.core", true);
            config.addDefault("categories.discord", true);
            config.addDefault("categories.database", true);
            config.addDefault("categories.linking", true);
            config.addDefault("categories.advancements", true);
            config.addDefault("categories.death-messages", true);
        }
        
        private void setAccountLinkingDefaults() {
            config.addDefault("enabled", true);
            config.addDefault("code-length", 6);
            config.addDefault("messages.limit-reached", "&cYou have reached the maximum number of linked accounts.");
        }
        
        private void setAdvancementsDefaults() {
            config.addDefault("enabled", true);
            config.addDefault("broadcast-to-discord", true);
            config.addDefault("format.player-advancement", "**%player%** has made the advancement **%advancement%**");
        }
        
        private void setDeathMessagesDefaults() {
            config.addDefault("enabled", true);
            config.addDefault("broadcast-to-discord", true);
            
            // Default custom death messages
            config.addDefault("custom-messages", new HashMap<String, String>() {{
                put("player.attack.player", "%victim% was slain by %killer%");
                put("entity.player.kill", "%player% was killed by magic");
            }});
        }
    }
}
