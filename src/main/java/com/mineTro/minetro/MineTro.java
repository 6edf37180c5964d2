/*
 * Bridges a Minecraft server and Discord through a JDA bot, and owns the lifecycle of the plugin's
 * feature managers. onEnable loads configuration into fields, connects the bot, builds the
 * account, freeze, ban and auth managers, registers Bukkit and JDA listeners, and starts a
 * scheduler that drains consoleMessageQueue into the console channel; onDisable tears these down
 * again. Minecraft events such as chat, joins, commands and broadcasts are filtered and posted to
 * Discord, while the inner DiscordListener relays channel messages back into the game and runs
 * console-channel text as server commands. The filter and channel fields are rewritten by
 * reloadMineTroConfig and onConfigFileChanged and read by the handlers.
 */
package com.mineTro.minetro;

import com.mineTro.minetro.commands.DebugCommand;
import com.mineTro.minetro.commands.FreezeCommand;
import com.mineTro.minetro.config.ConfigManager;
import com.mineTro.minetro.database.DatabaseManager;
import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.discord.commands.DiscordCommandManager;
import com.mineTro.minetro.discord.commands.LinkClearCommand;
import com.mineTro.minetro.discord.commands.LinkRemoveCommand;
import com.mineTro.minetro.discord.commands.LinkStatusCommand;
import com.mineTro.minetro.discord.listeners.ButtonListener;
import com.mineTro.minetro.features.AdvancementManager;
import com.mineTro.minetro.features.DeathMessageManager;
import com.mineTro.minetro.features.DiscordStatusManager;
import com.mineTro.minetro.features.FreezeManager;
import com.mineTro.minetro.features.PlayerBanListener;
import com.mineTro.minetro.features.account.AccountLinkLogger;
import com.mineTro.minetro.features.account.AccountLinkingManager;
import com.mineTro.minetro.features.account.AuthLogger;
import com.mineTro.minetro.features.account.AuthManager;
import com.mineTro.minetro.features.account.PlayerAuthListener;
import com.mineTro.minetro.features.account.UsernameCache;
import com.mineTro.minetro.features.ban.BanManager;
import com.mineTro.minetro.libs.jda.api.EmbedBuilder;
import com.mineTro.minetro.libs.jda.api.JDA;
import com.mineTro.minetro.libs.jda.api.JDABuilder;
import com.mineTro.minetro.libs.jda.api.entities.channel.ChannelType;
import com.mineTro.minetro.libs.jda.api.entities.channel.concrete.TextChannel;
import com.mineTro.minetro.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import com.mineTro.minetro.libs.jda.api.events.message.MessageReceivedEvent;
import com.mineTro.minetro.libs.jda.api.events.message.MessageUpdateEvent;
import com.mineTro.minetro.libs.jda.api.hooks.ListenerAdapter;
import com.mineTro.minetro.libs.jda.api.requests.GatewayIntent;
import com.mineTro.minetro.libs.jda.api.requests.RestConfig;
import com.mineTro.minetro.libs.jda.api.utils.MemberCachePolicy;
import com.mineTro.minetro.libs.jda.api.utils.SessionControllerAdapter;
import com.mineTro.minetro.libs.jda.api.utils.cache.CacheFlag;
import com.mineTro.minetro.listeners.CommandLogListener;
import com.mineTro.minetro.listeners.PlayerJoinListener;
import com.mineTro.minetro.util.DebugLogger;
import com.mineTro.minetro.utils.DiscordUtil;
import com.mineTro.minetro.utils.EmbedHelper;
import com.mineTro.minetro.utils.WebhookUtil;

import java.awt.Color;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.BroadcastMessageEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public class MineTro extends JavaPlugin implements Listener {
    /**
     * Last time each config name was processed by onConfigFileChanged, in epoch milliseconds; a
     * concurrent map so callers on any thread can read and update it.
     */
    private final Map<String, Long> lastConfigProcessTime = new ConcurrentHashMap<>();
    /**
     * Window within which a second change event for the same config name is ignored.
     */
    private static final long CONFIG_DEBOUNCE_MS = 1000;
    /**
     * Null until onEnable connects the bot; each Bukkit event handler in this class checks it
     * first and does nothing while it is null.
     */
    private JDA jda;
    /**
     * Relay channel IDs: chat, join and quit lines go only to the first entry, broadcasts go to
     * every entry, and DiscordListener accepts messages from any of them.
     */
    private List<String> channelIds;
    /**
     * Channel that receives the drained console queue and whose messages DiscordListener runs as
     * console commands.
     */
    private String consoleChannelId;
    /**
     * Checked by DiscordListener before it dispatches console-channel text.
     */
    private boolean allowConsoleCommands;
    
    public JDA getJDA() {
        return jda;
    }
    
    public List<String> getChannelIds() {
        return channelIds;
    }

    /**
     * Lines waiting to be posted to the console channel; handlers on the server thread, the
     * asynchronous chat thread and JDA threads add to it, and only the scheduled drain task polls
     * it.
     */
    private final ConcurrentLinkedQueue<String> consoleMessageQueue = new ConcurrentLinkedQueue<>();

    /**
     * A single daemon thread, so a pending task never keeps the JVM alive at shutdown; priority 2
     * sits below Thread.NORM_PRIORITY (5).
     */
    private final ScheduledExecutorService consoleMessageScheduler = 
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MineTro-ConsoleMessageScheduler");
            t.setDaemon(true);
            t.setPriority(2);
            return t;
        });
    
    /**
     * Upper bound on queued lines drained in one scheduler run; the rest wait for the next run.
     */
    private static final int MAX_BATCH_SIZE = 10;
    /**
     * Pause between consecutive Discord sends within one run when lines remain.
     */
    private static final long MESSAGE_DELAY_MS = 100;
    
    private DiscordStatusManager statusManager;
    private DeathMessageManager deathMessageManager;
    private AdvancementManager advancementManager;
    private AccountLinkingManager accountLinkingManager;
    private DatabaseManager databaseManager;
    private UsernameCache usernameCache;
    
    private boolean filteringEnabled;
    private List<String> bannedWords;
    /**
     * Compiled case-insensitively from filtering.banned-patterns; expressions that fail to compile
     * are logged and left out, so the list can be shorter than the config list.
     */
    private List<Pattern> bannedPatterns; 
    /**
     * Only "block" and "replace" have an effect; onPlayerChat compares it case-sensitively while
     * filterMessage ignores case, and any other value merely records that a rule matched.
     */
    private String filterAction;
    private String filterReplaceText;
    
    private boolean blockUrlsEnabled;
    private String urlBlockAction;
    private String urlReplaceText;
    
    /**
     * When true, onPlayerChat logs each step of relaying a chat message.
     */
    private boolean chatEventDebuggingEnabled;
    
    /**
     * Startup and shutdown notices go here; when it is empty they fall back to the first relay
     * channel.
     */
    private String notificationChannelId;
    private boolean startupNotificationEnabled;
    private String startupMessage;
    private boolean shutdownNotificationEnabled;
    private String shutdownMessage;
    
    /**
     * Null unless the console channel resolved at startup; handlers compare its channel ID with
     * consoleChannelId to decide whether to also queue an event line.
     */
    private DiscordLogAppender discordLogAppender;
    
    private boolean commandLoggingEnabled;
    /**
     * Falls back to consoleChannelId when the config value is missing or empty.
     */
    private String commandLogChannelId;
    /**
     * RGB value parsed from a hex string; "#FF0000" becomes 0xFF0000, which is 16711680.
     */
    private int commandLogEmbedColor;

    private static final Pattern COMPREHENSIVE_URL_PATTERN = Pattern.compile(
            "(https?://[\\w\\d.-]+\\.[\\w\\d.-]+(?:/[\\w\\d-./?%&=]*)?|" +
                    "www\\.[\\w\\d.-]+\\.[\\w\\d.-]+(?:/[\\w\\d-./?%&=]*)?)");

    private AuthManager authManager;
    private FreezeManager freezeManager;
    private AuthLogger authLogger;
    private BanManager banManager;
    private AccountLinkLogger accountLinkLogger;
    private DiscordCommandManager commandManager;
    private ConfigManager configManager;
    private DebugLogger debugLogger;
    private DebugCommand debugCommand;
    
    /**
     * Public so the inner DiscordListener and other classes can log through it; created first in
     * onEnable because every later step logs.
     */
    public DebugManager debug;
    /**
     * Handles /minetro, and first rejects any sender that is not a player, the console, a command
     * block or the remote console: for such a sender it logs at severe level, schedules
     * Bukkit.shutdown on the next tick and still returns true. Subcommand "debug" goes to
     * DebugCommand, "reload" needs minetro.reload, and anything else prints the help text.
     * Returning false for other command names lets Bukkit print their usage.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player) && !(sender instanceof ConsoleCommandSender)
                && !(sender instanceof BlockCommandSender) && !(sender instanceof RemoteConsoleCommandSender)) {
            String errorMsg = "FATAL: Plugin attempted to use command: " + command.getName() + 
                             " - Sender: " + sender.getName() + 
                             " - Args: " + String.join(" ", args);
            debug.severe("SECURITY", errorMsg);
            
            debug.severe("SECURITY", "Shutting down server as a security measure!");
            Bukkit.getScheduler().runTask(this, () -> {
                Bukkit.shutdown();
            });
            
            return true;
        }
        
        // Compared ignoring case; other commands, such as freeze, have their own executors set in
        // onEnable.
        if (command.getName().equalsIgnoreCase("minetro")) {
            if (args.length > 0 && args[0].equalsIgnoreCase("debug")) {
                // For "/minetro debug level FINE" the args ["debug","level","FINE"] become
                // ["level","FINE"]; plain "/minetro debug" passes an empty array.
                return debugCommand.onCommand(sender, command, label, Arrays.copyOfRange(args, 1, args.length));
            }
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("minetro.reload")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                
                sender.sendMessage(ChatColor.YELLOW + "Reloading MineTro configuration...");
                reloadMineTroConfig();
                
                // After reloading, the level comes from config.yml's debug.level with WARNING as
                // default, whereas onEnable reads debug.yml with INFO as default.
                debug.setLevelFromString(configManager.getMainConfig().getString("debug.level", "WARNING"));
                
                sender.sendMessage(ChatColor.GREEN + "MineTro configuration reloaded successfully!");
                return true;
            }
            
            sender.sendMessage(ChatColor.GOLD + "===== MineTro Commands =====\n" +
                              ChatColor.YELLOW + "/minetro reload" + ChatColor.WHITE + " - Reload the plugin configuration");
            return true;
        }
        
        return false;
    }
    
    /**
     * Registers slash-command and autocomplete handlers with DiscordCommandManager and then pushes
     * the commands to Discord through jda, so jda must already be ready. Any exception is logged
     * and swallowed, so enabling carries on without slash commands.
     */
    private void initializeDiscordCommands() {
        try {
            commandManager = new DiscordCommandManager(debug);
            
            // Each handler builds a fresh command object on every invocation, reading
            // accountLinkingManager, usernameCache and databaseManager as they are at that moment;
            // the cmd argument is ignored.
            BiConsumer<SlashCommandInteractionEvent, 
            String> statusHandler = (event, cmd) -> new LinkStatusCommand(accountLinkingManager, usernameCache, databaseManager, debug).handle(event);

            BiConsumer<SlashCommandInteractionEvent, 
            String> removeHandler = (event, cmd) -> new LinkRemoveCommand(accountLinkingManager, usernameCache, databaseManager, debug).handle(event);

            BiConsumer<SlashCommandInteractionEvent, 
            String> clearHandler = (event, cmd) -> new LinkClearCommand(accountLinkingManager, usernameCache).handle(event);
            
            commandManager.registerCommandHandler("link:status", statusHandler);
            commandManager.registerCommandHandler("link:remove", removeHandler);
            commandManager.registerCommandHandler("link:clear", clearHandler);
            
            // The same three handlers are also registered under the space-separated form of each
            // name, so either spelling finds them.
            commandManager.registerCommandHandler("link status", statusHandler);
            commandManager.registerCommandHandler("link remove", removeHandler);
            commandManager.registerCommandHandler("link clear", clearHandler);
            
            // Autocomplete for link remove is keyed under four spellings, including two with a
            // repeated "remove" segment; no other subcommand gets autocomplete.
            String[] removeCommandNames = {"link:remove", "link remove", "link remove:remove", "link:remove:remove"};
            for (String cmdName : removeCommandNames) {
                commandManager.registerAutoCompleteHandler(cmdName, (event, cmd) -> 
                    new LinkRemoveCommand(accountLinkingManager, usernameCache, databaseManager, debug).handleAutoComplete(event));
            }
            
            commandManager.registerCommands(jda);
            debug.info("DISCORD", "Successfully registered Discord slash commands");
        } catch (Exception e) {
            debug.severe("DISCORD", "Failed to register Discord commands: %s", e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Brings the status embed into line with config: creates and enables a DiscordStatusManager
     * when the feature is on, a channel ID is set and the bot is CONNECTED, re-enables an existing
     * but disabled one, and otherwise disables and drops any instance. Reads Bukkit's getConfig(),
     * not ConfigManager's main config. When the feature is on but conditions fail, each unmet
     * condition is logged separately, so both warnings can appear.
     */
    private void initializeStatusManager() {
        boolean statusEmbedEnabled = getConfig().getBoolean("status-embed.enabled", false);
        String statusChannelId = getConfig().getString("status-embed.channel-id");

        if (statusEmbedEnabled && statusChannelId != null && !statusChannelId.isEmpty() && jda != null && jda.getStatus() == JDA.Status.CONNECTED) {
            if (statusManager == null) {
                debug.config("STATUS", "Initializing and enabling DiscordStatusManager...");
                String statusMessageId = getConfig().getString("status-embed.message-id");
                String serverName = getConfig().getString("status-embed.server-name", "Minecraft Server");
                boolean detailedInfo = getConfig().getBoolean("status-embed.detailed-info", true);
                String onlineEmoji = getConfig().getString("status-embed.online-emoji", "🟢");
                String offlineEmoji = getConfig().getString("status-embed.offline-emoji", "🔴");
                // Passed unchanged to DiscordStatusManager; 60 when the key is absent.
                int updateInterval = getConfig().getInt("status-embed.update-interval", 60);

                statusManager = new DiscordStatusManager(
                    this,
                    jda,
                    statusChannelId,
                    statusMessageId,
                    serverName,
                    detailedInfo,
                    onlineEmoji,
                    offlineEmoji,
                    updateInterval,
                    debug 
                );
                statusManager.enable(); 
            } else if (!statusManager.isEnabled()) {
                debug.info("STATUS", "DiscordStatusManager exists but is not enabled. Enabling now.");
                statusManager.enable();
            } else {
                debug.info("STATUS", "DiscordStatusManager already initialized and enabled.");
            }
        } else {
            if (statusManager != null) {
                debug.info("STATUS", "Conditions for DiscordStatusManager not met (or feature disabled). Disabling and clearing existing instance.");
                statusManager.disable(); 
                statusManager = null;
            }
            if (!statusEmbedEnabled) {
                debug.info("STATUS", "Status Embed feature is disabled in config. DiscordStatusManager will not run.");
            } else {
                if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) {
                    debug.warning("STATUS", "Status Embed is enabled in config, but JDA not connected. DiscordStatusManager will not run.");
                }
                if (statusChannelId == null || statusChannelId.isEmpty()) {
                    debug.warning("STATUS", "Status Embed is enabled in config, but Channel ID is missing. DiscordStatusManager will not run.");
                }
            }
        }
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    /**
     * Rereads every config file through ConfigManager, copies config.yml values into the fields
     * the handlers use, then reconciles the status manager. Needs debug set and bannedPatterns
     * already created by onEnable, because the list is cleared and refilled rather than replaced.
     * Called from /minetro reload and once the bot has connected in onEnable.
     */
    public void reloadMineTroConfig() {
        debug.fine("CORE", "Reloading configuration from disk...");
        
        // Creates the manager if this runs before onEnable assigned it.
        if (configManager == null) {
            configManager = new ConfigManager(this);
        }
        
        configManager.reloadConfigs();
        
        FileConfiguration mainConfig = configManager.getMainConfig();
        
        channelIds = mainConfig.getStringList("channel-ids");
        consoleChannelId = mainConfig.getString("console-channel-id");
        allowConsoleCommands = mainConfig.getBoolean("allow-console-commands", true);
        
        filteringEnabled = mainConfig.getBoolean("filtering.enabled", true);
        bannedWords = mainConfig.getStringList("filtering.banned-words");
        filterAction = mainConfig.getString("filtering.action", "block");
        filterReplaceText = mainConfig.getString("filtering.replace-with", "***");
        blockUrlsEnabled = mainConfig.getBoolean("filtering.block-urls.enabled", true);
        urlBlockAction = mainConfig.getString("filtering.block-urls.action", "replace");
        urlReplaceText = mainConfig.getString("filtering.block-urls.replace-with", "[URL removed]");
        
        List<String> patternStrs = mainConfig.getStringList("filtering.banned-patterns");
        // Patterns keep their config order, which decides which one acts first in the chat and
        // Discord filters.
        bannedPatterns.clear();
        for (String patternStr : patternStrs) {
            try {
                bannedPatterns.add(Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE));
            } catch (Exception e) {
                debug.warning("CONFIG", "Invalid regex pattern in config: %s", patternStr);
            }
        }
        
        chatEventDebuggingEnabled = mainConfig.getBoolean("debug.chat-event-debugging", false);
        
        notificationChannelId = mainConfig.getString("server-notifications.channel-id", "");
        startupNotificationEnabled = mainConfig.getBoolean("server-notifications.startup.enabled", true);
        startupMessage = mainConfig.getString("server-notifications.startup.message", "🟢 **Server is now online!** Come join us!");
        shutdownNotificationEnabled = mainConfig.getBoolean("server-notifications.shutdown.enabled", true);
        shutdownMessage = mainConfig.getString("server-notifications.shutdown.message", "🔴 **Server is shutting down!** Thanks for playing!");
        
        commandLoggingEnabled = mainConfig.getBoolean("command-logging.enabled", false);
        // A missing key takes consoleChannelId as default and an empty value falls back to it
        // below, so both cases end at the console channel.
        commandLogChannelId = mainConfig.getString("command-logging.channel-id", consoleChannelId);
        // Strips '#' and parses base 16; a value that is not hex makes parseInt throw
        // NumberFormatException out of this method before the status-embed step.
        commandLogEmbedColor = Integer.parseInt(mainConfig.getString("command-logging.embed-color", "#3498db").replace("#", ""), 16);
        if (commandLogChannelId == null || commandLogChannelId.isEmpty()) {
            commandLogChannelId = consoleChannelId;
        }

        // This test needs only a non-null jda, not a CONNECTED status; a new manager is still
        // created through initializeStatusManager, which applies its own stricter test and reads
        // getConfig().
        boolean statusEmbedEnabledInConfig = mainConfig.getBoolean("status-embed.enabled", false);
        String newStatusChannelId = mainConfig.getString("status-embed.channel-id");

        if (statusEmbedEnabledInConfig && newStatusChannelId != null && !newStatusChannelId.isEmpty() && jda != null) {
            String statusMessageId = mainConfig.getString("status-embed.message-id");
            String serverName = mainConfig.getString("status-embed.server-name", "Minecraft Server");
            boolean detailedInfo = mainConfig.getBoolean("status-embed.detailed-info", true);
            String onlineEmoji = mainConfig.getString("status-embed.online-emoji", "🟢");
            String offlineEmoji = mainConfig.getString("status-embed.offline-emoji", "🔴");
            int updateInterval = mainConfig.getInt("status-embed.update-interval", 60);

            if (statusManager == null) {
                debug.info("CORE", "Status Embed is now enabled in config. Initializing and enabling DiscordStatusManager.");
                initializeStatusManager();
            } else {
                debug.info("STATUS", "Status Embed is enabled and was already running. Updating settings for DiscordStatusManager.");
                // A running manager is updated in place rather than recreated.
                statusManager.updateSettings(newStatusChannelId, statusMessageId, serverName, detailedInfo, onlineEmoji, offlineEmoji, updateInterval);
            }
        } else {
            if (statusManager != null) {
                debug.info("STATUS", "Status Embed is now disabled in config or JDA/channel ID is missing. Disabling DiscordStatusManager.");
                statusManager.disable();
                statusManager = null;
            }
            if (statusEmbedEnabledInConfig && (jda == null || newStatusChannelId == null || newStatusChannelId.isEmpty())) {
                debug.warning("STATUS", "Status Embed is configured to be enabled in config, but JDA is not ready or the channel ID is missing. DiscordStatusManager will not run.");
            }
        }
        
        debug.info("CORE", "Configuration reloaded successfully");
    }

    /**
     * Copies each bundled default config from the plugin jar into the data folder when that file
     * does not exist yet; existing files are left as they are, so edits survive restarts. A
     * missing resource or a failed copy is logged and the loop moves on to the next file.
     */
    private void saveDefaultConfigs() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        String[] configFiles = {
            "config.yml",
            "debug.yml",
            "account-linking.yml",
            "advancements.yml",
            "deathmessages.yml"
        };

        for (String fileName : configFiles) {
            File configFile = new File(getDataFolder(), fileName);
            if (!configFile.exists()) {
                try (InputStream in = getResource(fileName)) {
                    if (in == null) {
                        debug.warning("CONFIG", "Could not find default config file in JAR: %s", fileName);
                        continue;
                    }
                    // REPLACE_EXISTING covers a file that appears between the exists check and the
                    // copy.
                    Files.copy(in, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    debug.info("CONFIG", "Created default config: %s", fileName);
                } catch (IOException e) {
                    debug.severe("CONFIG", "Failed to save default config file: %s", fileName);
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public InputStream getResource(String filename) {
        return super.getResource(filename);
    }

    public DebugManager getDebugManager() {
        return debug;
    }

    /**
     * Startup runs in a fixed order: logging, config files, field values, then the bot connection
     * and everything built on it. The Discord part sits in one try block, so a failure there still
     * reaches status-manager setup, the console scheduler check, registration of this class's
     * handlers and config watching. A missing token or empty channel list returns early and skips
     * all of those.
     */
    @Override
    public void onEnable() {
        debug = new DebugManager(this);

        debug.info("CORE", "----------------------------------------------------------------------");
        debug.info("CORE", "     ██╗ █████╗ ███╗   ██╗██╗   ██╗███████╗███╗   ███╗ ██████╗██████╗ ");
        debug.info("CORE", "     ██║██╔══██╗████╗  ██║██║   ██║██╔════╝████╗ ████║██╔════╝██╔══██╗");
        debug.info("CORE", "     ██║███████║██╔██╗ ██║██║   ██║███████╗██╔████╔██║██║     ██║  ██║");
        debug.info("CORE", "██   ██║██╔══██║██║╚██╗██║██║   ██║╚════██║██║╚██╔╝██║██║     ██║  ██║");
        debug.info("CORE", "╚█████╔╝██║  ██║██║ ╚████║╚██████╔╝███████║██║ ╚═╝ ██║╚██████╗██████╔╝");
        debug.info("CORE", "╚════╝ ╚═╝  ╚═╝╚═╝  ╚═══╝ ╚═════╝ ╚══════╝╚═╝     ╚═╝ ╚═════╝╚═════╝  ");
        debug.info("CORE", "----------------------------------------------------------------------");
        debug.info("CORE", "Starting MineTro initialization sequence...");
        debug.info("CORE", "Java version: %s", System.getProperty("java.version"));
        debug.info("CORE", "Server version: %s", getServer().getVersion());
        debug.info("CORE", "Debug log level: %s", debug.getLevel().getName());

        configManager = new ConfigManager(this);
        
        WebhookUtil.initialize(debug);

        saveDefaultConfigs();

        // Loads Bukkit's own config.yml, which getConfig() in initializeStatusManager reads.
        reloadConfig();

        // The debug level is read straight from debug.yml here, defaulting to INFO, and only if
        // the file exists.
        File debugFile = new File(getDataFolder(), "debug.yml");
        if (debugFile.exists()) {
            YamlConfiguration debugConfig = YamlConfiguration.loadConfiguration(debugFile);
            String debugLevel = debugConfig.getString("debug.level", "INFO");
            debug.setLevelFromString(debugLevel);
        }

        debugLogger = new DebugLogger(this);
        debugCommand = new DebugCommand(this, debugLogger);

        // These reads match reloadMineTroConfig's except for the command-logging fields, which
        // first get values when reloadMineTroConfig runs after the bot connects.
        String token = configManager.getMainConfig().getString("discord-token");
        channelIds = configManager.getMainConfig().getStringList("channel-ids");
        consoleChannelId = configManager.getMainConfig().getString("console-channel-id");
        allowConsoleCommands = configManager.getMainConfig().getBoolean("allow-console-commands", true);

        filteringEnabled = configManager.getMainConfig().getBoolean("filtering.enabled", true);
        bannedWords = configManager.getMainConfig().getStringList("filtering.banned-words");
        filterAction = configManager.getMainConfig().getString("filtering.action", "block");
        filterReplaceText = configManager.getMainConfig().getString("filtering.replace-with", "***");
        blockUrlsEnabled = configManager.getMainConfig().getBoolean("filtering.block-urls.enabled", true);
        urlBlockAction = configManager.getMainConfig().getString("filtering.block-urls.action", "replace");
        urlReplaceText = configManager.getMainConfig().getString("filtering.block-urls.replace-with", "[URL removed]");
        List<String> patternStrs = configManager.getMainConfig().getStringList("filtering.banned-patterns");
        // The list object is created here; reloadMineTroConfig and onConfigFileChanged later clear
        // and refill this same instance.
        bannedPatterns = new ArrayList<>();
        for (String pattern : patternStrs) {
            try {
                bannedPatterns.add(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE));
            } catch (IllegalArgumentException e) {
                debug.warning("CONFIG", "Invalid regex pattern: %s, Error: %s", pattern, e.getMessage());
            }
        }

        chatEventDebuggingEnabled = configManager.getMainConfig().getBoolean("debug.chat-event-debugging", false);

        notificationChannelId = configManager.getMainConfig().getString("server-notifications.channel-id", "");
        startupNotificationEnabled = configManager.getMainConfig().getBoolean("server-notifications.startup.enabled", true);
        startupMessage = configManager.getMainConfig().getString("server-notifications.startup.message", "🟢 **Server is now online!** Come join us!");
        shutdownNotificationEnabled = configManager.getMainConfig().getBoolean("server-notifications.shutdown.enabled", true);
        shutdownMessage = configManager.getMainConfig().getString("server-notifications.shutdown.message", "🔴 **Server is shutting down!** Thanks for playing!");

        debug.info("CORE", "Running on Minecraft %s", Bukkit.getBukkitVersion());

        // Either failed check ends onEnable here: no bot, no registration of this class's event
        // handlers, no status manager and no config watcher. The placeholder token counts as
        // unset.
        if (token == null || token.isEmpty() || token.equals("YOUR_DISCORD_BOT_TOKEN")) {
            debug.warning("CORE", "Discord token not set! Chat relay will not work.");
            return;
        }

        if (channelIds == null || channelIds.isEmpty()) {
            debug.warning("CONFIG", "No Discord channel IDs set! Chat relay will not work.");
            return;
        }

        try {
            // MESSAGE_CONTENT lets getContentDisplay return the text of relayed messages; the
            // member and presence intents back the ALL member cache policy and the ONLINE_STATUS
            // cache flag, and auto-reconnect keeps the session alive across gateway drops.
            JDABuilder builder = JDABuilder.createDefault(token)
                .enableIntents(
                    GatewayIntent.GUILD_MESSAGES,
                    GatewayIntent.DIRECT_MESSAGES,
                    GatewayIntent.MESSAGE_CONTENT,
                    GatewayIntent.GUILD_MEMBERS,
                    GatewayIntent.GUILD_PRESENCES
                )
                .setMemberCachePolicy(MemberCachePolicy.ALL)
                .enableCache(CacheFlag.ONLINE_STATUS)
                .setAutoReconnect(true);

            // An empty value keeps JDA's default REST base; a set value is also handed to
            // WebhookUtil so webhook requests use the same base.
            String discordApiUrl = configManager.getMainConfig().getString("discord-api-url", "");
            if (!discordApiUrl.isEmpty()) {
                builder.setRestConfig(new RestConfig().setBaseUrl(discordApiUrl));
                WebhookUtil.setApiBaseUrl(discordApiUrl);
            }
            String discordGatewayUrl = configManager.getMainConfig().getString("discord-gateway-url", "");
            if (!discordGatewayUrl.isEmpty()) {
                // JDA takes the gateway address from its session controller, not from the REST API
                builder.setSessionController(new SessionControllerAdapter() {
                    @Override
                    public String getGateway() {
                        return discordGatewayUrl;
                    }
                });
            }

            debug.fine("DISCORD", "Attempting to connect to Discord...");
            this.jda = builder.build();
            // Blocks the server thread until the bot has logged in and loaded its guilds; an
            // interruption lands in the InterruptedException handler below.
            jda.awaitReady();

            debug.info("DISCORD", "Successfully connected to Discord as %s", getBotMentionInfo()[0]);
            // The listener is given the console channel ID as it is now; later config reloads do
            // not change the channel it takes commands from.
            DiscordListener discordListener = new DiscordListener(this, jda, consoleChannelId, consoleMessageQueue);

            jda.addEventListener(discordListener);
            debug.fine("DISCORD", "Discord connection established!");

            // Run again now that jda is set, so the status-embed branch can see a bot and the
            // command-logging fields get values.
            reloadMineTroConfig();

            debug.fine("DATABASE", "Initializing database manager...");
            this.databaseManager = new DatabaseManager(getDataFolder(), debug);
            debug.fine("DATABASE", "Database manager initialized successfully");

            // Managers are built in dependency order: the database before account linking, account
            // linking before bans and auth, and freezeManager before the listeners that receive
            // it.
            this.freezeManager = new FreezeManager(this, debug);
            getCommand("freeze").setExecutor(new FreezeCommand(freezeManager, debug));
            this.accountLinkingManager = new AccountLinkingManager(this, databaseManager, freezeManager, configManager);
            this.accountLinkLogger = new AccountLinkLogger(this);
            this.usernameCache = new UsernameCache(this);
            this.banManager = new BanManager(this, accountLinkingManager);
            this.authManager = new AuthManager(this, jda, accountLinkingManager);
            this.authLogger = new AuthLogger(this, jda);

            getServer().getPluginManager().registerEvents(new PlayerAuthListener(this, authManager, freezeManager), this);
            getServer().getPluginManager().registerEvents(freezeManager, this);
            getServer().getPluginManager().registerEvents(new PlayerJoinListener(this, accountLinkingManager), this);
            getServer().getPluginManager().registerEvents(new CommandLogListener(this), this);
            getServer().getPluginManager().registerEvents(new PlayerBanListener(this), this);
            jda.addEventListener(new ButtonListener(this, authManager, freezeManager, debug));

            debug.fine("COMMAND", "Registering Discord commands...");
            initializeDiscordCommands();
            debug.fine("COMMAND", "Discord commands registered successfully");

            // Rereads Bukkit's config.yml again before the startup notice.
            reloadConfig(); 
            
            // Sent asynchronously while the bot is connected.
            sendServerStartupNotification(); 

            TextChannel consoleChannelForAppender = null;
            if (consoleChannelId != null && !consoleChannelId.isEmpty()) {
                consoleChannelForAppender = DiscordUtil.getTextChannel(jda, consoleChannelId, debug);

                if (consoleChannelForAppender == null) {
                    debug.warning("CONFIG", "Console channel ID '%s' for LogAppender is invalid or bot doesn't have access. Full console log relay disabled.", consoleChannelId);
                } else {
                    debug.config("CONFIG", "Console channel for LogAppender found: %s", consoleChannelForAppender);

                    // Formats each log event as time, thread, level, logger name and message, with
                    // %highlight adding ANSI color sequences chosen by level.
                    PatternLayout layoutWithColor = PatternLayout.newBuilder()
                            .withPattern("%d{HH:mm:ss.SSS} [%t] %highlight{%-5level %logger{36} - %msg%n%throwable}{FATAL=red, ERROR=red, WARN=yellow, INFO=green, DEBUG=cyan, TRACE=blue}")
                            .withCharset(StandardCharsets.UTF_8)
                            .build();

                    discordLogAppender = DiscordLogAppender.createAppender(
                            "DiscordAppender", 
                            layoutWithColor,   
                            null,              
                            true,              
                            consoleChannelForAppender 
                    );

                    // A null return means creation failed; otherwise the appender is started
                    // before it is attached, so the root logger never writes to an unstarted
                    // appender.
                    if (discordLogAppender != null) {
                        discordLogAppender.start();
                        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
                        Logger rootLogger = ctx.getRootLogger();
                        rootLogger.addAppender(discordLogAppender);
                        debug.info("CORE", "DiscordLogAppender started and attached to root logger.");
                    } else {
                        debug.severe("CORE", "Failed to create DiscordLogAppender. Full console log relay disabled.");
                    }
                }
            } else {
                debug.info("CONFIG", "Console channel ID not configured. Full console log relay disabled.");
            }

            // The advancement and death-message managers exist only when the bot connected; the
            // death manager is registered here while the advancement manager registers itself.
            initializeAdvancementManager();
            initializeDeathMessageManager();
            getServer().getPluginManager().registerEvents(deathMessageManager, this);

        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets later code on the server thread see the
            // interruption after this method carries on.
            debug.severe("CORE", "JDA initialization was interrupted: " + e.getMessage(), e);
            Thread.currentThread().interrupt(); 
        } catch (Exception e) {
            debug.severe("CORE", "Failed to initialize MineTro fully due to an unexpected error during JDA/Appender setup: " + e.getMessage(), e);
        }

        // Runs whether or not the bot connected; without a connected bot it only logs why the
        // status embed stays off.
        initializeStatusManager();

        // The drain task is scheduled only with a connected bot and a resolvable console channel;
        // otherwise queued lines are never posted.
        if (consoleChannelId != null && !consoleChannelId.isEmpty() && jda != null && jda.getStatus() == JDA.Status.CONNECTED) {
            // Resolved once; the task keeps using this channel object even if console-channel-id
            // changes later.
            TextChannel consoleChannelForScheduler = DiscordUtil.getTextChannel(jda, consoleChannelId, debug);
            if (consoleChannelForScheduler != null) {
                // A fixed one-second delay between the end of one run and the start of the next,
                // so a run slowed by sleeps never overlaps the next. With 12 lines queued, one run
                // sends two messages of five lines, pausing 100 ms between them, reaches
                // MAX_BATCH_SIZE and leaves two lines for the next run.
                consoleMessageScheduler.scheduleWithFixedDelay(() -> {
                    // When the bot cannot talk in the channel, lines stay queued and the task
                    // tries again a second later.
                    if (consoleChannelForScheduler == null || !consoleChannelForScheduler.canTalk()) {
                        return;
                    }
                    if (!consoleMessageQueue.isEmpty()) {
                        try {
                            int processed = 0;
                            while (processed < MAX_BATCH_SIZE && !consoleMessageQueue.isEmpty()) {
                                StringBuilder batch = new StringBuilder();
                                int messageCount = 0;
                                String message;
                                // The 1800-character limit is checked before each append, so the
                                // last line added can take a batch past it.
                                while (messageCount < 5 && batch.length() < 1800 && (message = consoleMessageQueue.poll()) != null) {
                                    if (batch.length() > 0) {
                                        batch.append("\n");
                                    }
                                    batch.append(message);
                                    messageCount++;
                                    processed++;
                                }

                                if (batch.length() > 0) {
                                    // Wrapped in a code block so console text keeps its spacing
                                    // and any markdown in it is shown literally; a failed send is
                                    // logged and its lines are not requeued.
                                    consoleChannelForScheduler.sendMessage("```\n" + batch + "\n```").queue(
                                            null,
                                            error -> debug.warning("CONSOLE", "Failed to send console message batch to Discord: %s", error.getMessage())
                                    );

                                    if (!consoleMessageQueue.isEmpty()) {
                                        // Only the drain task runs on this thread, so the pause
                                        // delays nothing else in the plugin.
                                        Thread.sleep(MESSAGE_DELAY_MS); // Brief delay between batches if more messages exist
                                    }
                                }
                            }
                        } catch (Exception processingException) {
                            debug.warning("CONSOLE", "Error in console message processor: %s", processingException.getMessage());
                            if (processingException instanceof InterruptedException) {
                                Thread.currentThread().interrupt(); // Restore interrupt status if it was an InterruptedException
                            }
                        }
                    }
                }, 1, 1, TimeUnit.SECONDS);
                debug.config("CONSOLE", "Console message scheduler started for channel: %s", consoleChannelForScheduler.getName());
            } else {
                debug.warning("CONSOLE", "Console channel ID %s is invalid or bot doesn't have access. Console message queue disabled.", consoleChannelId);
            }
        } else {
            if (consoleChannelId != null && !consoleChannelId.isEmpty()) { 
                 debug.warning("CONSOLE", "Console message scheduler not started. JDA not connected or console channel ID is missing/invalid.");
            }
        }
        
        // Registers this class's @EventHandler methods; reached only when onEnable did not return
        // early.
        getServer().getPluginManager().registerEvents(this, this);

        if (configManager != null) {
        	try {
        		// Kept in its own try so a watcher failure still leaves the plugin enabled.
        		configManager.startWatching();
            	debug.info("CONFIG", "Started watching config files for changes");
        	}
        	catch (Exception e) {
        		debug.severe("CONFIG", "Failed to start config file watcher: " + e.getMessage(), e);
        	}
        }

        debug.info("CORE", "MineTro enabled successfully!");
    }

    /**
     * Closes the database, then the status manager, sends the shutdown notice while JDA is still
     * running, detaches the log appender, stops the console scheduler and finally closes the bot
     * connection. Each stage checks for null, so it also works after an onEnable that returned
     * early or failed partway.
     */
    @Override
    public void onDisable() {
        debug.fine("CORE", "Starting MineTro shutdown sequence...");
        debug.info("CORE", "Shutting down MineTro...");

        if (databaseManager != null) {
            debug.fine("DATABASE", "Closing database connections...");
            try {
                databaseManager.close();
                debug.fine("DATABASE", "Database connections closed successfully");
            } catch (Exception e) {
                debug.warning("DATABASE", "Error closing database manager: %s", e.getMessage());
            }
        }

        debug.fine("STATUS", "Shutting down status manager..."); 
        if (statusManager != null) {
            debug.info("STATUS", "Disabling DiscordStatusManager...");
            statusManager.disable(); 
            statusManager = null;    
        }

        try {
            PrintStream systemOut = System.out;
            // A System.out whose class name contains '$' is a nested or anonymous class, taken
            // here as a wrapper over the standard stream, and is replaced by a new stream on the
            // raw stdout descriptor.
            if (systemOut != null && systemOut.getClass().getName().contains("$")) {
                System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
            }
        } catch (Exception e) {
            debug.warning("CORE", "Could not restore System.out: %s", e.getMessage());
        }

        try {
            if (statusManager != null) {
                debug.fine("STATUS", "Updating status to offline...");
                statusManager.disable(); 
                debug.fine("STATUS", "Status manager disabled successfully");
            }

            if (jda != null && shutdownNotificationEnabled) {
                debug.fine("CORE", "Sending shutdown notification...");
                // The notice blocks until Discord answers, so it is posted before the connection
                // is closed below.
                sendServerShutdownNotification();
                debug.fine("CORE", "Shutdown notification sent");
            }

            if (discordLogAppender != null) {
                debug.info("CORE", "Stopping DiscordLogAppender...");
                LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
                Logger rootLogger = ctx.getRootLogger();
                // Removed from the root logger before stopping, so no log event is routed to a
                // stopped appender.
                rootLogger.removeAppender(discordLogAppender);
                discordLogAppender.stop();
                debug.info("CORE", "DiscordLogAppender stopped and removed.");
                discordLogAppender = null; 
            }

            if (consoleMessageScheduler != null && !consoleMessageScheduler.isShutdown()) {
                debug.info("CORE", "Shutting down console message scheduler...");
                // Waits up to five seconds for a running drain task, then interrupts it with
                // shutdownNow.
                consoleMessageScheduler.shutdown();
                try {
                    if (!consoleMessageScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                        consoleMessageScheduler.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    consoleMessageScheduler.shutdownNow();
                    Thread.currentThread().interrupt(); 
                }
            }

            if (jda != null) {
                debug.info("CORE", "Shutting down Discord connection...");
                // A graceful shutdown gets ten seconds; after that shutdownNow forces it and
                // awaitShutdown waits without a time limit.
                jda.shutdown();
                if (!jda.awaitShutdown(10, TimeUnit.SECONDS)) {
                    debug.warning("CORE", "JDA did not shut down in time. Forcing shutdown.");
                    jda.shutdownNow();
                    jda.awaitShutdown();
                }
                debug.info("DISCORD", "Discord connection closed successfully.");
            }

        } catch (InterruptedException e) {
            debug.warning("SHUTDOWN", "Plugin shutdown interrupted: %s", e.getMessage());
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            debug.warning("SHUTDOWN", "Runtime error during plugin shutdown: %s", e.getMessage());
        } catch (Exception e) {
            debug.warning("SHUTDOWN", "Unexpected error during plugin shutdown: %s", e.getMessage());
        }
        debug.info("CORE", "MineTro has been disabled!");
    }

    /**
     * Runs at MONITOR, after other plugins' handlers. The player is handed to account linking
     * first; an exception there is logged and the relay still goes ahead. The join line goes to
     * the console queue and to the first relay channel only.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (jda == null) return;

        Player player = event.getPlayer();
        String joinMessage = "👋 " + player.getName() + " joined the server";

        if (accountLinkingManager != null) {
            try {
                accountLinkingManager.onPlayerJoin(player);
            } catch (Exception e) {
                debug.warning("ACCOUNT", "Error handling account linking for player %s: %s", 
                    player.getName(), e.getMessage());
            }
        }

        if (consoleChannelId != null && !consoleChannelId.isEmpty()) {
            // When the log appender posts to the same channel, the queue is skipped and that
            // channel is fed only by the appender.
            boolean appenderHandlesConsole = (discordLogAppender != null && 
                                            discordLogAppender.getDiscordChannelId() != null && 
                                            discordLogAppender.getDiscordChannelId().equals(consoleChannelId));
            if (!appenderHandlesConsole) {
                 consoleMessageQueue.add(joinMessage);
            }
        }

        if (!channelIds.isEmpty()) {
            String channelId = channelIds.get(0);
            TextChannel channel = DiscordUtil.getTextChannel(jda, channelId, debug);

            if (channel != null) {
                channel.sendMessage(joinMessage).queue(
                        null,
                        error -> debug.warning("DISCORD", "Failed to relay join message to Discord: %s", error.getMessage())
                );
            }
        }
    }

    /**
     * Same flow as onPlayerJoin without account linking: console queue unless the appender owns
     * that channel, then the first relay channel.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (jda == null) return;

        Player player = event.getPlayer();
        String leaveMessage = "👋 " + player.getName() + " left the server";

        if (consoleChannelId != null && !consoleChannelId.isEmpty()) {
            boolean appenderHandlesConsole = (discordLogAppender != null && 
                                            discordLogAppender.getDiscordChannelId() != null && 
                                            discordLogAppender.getDiscordChannelId().equals(consoleChannelId));
            if (!appenderHandlesConsole) {
                consoleMessageQueue.add(leaveMessage);
            }
        }


        if (!channelIds.isEmpty()) {
            String channelId = channelIds.get(0);
            TextChannel channel = DiscordUtil.getTextChannel(jda, channelId, debug);

            if (channel != null) {
                channel.sendMessage(leaveMessage).queue(
                        null,
                        error -> debug.warning("DISCORD", "Failed to relay quit message to Discord: %s", error.getMessage())
                );
            }
        }
    }
    /**
     * Called with a config name such as "config" or "debug"; a name seen less than
     * CONFIG_DEBOUNCE_MS ago is skipped, so events at 0 ms and 400 ms for "config" are processed
     * once and another at 1200 ms is processed again. Each name is timed separately, and a name
     * matching no branch below only updates its timestamp.
     */
    public void onConfigFileChanged(String configName) {
        long now = System.currentTimeMillis();
        Long lastProcessed = lastConfigProcessTime.get(configName);
        
        if (lastProcessed != null && now - lastProcessed < CONFIG_DEBOUNCE_MS) {
            debug.fine("CONFIG", "Skipping duplicate config reload for %s (debounced)", configName);
            return;
        }
        
        lastConfigProcessTime.put(configName, now);
        debug.info("CONFIG", "Reloading changed config: %s", configName);
        
        // Refreshes the same fields reloadMineTroConfig sets, but leaves the status manager alone.
        if (configName.equals("config")) {
            FileConfiguration mainConfig = configManager.getMainConfig();
            channelIds = mainConfig.getStringList("channel-ids");
            consoleChannelId = mainConfig.getString("console-channel-id");
            allowConsoleCommands = mainConfig.getBoolean("allow-console-commands", true);
            
            filteringEnabled = mainConfig.getBoolean("filtering.enabled", true);
            bannedWords = mainConfig.getStringList("filtering.banned-words");
            filterAction = mainConfig.getString("filtering.action", "block");
            filterReplaceText = mainConfig.getString("filtering.replace-with", "***");
            blockUrlsEnabled = mainConfig.getBoolean("filtering.block-urls.enabled", true);
            urlBlockAction = mainConfig.getString("filtering.block-urls.action", "replace");
            urlReplaceText = mainConfig.getString("filtering.block-urls.replace-with", "[URL removed]");
            
            List<String> patternStrs = mainConfig.getStringList("filtering.banned-patterns");
            bannedPatterns.clear();
            for (String patternStr : patternStrs) {
                try {
                    bannedPatterns.add(Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE));
                } catch (Exception e) {
                    debug.warning("CONFIG", "Invalid regex pattern in config: %s", patternStr);
                }
            }
            
            chatEventDebuggingEnabled = mainConfig.getBoolean("debug.chat-event-debugging", false);
            
            notificationChannelId = mainConfig.getString("server-notifications.channel-id", "");
            startupNotificationEnabled = mainConfig.getBoolean("server-notifications.startup.enabled", true);
            startupMessage = mainConfig.getString("server-notifications.startup.message", "🟢 **Server is now online!** Come join us!");
            shutdownNotificationEnabled = mainConfig.getBoolean("server-notifications.shutdown.enabled", true);
            shutdownMessage = mainConfig.getString("server-notifications.shutdown.message", "🔴 **Server is shutting down!** Thanks for playing!"); 

            commandLoggingEnabled = mainConfig.getBoolean("command-logging.enabled", false);
            commandLogChannelId = mainConfig.getString("command-logging.channel-id", consoleChannelId);
            commandLogEmbedColor = Integer.parseInt(mainConfig.getString("command-logging.embed-color", "#3498db").replace("#", ""), 16);
            if (commandLogChannelId == null || commandLogChannelId.isEmpty()) {
                commandLogChannelId = consoleChannelId;
            }
            
            debug.info("CONFIG", "Updated in-memory fields from config.yml");
        } else if (configName.equals("account-linking")) {
            configManager.getAccountLinkingConfig();
            
            debug.info("CONFIG", "Updated in-memory fields from account-linking.yml (except 'enabled')");
        } else if (configName.equals("advancements")) {
            configManager.getAdvancementsConfig();
            debug.info("CONFIG", "Updated in-memory fields from advancements.yml");
        } else if (configName.equals("deathmessages")) {
            debug.info("CONFIG", "Updated in-memory fields from deathmessages.yml");
        } else if (configName.equals("debug")) {
            // Reapplies the level from the debug config's debug.level, defaulting to INFO.
            FileConfiguration debugConfig = configManager.getDebugConfig();
            String debugLevel = debugConfig.getString("debug.level", "INFO");
            debug.setLevelFromString(debugLevel);
            debug.info("CONFIG", "Updated debug level from debug.yml");
        }
    }
    /**
     * Runs on the asynchronous chat thread at NORMAL priority, so a cancel or setMessage here is
     * seen by later handlers and by what players receive. Filtering comes first: a blocked message
     * is cancelled and reported to the console queue, and a rewritten one replaces the event's
     * text. The result, prefixed with the player name, goes to the console queue and to the first
     * relay channel.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (chatEventDebuggingEnabled) {
            debug.info("CHAT", "===== CHAT EVENT DEBUGGING =====");
            debug.info("CHAT", "Chat event detected from player: %s", event.getPlayer().getName());
        }
        
        if (jda == null) {
            if (chatEventDebuggingEnabled) {
                debug.severe("CHAT", "JDA instance is null - Discord connection not initialized");
            }
            return;
        }
        
        if (chatEventDebuggingEnabled) {
            debug.info("CHAT", "JDA connection status: %s", jda.getStatus());
        }
        
        Player player = event.getPlayer();
        String message = event.getMessage();
        
        String filteredMessage = message;
        boolean messageBlocked = false;
        boolean messageModified = false;
        String filterReason = null;
        
        if (filteringEnabled) {
            String lowerMsg = message.toLowerCase();
            
            // Only the first matching banned word is acted on
            if (bannedWords != null) {
                for (String bannedWord : bannedWords) {
                    if (lowerMsg.contains(bannedWord.toLowerCase())) {
                        filterReason = "banned word";
                        // With "replace", every case-insensitive occurrence of that word is
                        // swapped, so banned word "bad" turns "Bad and BAD" into "*** and ***";
                        // Pattern.quote keeps the word's characters from acting as regex, while
                        // filterReplaceText is a replacement string in which '$' and '\' are
                        // special.
                        if ("block".equals(filterAction)) {
                            messageBlocked = true;
                        } else if ("replace".equals(filterAction)) {
                            filteredMessage = filteredMessage.replaceAll("(?i)" + Pattern.quote(bannedWord), filterReplaceText);
                            messageModified = true;
                        }
                        break;
                    }
                }
            }
            
            // Patterns are tried only when no word acted, and are matched against the original
            // text; with an action other than block or replace, a word match changes nothing and
            // patterns are still tried.
            if (!messageBlocked && !messageModified && bannedPatterns != null) {
                for (Pattern pattern : bannedPatterns) {
                    Matcher matcher = pattern.matcher(message);
                    if (matcher.find()) {
                        filterReason = "banned pattern";
                        if ("block".equals(filterAction)) {
                            messageBlocked = true;
                        } else if ("replace".equals(filterAction)) {
                            filteredMessage = pattern.matcher(filteredMessage).replaceAll(filterReplaceText);
                            messageModified = true;
                        }
                        break;
                    }
                }
            }
            
            // The URL check runs even after a word or pattern replacement, detecting on the
            // original text but replacing inside the already filtered text, with its own action
            // and replacement settings.
            if (!messageBlocked && blockUrlsEnabled) {
                if (COMPREHENSIVE_URL_PATTERN.matcher(message).find()) {
                    filterReason = "URL";
                    if ("block".equals(urlBlockAction)) {
                        messageBlocked = true;
                    } else if ("replace".equals(urlBlockAction)) {
                        filteredMessage = COMPREHENSIVE_URL_PATTERN.matcher(filteredMessage).replaceAll(urlReplaceText);
                        messageModified = true;
                    }
                }
            }
            
            if (messageBlocked) {
                debug.info("FILTER", "Blocked message with %s from %s", filterReason, player.getName());
                if (consoleChannelId != null && !consoleChannelId.isEmpty()) {
                    // The console line names the reason but not the blocked text.
                    consoleMessageQueue.add("🚫 Blocked Minecraft message containing " + filterReason + " from " + player.getName());
                }
                // Cancelling stops the message reaching players as well as Discord.
                event.setCancelled(true);
                return;
            }
            
            if (messageModified) {
                debug.info("FILTER", "Filtered message with %s from %s", filterReason, player.getName());
                // Changing the event text also changes what players in game see.
                event.setMessage(filteredMessage);
            }
        }
        
        // Only the filtered text is relayed from here on.
        String formattedMessage = player.getName() + ": " + filteredMessage;
        
        if (chatEventDebuggingEnabled) {
            debug.info("CHAT", "Channel IDs configured: %s", channelIds);
        }
        
        if (consoleChannelId != null && !consoleChannelId.isEmpty()) {
            if (chatEventDebuggingEnabled) {
                debug.info("CHAT", "Considering adding message to console queue: %s", formattedMessage);
            }
            boolean appenderHandlesConsole = (discordLogAppender != null && 
                                            discordLogAppender.getDiscordChannelId() != null && 
                                            discordLogAppender.getDiscordChannelId().equals(consoleChannelId));
            if (!appenderHandlesConsole) {
                if (chatEventDebuggingEnabled) {
                    debug.info("CHAT", "Adding message to console queue because appender is not handling it: %s", formattedMessage);
                }
                consoleMessageQueue.add("💬 " + formattedMessage);
            } else {
                if (chatEventDebuggingEnabled) {
                    debug.info("CHAT", "Skipping adding message to console queue because appender is handling it: %s", formattedMessage);
                }
            }
        } else {
            if (chatEventDebuggingEnabled) {
                debug.info("CHAT", "Console channel not configured or empty");
            }
        }

        if (!channelIds.isEmpty()) {
            String channelId = channelIds.get(0);
            
            if (chatEventDebuggingEnabled) {
                debug.info("CHAT", "Attempting to send message to channel ID: %s", channelId);
            }
            
            try {
                // The channel is resolved for each message; when it cannot be found and debugging
                // is on, every visible text channel's name and ID is logged to help find the right
                // ID.
                TextChannel channel = DiscordUtil.getTextChannel(jda, channelId, debug);

                if (channel != null) {
                    if (chatEventDebuggingEnabled) {
                        debug.info("CHAT", "Found Discord channel: %s (%s)", channel.getName(), channelId);
                        debug.info("CHAT", "Bot has permission to send messages: %s", channel.canTalk());
                        debug.info("CHAT", "Sending message to Discord: %s", formattedMessage);
                    }
                    
                    // Drops two-character color and format codes written with & or §, so "&aHi"
                    // becomes "Hi".
                    String discordMessage = formattedMessage
                            .replaceAll("&[0-9a-fk-or]", "")
                            .replaceAll("§[0-9a-fk-or]", "");

                    // Player text pings nobody: no @everyone, @here, role or user mentions
                    channel.sendMessage(discordMessage).setAllowedMentions(Collections.emptySet()).queue(
                            success -> { 
                                if (chatEventDebuggingEnabled) {
                                    debug.info("CHAT", "Successfully sent chat message to Discord");
                                }
                            },
                            error -> {
                                if (chatEventDebuggingEnabled) {
                                    debug.severe("CHAT", "Failed to send chat message to Discord: %s", error.getMessage());
                                } else {
                                     debug.warning("CHAT", "Failed to send chat message to Discord: %s", error.getMessage());
                                }
                            }
                    );
                } else {
                    if (chatEventDebuggingEnabled) {
                        debug.severe("CHAT", "Discord channel not found with ID: %s", channelId);
                        debug.info("CHAT", "Available channels: %s", 
                            jda.getTextChannels().stream()
                               .map(ch -> ch.getName() + " (" + ch.getId() + ")")
                               .collect(Collectors.joining(", ")));
                    } else {
                        debug.warning("CHAT", "Discord channel not found: %s", channelId);
                    }
                }
            } catch (Exception e) {
                if (chatEventDebuggingEnabled) {
                    debug.severe("CHAT", "Exception when sending message to Discord: %s", e.getMessage());
                    debug.severe("CHAT", "Detailed exception when sending message to Discord: %s", e);
                } else {
                    debug.warning("CHAT", "Exception when sending message to Discord: %s", e.getMessage());
                }
            }
        } else {
            if (chatEventDebuggingEnabled) {
                debug.severe("CHAT", "No Discord channel IDs configured in channelIds list");
            }
        }
        
        if (chatEventDebuggingEnabled) {
            debug.info("CHAT", "===== END CHAT EVENT DEBUGGING =====");
        }
    }
    
    /**
     * Posts an embed naming the sender and the masked command to the command-log channel when
     * command logging is on, and silently does nothing otherwise; LinkedHashMap keeps the Player
     * field above the Command field.
     */
    private void logCommandToDiscord(String playerName, String command) {
        if (!commandLoggingEnabled || commandLogChannelId == null || commandLogChannelId.isEmpty() || jda == null) return;
        
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("Player", playerName);
        fields.put("Command", "```" + maskSensitiveCommands(command) + "```");
        
        EmbedBuilder embed = EmbedHelper
            .embed(EmbedHelper.EmbedType.INFO, 
                   "Command Executed", 
                   null,
                   null,
                   "MineTro Command Logger",
                   fields,
                   false)
            .setColor(new Color(commandLogEmbedColor));
        
        TextChannel channel = DiscordUtil.getTextChannel(jda, commandLogChannelId, debug);
        // A channel that resolves to null means no embed is sent.
        if (channel != null) {
            channel.sendMessageEmbeds(embed.build()).queue(
                null,
                error -> debug.warning("COMMAND", "Failed to send command log to Discord: %s", error.getMessage())
            );
        }
    }
    
    /**
     * MONITOR with ignoreCancelled, so only commands that other plugins let through are logged;
     * the console queue line is masked as well.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (jda == null) return;

        Player player = event.getPlayer();
        String command = event.getMessage();

        if (consoleChannelId != null && !consoleChannelId.isEmpty()) {
            String maskedCommand = maskSensitiveCommands(command);
            boolean appenderHandlesConsole = (discordLogAppender != null && 
                                            discordLogAppender.getDiscordChannelId() != null && 
                                            discordLogAppender.getDiscordChannelId().equals(consoleChannelId));
            if (!appenderHandlesConsole) {
                consoleMessageQueue.add("🔧 " + player.getName() + " executed: " + maskedCommand);
            }
        }
        
        logCommandToDiscord(player.getName(), command);
    }

    /**
     * Console commands go to the queue unmasked; only the embed path masks them.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent event) {
        if (jda == null) return;

        String command = event.getCommand();

        if (consoleChannelId != null && !consoleChannelId.isEmpty()) {
            boolean appenderHandlesConsole = (discordLogAppender != null && 
                                            discordLogAppender.getDiscordChannelId() != null && 
                                            discordLogAppender.getDiscordChannelId().equals(consoleChannelId));
            if (!appenderHandlesConsole) {
                consoleMessageQueue.add("⚙️ Server executed: " + command);
            }
        }
        
        logCommandToDiscord("Console", command);
    }
    
    /**
     * Without ignoreCancelled it also relays broadcasts another plugin cancelled. Lines starting
     * with the same "§9[Discord]" prefix DiscordListener puts on relayed text are dropped;
     * anything else, with § codes stripped, goes to every relay channel, and the raw text goes to
     * the console queue unless the appender owns that channel.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBroadcastMessage(BroadcastMessageEvent event) {
        if (jda == null) return; 
        
        String message = event.getMessage();
        if (message == null || message.isEmpty()) return;
        
        if (message.startsWith("§9[Discord]")) {
            if (chatEventDebuggingEnabled) {
                 debug.info("CHAT", "Broadcast Message Event: Suppressing echo of Discord-originated message: %s", message);
            }
            return; // Suppress echoing Discord-originated messages
        }
        
        if (chatEventDebuggingEnabled) {
            debug.info("CHAT", "Broadcast Message Event: %s", message);
        }
        
        if (!channelIds.isEmpty()) {
            String cleanMessage = stripFormattingCodes(message);
            
            // Each channel is resolved on every broadcast; ones that resolve to null are skipped.
            for (String channelId : channelIds) {
                TextChannel channel = DiscordUtil.getTextChannel(jda, channelId, debug);
                if (channel != null) {
                    channel.sendMessage("🔊 " + cleanMessage).queue(
                        success -> {}, 
                        error -> debug.warning("CHAT", "Failed to relay broadcast message: %s", error.getMessage())
                    );
                }
            }
        
            debug.fine("CHAT", "Server broadcast relayed to Discord chat channels");
        }
                
        if (consoleChannelId != null && !consoleChannelId.isEmpty()) {
            boolean appenderHandlesConsole = (discordLogAppender != null && 
                                            discordLogAppender.getDiscordChannelId() != null && 
                                            discordLogAppender.getDiscordChannelId().equals(consoleChannelId));
            if (!appenderHandlesConsole) {
                consoleMessageQueue.add("🔊 " + message);
            }
        }
    }
    
    /**
     * Removes hex color sequences, §x followed by six § digit pairs, and single § codes:
     * "§x§f§f§0§0§0§0Hi §lthere" becomes "Hi there". Null and empty input are returned as they
     * are.
     */
    private String stripFormattingCodes(String text) {
        if (text == null || text.isEmpty()) return text;
        
        return text.replaceAll("§x(?:§[0-9a-f]){6}|§[0-9a-fk-or]", "");
    }
    
    /**
     * Checked in order: /login, /l, /register or /reg followed by a space, then a first word
     * containing "pass", return the lower-cased command word plus "********", so "/Login secret"
     * gives "/login ********" and "/changepass a b" gives "/changepass ********". Otherwise the
     * value after a standalone password or pass word is masked: "/msg bob password: hunter" gives
     * "/msg bob password: ********". "/login" with no argument comes back unchanged.
     */
    private String maskSensitiveCommands(String command) {
        String lowerCmd = command.toLowerCase();
        if (lowerCmd.startsWith("/login ") || lowerCmd.startsWith("/l ")) {
            return lowerCmd.split(" ")[0] + " ********";
        }
        if (lowerCmd.startsWith("/register ") || lowerCmd.startsWith("/reg ")) {
            return lowerCmd.split(" ")[0] + " ********";
        }
        if (lowerCmd.split(" ")[0].contains("pass")) {
            return lowerCmd.split(" ")[0] + " ********";
        }
        if (lowerCmd.contains("password") || lowerCmd.contains("pass")) {
            return command.replaceAll("(?i)(\\b(?:password|pass)\\b(?:\\s*[=:]?\\s*))\\S+", "$1********");
        }
        return command;
    }

    /**
     * Discord-side filter used by DiscordListener: returns null when a rule whose action is block
     * matches, otherwise the possibly rewritten text. Actions are compared ignoring case, and at
     * most one rule acts, since later checks run only while filterReason is null. Patterns and
     * URLs are tested against the text as filtered so far, and with filtering off the message is
     * returned unchanged.
     */
    private String filterMessage(String message, String senderId) {
        if (!filteringEnabled) return message;
        String filteredMessage = message;
        String lowerMsg = message.toLowerCase();
        boolean modified = false;
        String filterReason = null;
        if (bannedWords != null) {
            for (String bannedWord : bannedWords) {
                if (lowerMsg.contains(bannedWord.toLowerCase())) {
                    filterReason = "banned word";
                    if ("block".equalsIgnoreCase(filterAction)) return null;
                    if ("replace".equalsIgnoreCase(filterAction)) {
                        filteredMessage = filteredMessage.replaceAll("(?i)" + Pattern.quote(bannedWord), filterReplaceText);
                        modified = true;
                    }
                    break;
                }
            }
        }
        if (bannedPatterns != null && filterReason == null) {
            for (Pattern pattern : bannedPatterns) {
                Matcher matcher = pattern.matcher(filteredMessage);
                if (matcher.find()) {
                    filterReason = "banned pattern";
                    if ("block".equalsIgnoreCase(filterAction)) return null;
                    if ("replace".equalsIgnoreCase(filterAction)) {
                        filteredMessage = matcher.replaceAll(filterReplaceText);
                        modified = true;
                    }
                    break;
                }
            }
        }
        if (blockUrlsEnabled && filterReason == null) {
            if (COMPREHENSIVE_URL_PATTERN.matcher(filteredMessage).find()) {
                filterReason = "URL";
                if ("block".equalsIgnoreCase(urlBlockAction)) return null;
                if ("replace".equalsIgnoreCase(urlBlockAction)) {
                    filteredMessage = COMPREHENSIVE_URL_PATTERN.matcher(filteredMessage).replaceAll(urlReplaceText);
                    modified = true;
                }
            }
        }
        // Logs only when the text really changed, so a replacement producing identical text stays
        // silent.
        if (modified && !filteredMessage.equals(message)) {
            debug.info("FILTER", "Filtered message with %s from %s", filterReason, senderId);
        }
        return filteredMessage;
    }
    
    /**
     * Turns Discord markdown into Minecraft § codes, each span closed with §r. Bold runs before
     * italic because the single-asterisk rule would otherwise take the doubled asterisks: "**hi**"
     * would become "§o§rhi§o§r" instead of "§lhi§r". Matches are non-greedy and do not cross
     * newlines.
     */
    private String parseSimpleMarkdown(String message) {
        message = message.replaceAll("\\*\\*(.*?)\\*\\*", "§l$1§r"); 
        message = message.replaceAll("\\*(.*?)\\*", "§o$1§r");   
        message = message.replaceAll("__(.*?)__", "§n$1§r");    
        message = message.replaceAll("~~(.*?)~~", "§m$1§r");      
        message = message.replaceAll("`(.*?)`", "§7§o$1§r");     
        return message;
    }

    /**
     * Posts the startup message asynchronously to notificationChannelId, or to the first relay
     * channel when that is empty, looking the channel up directly on jda rather than through
     * DiscordUtil.
     */
    private void sendServerStartupNotification() {
        if (jda == null || !startupNotificationEnabled || startupMessage.isEmpty()) return;
        
        String channelId;
        if (!notificationChannelId.isEmpty()) {
            channelId = notificationChannelId;
        } 

        else if (!channelIds.isEmpty()) {
            channelId = channelIds.get(0);
        } else {
            debug.warning("CORE", "Could not send server startup notification: No valid channel ID configured");
            return;
        }
        
        TextChannel channel = jda.getTextChannelById(channelId); 
        if (channel != null) {
            channel.sendMessage(startupMessage).queue( 
                success -> debug.info("CORE", "Server startup notification sent to Discord"),
                error -> debug.warning("CORE", "Failed to send server startup notification: %s", error.getMessage())
            );
        } else {
            debug.warning("CORE", "Could not find Discord channel for startup notification: %s", channelId);
        }
    }
    
    /**
     * A null guard makes repeat calls do nothing; registration as a listener happens in onEnable.
     */
    private void initializeDeathMessageManager() {
        if (deathMessageManager == null) {
            deathMessageManager = new DeathMessageManager(this, debug);
        }
    }

    /**
     * A null guard makes repeat calls do nothing, so the manager is registered as a listener at
     * most once.
     */
    private void initializeAdvancementManager() {
        if (advancementManager == null) {
            advancementManager = new AdvancementManager(this, debug);
            getServer().getPluginManager().registerEvents(advancementManager, this);
            debug.info("CORE", "AdvancementManager initialized and registered");
        }
    }

    /**
     * Same channel choice as the startup notice, but complete() blocks until Discord answers
     * because onDisable closes the connection right after; a send failure is logged, not thrown.
     */
    private void sendServerShutdownNotification() {
        if (jda == null || !shutdownNotificationEnabled || shutdownMessage.isEmpty()) return;
        
        String channelId;
        if (!notificationChannelId.isEmpty()) {
            channelId = notificationChannelId;
        } else if (!channelIds.isEmpty()) {
            channelId = channelIds.get(0);
        } else {
            debug.warning("CORE", "Could not send server shutdown notification: No valid channel ID configured");
            return;
        }
        
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel != null) {
            try {
                channel.sendMessage(shutdownMessage).complete();
                debug.info("CORE", "Server shutdown notification sent to Discord");
            } catch (Exception e) {
                debug.warning("CORE", "Failed to send server shutdown notification: %s", e.getMessage());
            }
        } else {
             debug.warning("CORE", "Could not find Discord channel for shutdown notification: %s", channelId);
        }
    }

    /**
     * Receives JDA message events on JDA's threads and hands game-side work to the Bukkit main
     * thread through the scheduler. DMs go to account linking, relay-channel messages are filtered
     * and shown to players, and console-channel messages run as console commands. Filter settings
     * and channelIds are read live from the plugin, but the console channel ID stays the one given
     * at construction.
     */
    private class DiscordListener extends ListenerAdapter {
        private final JDA jda; 
        private final String consoleChannelId;
        private final ConcurrentLinkedQueue<String> consoleMessageQueue;
        private final MineTro plugin; // For accessing plugin fields and managers

        public DiscordListener(MineTro plugin, JDA jda, String consoleChannelId, ConcurrentLinkedQueue<String> consoleMessageQueue) {
            this.plugin = plugin;
            this.jda = jda;
            this.consoleChannelId = consoleChannelId;
            this.consoleMessageQueue = consoleMessageQueue;
        }
        
        @Override
        public void onMessageReceived(MessageReceivedEvent event) {
            // Bot authors, this bot included, are ignored, so the plugin's own Discord posts never
            // loop back into the game.
            if (event.getAuthor().isBot()) return;

            String channelId = event.getChannel().getId();
            String authorName = event.getAuthor().getName();
            String message = event.getMessage().getContentDisplay();

            // Direct messages go only to account linking and are never relayed or executed.
            if (event.isFromType(ChannelType.PRIVATE)) {
                if (plugin.accountLinkingManager != null) {
                    try {
                        plugin.accountLinkingManager.handleDiscordMessage(
                            event.getAuthor().getId(),
                            message,
                            event.getChannel()
                        );
                    } catch (Exception e) {
                        plugin.debug.warning("DISCORD", "Error handling DM from %s: %s", 
                            event.getAuthor().getName(), e.getMessage());
                    }
                }
                return;
            }
            
            // Replies inside relay channels are dropped.
            if (event.getMessage().getReferencedMessage() != null && plugin.channelIds.contains(event.getChannel().getId())) {
                return;
            }

            if (plugin.channelIds != null && plugin.channelIds.contains(channelId)) {
                String filteredMsg = plugin.filterMessage(message, event.getAuthor().getId());
                if (filteredMsg == null) { // Message was blocked by filter
                    plugin.debug.info("DISCORD", "Blocked Discord message from %s: %s", authorName, message);
                    if (consoleChannelId != null && !consoleChannelId.isEmpty()) {
                        consoleMessageQueue.add("🚫 Blocked Discord message containing filtered content from " + authorName);
                    }
                    
                    // A blocked message is announced to the whole server with a broadcast naming
                    // the author, run on the main thread.
                    Bukkit.getScheduler().runTask(plugin, () -> { 
                        String blockNotification = "§c⛔ Blocked a Discord message containing filtered content from: §7" + authorName;
                        Bukkit.getServer().broadcastMessage(blockNotification); 
                    });
                    return;
                }


                // Sent to each online player with sendMessage rather than broadcastMessage, so
                // onBroadcastMessage is not involved.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    String formattedMsg = "§9[Discord] §7" + authorName + ": §r" + plugin.parseSimpleMarkdown(filteredMsg); 
                    for (Player player : Bukkit.getServer().getOnlinePlayers()) {
                        player.sendMessage(formattedMsg);
                    }
                    plugin.debug.info("DISCORD", "[Discord Relay] %s: %s", authorName, filteredMsg);
                });
            } 

            else if (consoleChannelId != null && channelId.equals(consoleChannelId) && plugin.allowConsoleCommands && !message.isEmpty()) {
                // Reached only for channels not listed as relay channels, so a channel in both
                // lists acts as a relay channel; empty messages are skipped and
                // allowConsoleCommands must be on.
                plugin.debug.info("DISCORD", "Executing command from Discord by %s: %s", authorName, message);
                consoleMessageQueue.add("⚙️ Console command from " + authorName + ": " + message);
                
                // For "say hello", "hello" is also posted to the first relay channel as "🔊
                // [Server] hello" after the command runs; "say " alone leaves nothing to post. The
                // prefix check ignores case.
                final boolean isSayCommand = message.toLowerCase().startsWith("say ");
                final String sayContent = isSayCommand && message.length() > 4 ? message.substring(4) : "";

                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Dispatched with the console sender, so the text runs with console
                    // permissions.
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), message); 
                    
                    if (isSayCommand && !plugin.channelIds.isEmpty() && !sayContent.isEmpty()) {
                        String formattedMsg = "🔊 [Server] " + sayContent; 
                        String chatChannelId = plugin.channelIds.get(0);
                        
                        TextChannel chatChannel = DiscordUtil.getTextChannel(jda, chatChannelId, plugin.debug);
                        if (chatChannel != null) {
                            chatChannel.sendMessage(formattedMsg).queue( 
                                success -> plugin.debug.info("CONSOLE", "Say command relayed to Discord chat"),
                                error -> plugin.debug.warning("CONSOLE", "Failed to relay say command: %s", error.getMessage())
                            );
                        }
                    }
                });
            }
        }
        
        /**
         * Edited messages in relay channels pass the same filter and are shown again with an
         * [EDITED] tag; unlike new messages, edited replies are relayed and edits in the console
         * channel run nothing. The author is null-checked first.
         */
        @Override
        public void onMessageUpdate(@NotNull MessageUpdateEvent event) {
            if (event.getAuthor() == null || event.getAuthor().isBot()) return;

            String channelId = event.getChannel().getId();
            String authorName = event.getAuthor().getName();
            String message = event.getMessage().getContentDisplay();

            if (plugin.channelIds.contains(channelId)) {
                String filteredMsg = plugin.filterMessage(message, event.getAuthor().getId());
                if (filteredMsg == null) { 
                    plugin.debug.info("DISCORD", "[EDITED] Blocked Discord message from %s: %s", authorName, message);
                    if (consoleChannelId != null && !consoleChannelId.isEmpty()) {
                        consoleMessageQueue.add("🚫 [EDITED] Blocked Discord message containing filtered content from " + authorName);
                    }
                    Bukkit.getScheduler().runTask(plugin, () -> { 
                        String blockNotification = "§c⛔ [EDITED] Blocked a Discord message containing filtered content from: §7" + authorName;
                        Bukkit.getServer().broadcastMessage(blockNotification);
                    });
                    return;
                }
                Bukkit.getScheduler().runTask(plugin, () -> {
                    String formattedMsg = "§9[Discord] §e[EDITED] §7" + authorName + ": §r" + plugin.parseSimpleMarkdown(filteredMsg);
                    for (Player player : Bukkit.getServer().getOnlinePlayers()) {
                        player.sendMessage(formattedMsg);
                    }
                    plugin.debug.info("DISCORD", "[Discord Relay] [EDITED] %s: %s", authorName, filteredMsg);
                });
            }
        }
    }
    
    public AuthLogger getAuthLogger() {
        return authLogger;
    }
    
    public AccountLinkingManager getAccountLinkingManager() {
        return accountLinkingManager;
    }
    
    public AccountLinkLogger getAccountLinkLogger() {
        return accountLinkLogger;
    }
    
    public BanManager getBanManager() {
        return banManager;
    }
    
    public FreezeManager getFreezeManager() {
        return freezeManager;
    }
    
    public DebugLogger getDebugLogger() {
        return debugLogger;
    }
    
    /**
     * Returns three slots: the bot's name, a Discord profile URL built from its user ID, and a
     * markdown link joining the two. Before the bot is ready it returns "the bot", an empty URL
     * and "the bot", so callers can index all three slots either way.
     */
    public String[] getBotMentionInfo() {
        if (jda != null && jda.getSelfUser() != null) {
            String botId = jda.getSelfUser().getId();
            String botName = jda.getSelfUser().getName();
            String url = "https://discord.com/users/" + botId;
            String markdownLink = "[" + botName + "](" + url + ")";
            return new String[]{botName, url, markdownLink};
        }
        // Fallback for when JDA isn't ready
        return new String[]{"the bot", "", "the bot"};
    }

    /**
     * Returns the URL slot of getBotMentionInfo, which is empty before the bot is ready.
     */
    @Deprecated
    public String getBotMentionUrl() {
        return getBotMentionInfo()[1]; // Index 1 is the URL
    }
}
