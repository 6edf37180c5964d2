// Stand-in for a Paper server: a small working host that loads plug-ins and plays simulated players.
package org.bukkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.BroadcastMessageEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Runs in a server folder: loads plugins/*.jar, ticks a main thread 20 times a second, runs console
 * commands and simulated players' joins, chat, commands, deaths, advancements and quits. Settings
 * come from server.properties (online-mode, max-players); bans from banned-players.json.
 */
public class Server {
    private static final int TPS_WINDOW = 20 * 60 * 15;

    private final File folder;
    private final Properties properties = new Properties();
    private final Logger logger = Logger.getLogger("");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Set<String> defaultPermissions = ConcurrentHashMap.newKeySet();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    private final Map<String, OfflinePlayer> known = new ConcurrentHashMap<>();
    private final long[] tickTimes = new long[TPS_WINDOW];
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile long tick;
    private volatile boolean running;
    private Thread mainThread;

    public Server(File folder) {
        this.folder = folder.getAbsoluteFile();
        File settings = new File(this.folder, "server.properties");
        if (settings.exists()) {
            try (InputStream in = new FileInputStream(settings)) {
                properties.load(in);
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not read server.properties", e);
            }
        }
    }

    /** Loads and enables every plug-in in plugins/, then starts the main thread. */
    public void start() {
        Bukkit.setServer(this);
        logger.info("Starting minecraft server version " + getBukkitVersion());
        running = true;
        mainThread = new Thread(this::tickLoop, "Server thread");
        mainThread.start();
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            loadPlugin(jar);
        }
        callSync(() -> {
            plugins.forEach(this::enablePlugin);
            return null;
        });
        logger.info("Done! Console commands, or: player <name> join|chat <text>|cmd /<command>|death <message>|advancement <key>|quit");
    }

    private void loadPlugin(File jar) {
        try (JarFile file = new JarFile(jar)) {
            PluginDescriptionFile description;
            try (InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
                description = new PluginDescriptionFile(in);
            }
            logger.info("[" + description.getName() + "] Loading " + description.getName() + " v" + description.getVersion());
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(jar.getParentFile(), description.getName()));
            description.getCommands().forEach((name, body) -> commands.put(name.toLowerCase(),
                    new Command(name, (String) body.get("permission"), (String) body.get("usage"), plugin)));
            description.getPermissions().forEach((name, body) -> {
                if (Boolean.TRUE.equals(body.get("default"))) {
                    defaultPermissions.add(name);
                }
            });
            plugins.add(plugin);
        } catch (Exception | LinkageError e) {
            logger.log(Level.SEVERE, "Could not load " + jar, e);
        }
    }

    private void enablePlugin(JavaPlugin plugin) {
        logger.info("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
        }
    }

    private void tickLoop() {
        long next = System.nanoTime();
        while (running) {
            tickTimes[(int) (tick % TPS_WINDOW)] = System.nanoTime();
            scheduler.mainThreadHeartbeat(++tick);
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs on the main thread and waits for the result; on the main thread it runs at once. */
    public <T> T callSync(Supplier<T> body) {
        if (isPrimaryThread()) {
            return body.get();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        scheduler.runTask(null, () -> {
            try {
                result.complete(body.get());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.orTimeout(30, TimeUnit.SECONDS).join();
    }

    /** Disables the plug-ins, stops the main thread and cancels every task. */
    public void stop() {
        if (!running) {
            return;
        }
        logger.info("Stopping server");
        callSync(() -> {
            new ArrayList<>(online.values()).forEach(player -> player.kickPlayer("Server closed"));
            // Plug-ins are disabled in the order they were loaded, whereas Bukkit's plugin manager
            // disables them in reverse load order.
            for (JavaPlugin plugin : plugins) {
                logger.info("[" + plugin.getName() + "] Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
                try {
                    plugin.setEnabled(false);
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
                }
                pluginManager.unregisterAll(plugin);
            }
            running = false;
            return null;
        });
        scheduler.cancelTasks();
        stopped.countDown();
    }

    public void shutdown() {
        new Thread(this::stop, "Server shutdown").start();
    }

    public void awaitStop() throws InterruptedException {
        stopped.await();
    }

    /** A console line: ServerCommandEvent, then the command, on the main thread. */
    public void runConsoleCommand(String line) {
        callSync(() -> {
            ServerCommandEvent event = pluginManager.callEvent(new ServerCommandEvent(console, line));
            return event.isCancelled() || dispatchCommand(console, event.getCommand());
        });
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Besides plug-in commands, only say, broadcast, op and stop are known here, the last
        // three only from the console; every other built-in server command, such as help, ban or
        // kick, gets the unknown-command reply.
        String[] words = commandLine.trim().replaceFirst("^/", "").split(" +");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        boolean console = sender instanceof ConsoleCommandSender;
        if (label.equals("say") && (console || sender.hasPermission("minecraft.command.say"))) {
            show("[" + (console ? "Server" : sender.getName()) + "] " + String.join(" ", args));
        } else if (label.equals("broadcast") && console) {
            broadcastMessage(String.join(" ", args));
        } else if (label.equals("op") && console) {
            if (args.length != 1) {
                sender.sendMessage("Usage: op <name>");
                return true;
            }
            ops.add(getOfflinePlayer(args[0]).getUniqueId());
            sender.sendMessage("Made " + args[0] + " a server operator");
        } else if (label.equals("stop") && console) {
            shutdown();
        } else if (commands.containsKey(label)) {
            Command command = commands.get(label);
            if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to run this command.");
                return true;
            }
            try {
                if (!command.getExecutor().onCommand(sender, command, label, args) && command.getUsage() != null) {
                    sender.sendMessage(command.getUsage());
                }
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", e);
            }
        } else {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return true;
    }

    public JavaPlugin getPlugin(Class<? extends JavaPlugin> mainClass) {
        return plugins.stream().filter(mainClass::isInstance).findFirst().orElse(null);
    }

    public Command getPluginCommand(JavaPlugin plugin, String name) {
        Command command = commands.get(name.toLowerCase());
        return command != null && command.getPlugin() == plugin ? command : null;
    }

    /** Fires BroadcastMessageEvent, then shows the message to every player and the console, as a plugin's broadcast does. */
    public int broadcastMessage(String message) {
        BroadcastMessageEvent event = pluginManager.callEvent(new BroadcastMessageEvent(message));
        if (event.isCancelled()) {
            return 0;
        }
        show(event.getMessage());
        return online.size();
    }

    /** Shows a line to every player and the console without an event, as vanilla /say and death messages are. */
    private void show(String message) {
        online.values().forEach(player -> player.sendMessage(message));
        logger.info(message);
    }

    /** A player joins: pre-login on the calling thread, then join on the main thread. Null when refused. */
    public Player join(String name, String ip) {
        // The UUID is always the offline-mode one built from the name, even when server.properties
        // sets online-mode to true, unlike a real server, which takes it from the player's
        // authenticated profile.
        UUID id = offlineId(name);
        InetSocketAddress address = new InetSocketAddress(ip, 25565);
        AsyncPlayerPreLoginEvent login = pluginManager.callEvent(new AsyncPlayerPreLoginEvent(name, address.getAddress(), id));
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            logger.info("Disconnecting " + name + " (" + address + "): " + login.getKickMessage());
            return null;
        }
        return callSync(() -> {
            Player player = new Player(id, name, address);
            known.put(name.toLowerCase(), player);
            online.put(id, player);
            logger.info(name + "[/" + ip + "] logged in");
            pluginManager.callEvent(new PlayerJoinEvent(player));
            logger.info(name + " joined the game");
            return player;
        });
    }

    /** The player says something: AsyncPlayerChatEvent on the calling thread, then everyone sees it. */
    public void chat(Player player, String message) {
        AsyncPlayerChatEvent event = pluginManager.callEvent(new AsyncPlayerChatEvent(player, message));
        if (!event.isCancelled()) {
            // The line is always "<name> message" sent to every online player, whatever format or
            // recipients the event holds; a real server formats it with the event's format and
            // sends it only to the event's recipients.
            String line = "<" + player.getName() + "> " + event.getMessage();
            online.values().forEach(other -> other.sendMessage(line));
            logger.info(line);
        }
    }

    /** The player types a command line starting with a slash. */
    public void performCommand(Player player, String line) {
        callSync(() -> {
            logger.info(player.getName() + " issued server command: " + line);
            PlayerCommandPreprocessEvent event = pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, line));
            return event.isCancelled() || dispatchCommand(player, event.getMessage());
        });
    }

    public void die(Player player, String message) {
        callSync(() -> {
            PlayerDeathEvent event = pluginManager.callEvent(new PlayerDeathEvent(player, message));
            show(event.getDeathMessage());
            return null;
        });
    }

    public void awardAdvancement(Player player, String key) {
        callSync(() -> pluginManager.callEvent(new PlayerAdvancementDoneEvent(player,
                new Advancement(NamespacedKey.fromString(key), List.of("requirement")))));
    }

    /** The player leaves, by quitting or by a kick. */
    public void disconnect(Player player) {
        if (online.remove(player.getUniqueId()) != null) {
            player.setOffline();
            pluginManager.callEvent(new PlayerQuitEvent(player));
            logger.info(player.getName() + " left the game");
        }
    }

    /** Ops hold every permission; others hold those their plug-ins' plugin.yml default to true. */
    public boolean hasPermission(Player player, String permission) {
        // Ops pass even permissions whose plugin.yml default is false, and non-ops hold only those
        // whose default is the boolean true, so op and not op defaults are not read; on a real
        // server a false default gives the permission to nobody without an explicit grant.
        return ops.contains(player.getUniqueId()) || defaultPermissions.contains(permission);
    }

    private List<JsonElement> readList(String fileName) {
        File file = new File(folder, fileName);
        if (!file.exists()) {
            return List.of();
        }
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return JsonParser.parseReader(reader).getAsJsonArray().asList();
        } catch (IOException | RuntimeException e) {
            logger.log(Level.WARNING, "Could not read " + fileName, e);
            return List.of();
        }
    }

    /** Everyone listed in banned-players.json, read each time. */
    public Set<OfflinePlayer> getBannedPlayers() {
        Set<OfflinePlayer> banned = new HashSet<>();
        // Expiry fields in the file are not read, so a ban past its expiry still counts, unlike
        // the server's ban list, which drops expired entries.
        readList("banned-players.json").forEach(entry -> banned.add(new OfflinePlayer(
                UUID.fromString(entry.getAsJsonObject().get("uuid").getAsString()),
                entry.getAsJsonObject().has("name") ? entry.getAsJsonObject().get("name").getAsString() : null)));
        return banned;
    }

    /** The addresses listed in banned-ips.json, read each time. */
    public Set<String> getIPBans() {
        Set<String> banned = new HashSet<>();
        // As with getBannedPlayers, entries count with no expiry check.
        readList("banned-ips.json").forEach(entry -> banned.add(entry.getAsJsonObject().get("ip").getAsString()));
        return banned;
    }

    /** Ticks per second measured over the last 1, 5 and 15 minutes (as far as the server has run). */
    public double[] getTPS() {
        long ticks = tick;
        long now = ticks == 0 ? 0 : tickTimes[(int) ((ticks - 1) % TPS_WINDOW)];
        double[] tps = new double[3];
        int[] windows = {1200, 6000, TPS_WINDOW - 1};
        for (int i = 0; i < 3; i++) {
            long span = Math.min(windows[i], ticks - 1);
            long start = span <= 0 ? now : tickTimes[(int) ((ticks - 1 - span) % TPS_WINDOW)];
            tps[i] = span <= 0 || now == start ? 20.0 : Math.min(20.0, span * 1e9 / (now - start));
        }
        return tps;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public Player getPlayer(String name) {
        // Only an exact name, ignoring case, matches; Bukkit's getPlayer(String) also accepts a
        // name prefix and picks the closest online player whose name starts with it.
        return online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        return known.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst()
                .orElse(new OfflinePlayer(id, null));
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        // Unknown names always get the offline-mode UUID, whatever online-mode says; a real server
        // in online mode looks the profile up by name instead.
        return known.getOrDefault(name.toLowerCase(), new OfflinePlayer(offlineId(name), name));
    }

    /** The UUID an offline-mode server gives a name. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean getOnlineMode() {
        // A missing online-mode setting counts as false here, while a real server treats a missing
        // setting as true, its default.
        return Boolean.parseBoolean(properties.getProperty("online-mode", "false"));
    }

    public int getMaxPlayers() {
        return Integer.parseInt(properties.getProperty("max-players", "20"));
    }

    public File getWorldContainer() {
        return folder;
    }

    public String getVersion() {
        // Fixed strings, whatever the folder holds; a real server reports its own build.
        return "MineTro-stub (MC: 1.21.4)";
    }

    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }
}
