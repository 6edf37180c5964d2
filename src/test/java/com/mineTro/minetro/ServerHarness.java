package com.mineTro.minetro;

import discordstub.DiscordStub;
import pastestub.PasteStub;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs MineTro.jar in the server stand-in, in a fresh folder, with the Discord stand-in serving the
 * bot. Settings are written into plugins/MineTro/ before the server starts.
 */
class ServerHarness implements AutoCloseable {
    static final String CHAT = "900000000000000301";
    static final String CONSOLE = "900000000000000302";
    static final String STATUS = "900000000000000303";
    static final String LOGS = "900000000000000304";
    static final long WAIT_MS = 10_000;
    private static final Pattern CODE = Pattern.compile("Use code: §a(\\d{6})");
    private static PasteStub paste;

    final Path folder;
    final DiscordStub discord;
    final List<String> log = new CopyOnWriteArrayList<>();
    final List<String> consoleReplies = new CopyOnWriteArrayList<>();
    Server server;
    MineTro plugin;
    private final Map<String, YamlConfiguration> settings = new LinkedHashMap<>();
    private final AbstractAppender capture = new AbstractAppender("TestCapture", null, null, true, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
            log.add(event.getMessage().getFormattedMessage());
        }
    };

    /** A server whose config.yml points the bot at a running Discord stand-in. */
    ServerHarness() throws Exception {
        this(true);
    }

    ServerHarness(boolean withDiscord) throws Exception {
        folder = Files.createTempDirectory("minetro-server");
        Files.createDirectories(folder.resolve("plugins"));
        Files.copy(Path.of("target", "MineTro.jar"), folder.resolve("plugins/MineTro.jar"));
        discord = withDiscord ? new DiscordStub(DiscordStub.defaultSeed(), 0, 0) : null;
        if (withDiscord) {
            discord.start();
            set("config.yml", "discord-token", "stub-bot-token");
            set("config.yml", "discord-api-url", discord.getRestUrl());
            set("config.yml", "discord-gateway-url", discord.getGatewayUrl());
            set("config.yml", "channel-ids", List.of(CHAT));
            set("config.yml", "console-channel-id", CONSOLE);
        }
    }

    /** Sets a value in one of MineTro's files, on top of its default from the jar. */
    ServerHarness set(String file, String path, Object value) throws IOException {
        if (!settings.containsKey(file)) {
            try (InputStreamReader in = new InputStreamReader(MineTro.class.getResourceAsStream("/" + file), StandardCharsets.UTF_8)) {
                settings.put(file, YamlConfiguration.loadConfiguration(in));
            }
        }
        settings.get(file).set(path, value);
        return this;
    }

    ServerHarness start() throws Exception {
        File dataFolder = folder.resolve("plugins/MineTro").toFile();
        for (Map.Entry<String, YamlConfiguration> file : settings.entrySet()) {
            file.getValue().save(new File(dataFolder, file.getKey()));
        }
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        capture.start();
        context.getRootLogger().addAppender(capture);
        server = new Server(folder.toFile());
        server.start();
        plugin = JavaPlugin.getPlugin(MineTro.class);
        if (discord != null) {
            awaitDiscord(line -> line.startsWith("registered command /link"));
        }
        return this;
    }

    /** The paste stand-in, one for the test run, which LogExporter is pointed at. */
    static synchronized String pasteApi() throws IOException {
        if (paste == null) {
            paste = new PasteStub(0);
            paste.start();
            System.setProperty("minetro.mclogs-url", paste.getApiUrl());
        }
        return paste.getApiUrl();
    }

    @Override
    public void close() throws Exception {
        if (server != null) {
            server.stop();
        }
        if (discord != null) {
            discord.stop();
        }
        ((LoggerContext) LogManager.getContext(false)).getRootLogger().removeAppender(capture);
    }

    Player join(String name) {
        return server.join(name, "127.0.0.1");
    }

    /** Runs a console line as the server console does, keeping what the console is told. */
    void console(String line) {
        server.callSync(() -> server.dispatchCommand(new ConsoleCommandSender() {
            @Override
            public void sendMessage(String message) {
                consoleReplies.add(message);
            }
        }, line));
    }

    String awaitDiscord(Predicate<String> test) throws InterruptedException {
        return await(discord.getPrinted(), test);
    }

    /** Waits for a line that names a channel and holds the text. */
    String awaitDiscord(String channel, String text) throws InterruptedException {
        return awaitDiscord(line -> line.startsWith(channel) && line.contains(text));
    }

    static String await(List<String> lines, Predicate<String> test) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            for (String line : new ArrayList<>(lines)) {
                if (test.test(line)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Nothing matched in " + lines);
    }

    /** Waits until the player has been shown something that holds the text. */
    static String awaitShown(Player player, String text) throws InterruptedException {
        return await(player.getReceived(), line -> line.contains(text));
    }

    /** The six-digit link code the player was shown on joining. */
    static String linkCode(Player player) throws InterruptedException {
        Matcher matcher = CODE.matcher(awaitShown(player, "Use code: "));
        matcher.find();
        return matcher.group(1);
    }

    /** Links a freshly joined, unlinked player to a Discord user by DMing the code shown. */
    void link(Player player, String discordUser) throws InterruptedException {
        Thread.sleep(1050); // a Discord user's codes are read at most once a second
        discord.handle("dm " + discordUser + " " + linkCode(player));
        awaitDiscord("DM @" + discordUser + " <-", "Successfully linked to Minecraft account: " + player.getName());
        awaitShown(player, "successfully linked");
    }

    /** The id of the newest bot message whose line matches. */
    String messageId(Predicate<String> test) throws InterruptedException {
        Matcher matcher = Pattern.compile("\\(message (\\d+)\\)").matcher(awaitDiscord(test));
        matcher.find();
        return matcher.group(1);
    }
}
