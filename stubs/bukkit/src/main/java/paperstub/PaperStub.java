// Stand-in for a Paper server's launcher: starts the stub server in the current folder and reads its console.
package paperstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Run in the server folder: {@code java -jar paper-stub.jar}. Each line on standard input is a
 * console command ({@code broadcast <text>} broadcasts as a plugin does), except {@code player <name> join [ip] |
 * chat <text> | cmd /<command> | death <message> | advancement <namespace:key> | quit}, which plays a player.
 */
public final class PaperStub {
    private static final String PLAYER_USAGE =
            "Usage: player <name> join [ip] | chat <text> | cmd /<command> | death <message> | advancement <namespace:key> | quit";

    private PaperStub() {
    }

    public static void main(String[] args) throws Exception {
        // java.util.logging goes to log4j, as on Paper; this must come before any logger is made.
        System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
        Server server = new Server(new File("."));
        server.start();
        Thread console = new Thread(() -> readConsole(server), "Console reader");
        console.setDaemon(true);
        console.start();
        server.awaitStop();
        System.exit(0);
    }

    private static void readConsole(Server server) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    if (!line.isBlank()) {
                        handle(server, line.trim());
                    }
                } catch (RuntimeException e) {
                    server.getLogger().warning("Console line failed: " + e);
                }
            }
        } catch (Exception e) {
            server.getLogger().warning("Console closed: " + e);
        }
    }

    /** Plays one console line: a player action or a console command. */
    public static void handle(Server server, String line) {
        String[] words = line.split(" ", 4);
        if (!words[0].equals("player")) {
            server.runConsoleCommand(line);
            return;
        }
        String rest = words.length > 3 ? words[3] : "";
        if (words.length < 3 || rest.isEmpty() && List.of("chat", "cmd").contains(words[2])
                || words[2].equals("advancement") && NamespacedKey.fromString(rest) == null) {
            server.getLogger().info(PLAYER_USAGE);
            return;
        }
        if (words[2].equals("join")) {
            server.join(words[1], rest.isEmpty() ? "127.0.0.1" : rest);
            return;
        }
        Player player = server.getPlayer(words[1]);
        if (player == null) {
            server.getLogger().info(words[1] + " is not online");
            return;
        }
        switch (words[2]) {
            case "chat" -> server.chat(player, rest);
            case "cmd" -> server.performCommand(player, rest.startsWith("/") ? rest : "/" + rest);
            case "death" -> server.die(player, rest.isEmpty() ? player.getName() + " died" : rest);
            case "advancement" -> server.awardAdvancement(player, rest);
            case "quit" -> server.disconnect(player);
            default -> server.getLogger().info("Unknown player action: " + words[2] + ". " + PLAYER_USAGE);
        }
    }
}
