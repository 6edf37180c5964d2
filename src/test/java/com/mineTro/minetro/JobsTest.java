/*
 * Runs the plugin end to end through ServerHarness, with one test for each job and a fresh harness
 * per test, closed by try-with-resources. Each test drives either the server side (joins, chat,
 * commands, deaths, advancements, ban files) or the Discord side through h.discord.handle lines
 * such as "post chat member …", "dm …", "click …" or "slash …". It then waits on printed Discord
 * lines, the log, console replies or a player's received messages. It waits instead of asserting
 * at once because the plugin answers asynchronously. Settings go in with set, chained before
 * start, so they are on disk when the plugin enables.
 */
package com.mineTro.minetro;

import static com.mineTro.minetro.ServerHarness.await;
import static com.mineTro.minetro.ServerHarness.awaitShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;

/** One test per job in JOBS.md, each through MineTro.jar as the server stand-in enables it. */
class JobsTest {
    /**
     * Text that a banned player who has no linked account sees after rejoining, in contrast to a
     * linked player whose join is refused outright.
     */
    private static final String BAN_SCREEN = "ACCOUNT BANNED";

    @Test
    void enableWritesDefaultsAndPostsStartupThenShutdown() throws Exception {
        // The harness built with false logs that no Discord token is set. Even so, the plugin must
        // write all five default files, and the server must still accept a join.
        try (ServerHarness offline = new ServerHarness(false).start()) {
            await(offline.log, line -> line.contains("Discord token not set!"));
            for (String file : List.of("config.yml", "debug.yml", "account-linking.yml", "advancements.yml", "deathmessages.yml")) {
                assertTrue(Files.exists(offline.folder.resolve("plugins/MineTro/" + file)), file);
            }
            assertNotNull(offline.join("Steve"), "the server runs on without Discord");
        }
        try (ServerHarness h = new ServerHarness().start()) {
            await(h.log, line -> line.contains("Successfully connected to Discord as MineTroBot"));
            // The online notice is posted only after the bot has connected. Stopping the server
            // must post the shutdown notice before the Discord side goes away.
            h.awaitDiscord("#chat <-", "Server is now online");
            h.server.stop();
            h.awaitDiscord("#chat <-", "Server is shutting down");
        }
    }

    @Test
    void minetroCommandShowsHelpReloadsAndRefusesWithoutPermission() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            // With no arguments, the console command answers with help that lists the reload
            // subcommand.
            h.console("minetro");
            await(h.consoleReplies, line -> line.contains("/minetro reload"));
            Player steve = h.join("Steve");
            // Steve is not op yet, so the reload is refused. Only after the op command does the
            // same call succeed.
            h.server.performCommand(steve, "/minetro reload");
            awaitShown(steve, "You don't have permission");

            Path config = h.folder.resolve("plugins/MineTro/config.yml");
            // The log level is changed in config.yml before the reload. The assertion on getLevel
            // then proves that reload rereads the file rather than a cached copy.
            Files.writeString(config, Files.readString(config).replace("level: INFO", "level: FINE"));
            h.console("op Steve");
            h.server.performCommand(steve, "/minetro reload");
            awaitShown(steve, "reloaded successfully");
            assertEquals(Level.FINE, h.plugin.getDebugManager().getLevel());
        }
    }

    @Test
    void editedDebugFileChangesTheLevelWhileRunning() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            Path debug = h.folder.resolve("plugins/MineTro/debug.yml");
            // No command is run: the plugin must notice the edited debug.yml by itself and log the
            // reload.
            Files.writeString(debug, Files.readString(debug).replace("level: INFO", "level: SEVERE"));
            await(h.log, line -> line.contains("Reloading changed config: debug"));
            // The level may change after the log line appears, so this loop polls every 50 ms for
            // up to WAIT_MS before the final assertion.
            long end = System.currentTimeMillis() + ServerHarness.WAIT_MS;
            while (h.plugin.getDebugManager().getLevel() != Level.SEVERE && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(Level.SEVERE, h.plugin.getDebugManager().getLevel());
        }
    }

    @Test
    void playerChatReachesTheChatChannel() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            Player steve = h.join("Steve");
            // A listener at LOW priority cancels any message that starts with "muted". The
            // plugin's relay must respect that cancellation and post nothing for such a message.
            h.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler(priority = EventPriority.LOW)
                public void mute(AsyncPlayerChatEvent event) {
                    event.setCancelled(event.getMessage().startsWith("muted"));
                }
            }, h.plugin);
            h.server.chat(steve, "muted words");
            h.server.chat(steve, "hello there @everyone");
            // The relayed @everyone text must not carry the "pings everyone" marker, so the
            // mention cannot notify the channel.
            assertFalse(h.awaitDiscord("#chat <-", "Steve: hello there @everyone").contains("pings everyone"));
            // Checked only after the later message has been posted. Had the muted one been
            // relayed, it would already be among the printed lines.
            assertTrue(h.discord.getPrinted().stream().noneMatch(line -> line.contains("muted words")));
        }
    }

    @Test
    void discordPostsAndEditsReachPlayers() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            Player steve = h.join("Steve");
            // Discord bold (**hi**) reaches players as §l…§r, after a §9[Discord] prefix and the
            // author's name.
            h.discord.handle("post chat member **hi** all");
            awaitShown(steve, "§9[Discord] §7member: §r§lhi§r all");
            h.discord.handle("post chat member first");
            // messageId looks up the ID of the printed post so that the edit below can target that
            // exact message.
            String id = h.messageId(line -> line.startsWith("#chat member") && line.endsWith(": first"));
            awaitShown(steve, "member: §rfirst");
            h.discord.handle("edit " + id + " second");
            // An edited Discord message is shown again with an §e[EDITED] tag ahead of the author.
            awaitShown(steve, "§9[Discord] §e[EDITED] §7member: §rsecond");
        }
    }

    @Test
    void joinAndQuitArePosted() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            Player steve = h.join("Steve");
            h.awaitDiscord("#chat <-", "👋 Steve joined the server");
            h.server.disconnect(steve);
            h.awaitDiscord("#chat <-", "👋 Steve left the server");
        }
    }

    @Test
    void serverBroadcastIsRelayed() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            h.server.runConsoleCommand("broadcast maintenance soon");
            h.awaitDiscord("#chat <-", "🔊 maintenance soon");
        }
    }

    @Test
    void serverLogIsStreamedToTheConsoleChannel() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            h.join("Steve");
            // Log lines reach the console channel inside an ansi code block, and the server's own
            // join line is among them.
            h.awaitDiscord(line -> line.startsWith("#console <-") && line.contains("```ansi") && line.contains("Steve joined the game"));
        }
    }

    @Test
    void consoleChannelPostsRunAsConsoleCommands() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            Player steve = h.join("Steve");
            // A post in the console channel runs as a console command. Here, say both shows to
            // players and comes back to the chat channel as a broadcast.
            h.discord.handle("post console owner say hello players");
            awaitShown(steve, "[Server] hello players");
            h.awaitDiscord("#chat <-", "🔊 [Server] hello players");
        }
    }

    @Test
    void commandsAreLoggedWithPasswordsMasked() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            // The login argument must be masked in the command log. The log is posted as an embed
            // titled Command Executed.
            h.server.performCommand(h.join("Steve"), "/login hunter2");
            String logged = h.awaitDiscord("#console <-", "{Command: ```/login ********```}");
            assertTrue(logged.contains("title=\"Command Executed\""), logged);
        }
    }

    @Test
    void deathsArePosted() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            h.server.die(h.join("Steve"), "Steve fell from a high place");
            h.awaitDiscord("#chat <-", "title=\"💀 Player Death\" description=\"Steve fell from a high place\"");
        }
    }

    @Test
    void advancementsArePosted() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            // The advancement key mine_stone must be posted under its display name, Stone Age.
            h.server.awardAdvancement(h.join("Steve"), "minecraft:story/mine_stone");
            h.awaitDiscord("#chat <-", "description=\"Steve has made the advancement [Stone Age]\"");
        }
    }

    @Test
    void statusEmbedIsCreatedSavedAndSetOffline() throws Exception {
        // The harness is declared outside the try and started inside it, so it is still closed if
        // start throws.
        ServerHarness h = new ServerHarness()
                .set("config.yml", "status-embed.enabled", true)
                .set("config.yml", "status-embed.channel-id", ServerHarness.STATUS);
        try (h) {
            h.start();
            h.awaitDiscord("#status <-", "Status: 🟢 Online");
            await(h.log, line -> line.contains("Created Discord server status embed with ID: "));
            // A pause between creating the embed and stopping the server. The checks that follow
            // need exactly one created status message and an offline edit of it.
            Thread.sleep(1000);
            h.server.stop();
            // Only one status message is ever created, so going offline has to edit that message
            // rather than post a new one.
            assertEquals(1, h.discord.getPrinted().stream().filter(line -> line.startsWith("#status <-")).count());
            String offline = h.messageId(line -> line.startsWith("#status edit") && line.contains("Status: 🔴 Offline"));
            // The message ID of the offline edit is saved into config.yml as message-id. That lets
            // a later start reuse the same message.
            assertTrue(Files.readString(h.folder.resolve("plugins/MineTro/config.yml")).contains("message-id: '" + offline + "'"));
        }
    }

    @Test
    void dmCodeLinksAndUnfreezesThePlayer() throws Exception {
        ServerHarness h = new ServerHarness();
        try (h) {
            // Link events are also sent to the Discord webhook, where the failed link shows up
            // below.
            h.set("account-linking.yml", "logging.webhook", h.discord.getWebhookUrl()).start();
            Player steve = h.join("Steve");
            String code = ServerHarness.linkCode(steve);
            assertTrue(h.plugin.getFreezeManager().isFrozen(steve));
            // Picks a six-digit code that is sure to differ from the real one. One wrong code
            // leaves 4 of the 5 attempts.
            h.discord.handle("dm member " + (code.equals("000000") ? "000001" : "000000"));
            h.awaitDiscord("DM @member <-", "Invalid verification code. 4 attempts remaining.");
            h.awaitDiscord("webhook", "Account Link - Link failed");
            // Waits just over a second before the next DM. RulesTest spaces its code attempts in
            // the same way.
            Thread.sleep(1100);
            h.discord.handle("dm member " + code);
            h.awaitDiscord("DM @member <-", "✅ Successfully linked to Minecraft account: Steve");
            awaitShown(steve, "You are now unfrozen");
            assertFalse(h.plugin.getFreezeManager().isFrozen(steve));
            // The link log records the wrong code first, then the attempt and the success for the
            // right one, in that order.
            assertEquals(List.of("LINK_FAILED", "LINK_ATTEMPT", "LINK_SUCCESS"), loggedActions(h));
        }
    }

    /**
     * Reads the action column of link_log from links.db over its own JDBC connection, outside the
     * plugin. Ordering by id gives the order in which the rows were written.
     */
    private static List<String> loggedActions(ServerHarness h) throws Exception {
        List<String> actions = new ArrayList<>();
        String url = "jdbc:sqlite:" + h.folder.resolve("plugins/MineTro/links.db");
        try (Connection connection = DriverManager.getConnection(url);
             ResultSet rows = connection.createStatement().executeQuery("SELECT action FROM link_log ORDER BY id")) {
            while (rows.next()) {
                actions.add(rows.getString(1));
            }
        }
        return actions;
    }

    @Test
    void linkedPlayerConfirmsOrDeniesInDiscord() throws Exception {
        try (ServerHarness h = new ServerHarness().set("account-linking.yml", "logging.log-channel", ServerHarness.LOGS).start()) {
            // Both players are linked and then leave. Every join below is therefore of an already
            // linked account, which triggers the Discord confirmation flow.
            h.link(h.join("Steve"), "member");
            h.link(h.join("Alex"), "outsider");
            h.server.disconnect(h.server.getPlayer("Steve"));
            h.server.disconnect(h.server.getPlayer("Alex"));

            Player steve = h.join("Steve");
            String confirm = h.messageId(line -> line.startsWith("DM @member <-") && line.contains("auth_confirm:"));
            // The six digits after auth_confirm: are taken from the printed message. The (?s) flag
            // lets .* run across the line breaks of that message.
            String token = h.awaitDiscord(line -> line.contains("message " + confirm)).replaceAll("(?s).*auth_confirm:(\\d{6}).*", "$1");
            // After a pause the player must still be frozen: only the Confirm click may unfreeze
            // him.
            Thread.sleep(1500);
            assertTrue(h.plugin.getFreezeManager().isFrozen(steve), "stays frozen until Confirm");
            h.discord.handle("click member " + confirm + " auth_confirm:" + token);
            awaitShown(steve, "AUTHENTICATED");
            await(h.log, line -> line.contains("Successfully completed authentication and linking for Steve"));
            assertFalse(h.plugin.getFreezeManager().isFrozen(steve));
            h.awaitDiscord("#logs <-", "✅ Steve");

            Player alex = h.join("Alex");
            // Alex's link points at "outsider", which the plugin cannot find. His join therefore
            // ends in a kick and a ❌ entry in the log channel.
            awaitShown(alex, "kicked: §cYour linked Discord account was not found");
            h.awaitDiscord("#logs <-", "❌ Alex");

            h.server.disconnect(steve);
            steve = h.join("Steve");
            // Excludes the earlier confirm message, so the new prompt from the second join is
            // picked.
            String deny = h.messageId(line -> line.startsWith("DM @member <-") && line.contains("auth_deny:") && !line.contains(confirm));
            String denyLine = h.awaitDiscord(line -> line.contains("message " + deny));
            // Clicks the deny button, whose "auth_deny:NNNNNN" ID is cut from the parentheses in
            // the printed message.
            h.discord.handle("click member " + deny + " " + denyLine.replaceAll("(?s).*\\((auth_deny:\\d{6})\\).*", "$1"));
            awaitShown(steve, "kicked: §cAuthentication denied");
        }
    }

    @Test
    void bannedAccountsAreKickedOrRefused() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            // Steve and Alex share one Discord account, so a ban on Alex must also count against
            // Steve.
            h.link(h.join("Steve"), "member");
            h.link(h.join("Alex"), "member");
            h.server.disconnect(h.server.getPlayer("Alex"));
            Files.writeString(h.folder.resolve("banned-players.json"),
                    "[{\"uuid\":\"" + h.server.getOfflinePlayer("Alex").getUniqueId() + "\",\"name\":\"Alex\"}]");
            h.server.disconnect(h.server.getPlayer("Steve"));
            // Steve's join returns null: it is refused at pre-login because an account linked to
            // the same Discord user is banned.
            assertNull(h.join("Steve"), "refused at pre-login: a linked account is banned");

            // Bob has no link. He is banned while online and, on rejoining, gets the ban screen
            // instead of a pre-login refusal.
            Player bob = h.join("Bob");
            Files.writeString(h.folder.resolve("banned-players.json"),
                    "[{\"uuid\":\"" + bob.getUniqueId() + "\",\"name\":\"Bob\"}]");
            h.server.disconnect(bob);
            awaitShown(h.join("Bob"), BAN_SCREEN);
        }
    }

    @Test
    void linkSlashCommandsListRemoveAndClear() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            Player steve = h.join("Steve");
            h.link(steve, "member");
            String uuid = steve.getUniqueId().toString();
            // A moderator may run status. The reply lists each linked player with the UUID in
            // backticks.
            h.discord.handle("slash moderator chat link status user=member");
            h.awaitDiscord("reply to @moderator", "Steve (`" + uuid + "`)");
            // Autocomplete on the first four UUID characters offers "name (uuid)" as the label and
            // the full UUID as the value.
            h.discord.handle("complete admin chat link remove user=member uuid=" + uuid.substring(0, 4));
            h.awaitDiscord("autocomplete for @admin", "Steve (" + uuid + ") = " + uuid);
            h.discord.handle("slash member chat link clear user=member");
            h.awaitDiscord("reply to @member", "You don't have permission to use this command.");
            // Removing the UUID from a user it is not linked to fails and leaves the link in
            // place. Only the matching user below succeeds.
            h.discord.handle("slash admin chat link remove user=admin uuid=" + uuid);
            h.awaitDiscord("reply to @admin", "The specified account is not linked to this user.");
            assertTrue(h.plugin.getAccountLinkingManager().isLinked(steve.getUniqueId()));
            h.discord.handle("slash admin chat link remove user=member uuid=" + uuid);
            h.awaitDiscord("reply to @admin", "Link Removed");
            assertFalse(h.plugin.getAccountLinkingManager().isLinked(steve.getUniqueId()));

            h.server.disconnect(steve);
            h.link(h.join("Steve"), "member");
            // After Steve is relinked, the owner's clear must remove the link; only the start of
            // the reply is checked.
            h.discord.handle("slash owner chat link clear user=member");
            h.awaitDiscord(line -> line.startsWith("reply to @owner"));
            assertFalse(h.plugin.getAccountLinkingManager().isLinked(steve.getUniqueId()));
        }
    }

    @Test
    void freezeTogglesForPermissionHolders() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            Player steve = h.join("Steve");
            Player alex = h.join("Alex");
            h.link(steve, "member");
            h.link(alex, "admin");
            // Alex is linked but not op, so the freeze is refused and Steve stays unfrozen.
            h.server.performCommand(alex, "/freeze Steve");
            awaitShown(alex, "permission");
            assertFalse(h.plugin.getFreezeManager().isFrozen(steve));

            h.console("op Alex");
            h.server.performCommand(alex, "/freeze Steve");
            awaitShown(steve, "You have been frozen by Alex!");
            // Alex must see the confirmation with exactly this colour formatting.
            await(alex.getReceived(), "message: §6Steve has been frozen§6! You cannot move!"::equals);
            assertTrue(h.plugin.getFreezeManager().isFrozen(steve));
            h.server.performCommand(alex, "/freeze Steve");
            awaitShown(steve, "You have been unfrozen by Alex!");
            await(alex.getReceived(), "message: §6Steve has been unfrozen§6"::equals);
            assertFalse(h.plugin.getFreezeManager().isFrozen(steve));
            h.server.performCommand(alex, "/freeze Nobody");
            awaitShown(alex, "Player not found.");
        }
    }

    @Test
    void debugStatusExportAndClear() throws Exception {
        // pasteApi runs before the harness starts. LogExporter reads minetro.mclogs-url only once,
        // when the class loads, so any change to that property has to come first.
        ServerHarness.pasteApi();
        try (ServerHarness h = new ServerHarness().start()) {
            h.console("minetro debug status");
            // Right after start, the debug log holds exactly one entry.
            await(h.consoleReplies, line -> line.contains("Log Entries: §f1"));
            h.console("minetro debug export");
            String url = await(h.consoleReplies, line -> line.contains("Logs uploaded: ")).replaceAll(".*Logs uploaded: ", "");
            // The uploaded URL is fetched, and the served text must contain the debug log's first
            // entry.
            String served = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(served.contains("Debug logging initialized"), served);
            // A second export straight away is refused with a wait notice.
            h.console("minetro debug export");
            await(h.consoleReplies, line -> line.contains("before exporting logs again"));
            h.console("minetro debug clear");
            h.console("minetro debug status");
            // After clear, status reports zero entries, so the status command adds none itself.
            await(h.consoleReplies, line -> line.contains("Log Entries: §f0"));
        }
    }
}
