/*
 * Checks the rules beneath the jobs: filtering actions on both relay directions, password masking
 * in the command log, link-code attempt counting and link limits, auth-code expiry and per-address
 * rate limits, bans that follow linked accounts, slash permissions by role, debounced reloads,
 * advancement formatting and the status embed's player list. Most tests go through a fresh
 * ServerHarness and wait for printed Discord lines. A few call managers directly, such as an
 * AuthManager built by hand or BanManager queries, to reach branches that chat alone cannot
 * isolate.
 */
package com.mineTro.minetro;

import static com.mineTro.minetro.ServerHarness.await;
import static com.mineTro.minetro.ServerHarness.awaitShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineTro.minetro.features.account.AuthManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {

    @Nested
    class ChatFiltering {
        @Test
        void replaceActionRewritesWordsPatternsAndUrls() throws Exception {
            try (ServerHarness h = new ServerHarness()
                    .set("config.yml", "filtering.action", "replace")
                    .set("config.yml", "filtering.replace-with", "####")
                    .set("config.yml", "filtering.banned-words", List.of("darn"))
                    .set("config.yml", "filtering.banned-patterns", List.of("f+oo"))
                    .start()) {
                Player steve = h.join("Steve");
                // The banned word matches regardless of case: "DARN" is replaced although the list
                // holds "darn". The player sees the same replaced text as Discord.
                h.server.chat(steve, "this is DARN bad");
                h.awaitDiscord("#chat <-", "Steve: this is #### bad");
                awaitShown(steve, "<Steve> this is #### bad");
                // The pattern f+oo replaces the whole run "ffffoo", not just its last letters.
                h.server.chat(steve, "ffffoo bar");
                h.awaitDiscord("#chat <-", "Steve: #### bar");
                // URLs are replaced with a fixed [URL removed] tag, separate from the configured
                // replace-with text.
                h.server.chat(steve, "see https://example.com/page now");
                h.awaitDiscord("#chat <-", "Steve: see [URL removed] now");
                // Posts from Discord are filtered too before players see them.
                h.discord.handle("post chat member darn it");
                awaitShown(steve, "member: §r#### it");
            }
        }

        @Test
        void blockActionCancelsChatAndTellsPlayersOfBlockedDiscordPosts() throws Exception {
            try (ServerHarness h = new ServerHarness()
                    .set("config.yml", "filtering.banned-words", List.of("darn"))
                    .set("config.yml", "filtering.block-urls.action", "block")
                    .start()) {
                Player steve = h.join("Steve");
                Player alex = h.join("Alex");
                h.server.chat(steve, "darn it");
                h.server.chat(steve, "visit www.example.com");
                h.server.chat(steve, "all good");
                // "all good" is sent after the two blocked messages. Once it has arrived, the two
                // negative checks below cover messages that had their chance to be posted.
                h.awaitDiscord("#chat <-", "Steve: all good");
                awaitShown(alex, "<Steve> all good");
                assertTrue(h.discord.getPrinted().stream().noneMatch(line -> line.contains("darn it") || line.contains("example.com")));
                assertTrue(alex.getReceived().stream().noneMatch(line -> line.contains("darn it") || line.contains("example.com")));

                h.discord.handle("post chat member darn you");
                // A blocked Discord post is not shown. Players are told instead, with the author's
                // name.
                awaitShown(alex, "§c⛔ Blocked a Discord message containing filtered content from: §7member");

                // Each notice reaches the console channel, however many are queued at once
                for (int i = 0; i < 11; i++) {
                    h.server.chat(alex, "darn " + i);
                }
                long end = System.currentTimeMillis() + ServerHarness.WAIT_MS;
                while (noticesFromAlex(h) < 11 && System.currentTimeMillis() < end) {
                    Thread.sleep(100);
                }
                assertEquals(11, noticesFromAlex(h));
            }
        }

        private long noticesFromAlex(ServerHarness h) {
            // Each console post is split into lines, so that several notices merged into one post
            // still count one by one.
            return h.discord.getPrinted().stream().filter(line -> line.startsWith("#console <-"))
                    .flatMap(String::lines).filter(line -> line.equals("🚫 Blocked Minecraft message containing banned word from Alex")).count();
        }
    }

    @Test
    void loginRegisterAndPasswordsAreMaskedInTheCommandLog() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            Player steve = h.join("Steve");
            // The /l alias is masked like login. Both register arguments collapse into one mask, a
            // "password:" keyword masks what follows, and changepassword masks both of its
            // arguments.
            h.server.performCommand(steve, "/l secret1");
            h.server.performCommand(steve, "/register secret2 secret2");
            h.server.performCommand(steve, "/account password: secret3");
            // A word that only resembles a password keyword, "pass" after /help, stays unmasked.
            h.server.performCommand(steve, "/help pass");
            h.server.performCommand(steve, "/changepassword old1 new1");
            h.awaitDiscord("#console <-", "{Command: ```/l ********```}");
            h.awaitDiscord("#console <-", "{Command: ```/register ********```}");
            h.awaitDiscord("#console <-", "{Command: ```/account password: ********```}");
            h.awaitDiscord("#console <-", "{Command: ```/help pass```}");
            h.awaitDiscord("#console <-", "{Command: ```/changepassword ********```}");
        }
    }

    @Nested
    class LinkCodes {
        @Test
        void wrongCodesCountDownToALockoutAndOtherTextOnlyPrompts() throws Exception {
            try (ServerHarness h = new ServerHarness().start()) {
                Player steve = h.join("Steve");
                String code = ServerHarness.linkCode(steve);
                // Picks a six-digit code that is sure to differ from the real one.
                String wrong = code.equals("111111") ? "222222" : "111111";
                // Text that is not a code only prompts for one and costs no attempt, as the first
                // wrong code below still leaves 4.
                h.discord.handle("dm member link me");
                h.awaitDiscord("DM @member <-", "Please enter the 6-digit verification code");
                for (int attempt = 1; attempt <= 5; attempt++) {
                    h.discord.handle("dm member " + wrong);
                    // For attempt 1 through 4, 5 minus attempt remain: 4, 3, 2, 1. The fifth wrong
                    // code starts a 15-minute lockout.
                    h.awaitDiscord("DM @member <-", attempt < 5
                            ? "Invalid verification code. " + (5 - attempt) + " attempts remaining."
                            : "Too many failed attempts. Please try again in 15 minutes.");
                    Thread.sleep(1050);
                }
                // During the lockout even the correct code is refused, and the account stays
                // unlinked.
                h.discord.handle("dm member " + code);
                h.awaitDiscord("DM @member <-", "Too many failed attempts. Please try again later.");
                assertFalse(h.plugin.getAccountLinkingManager().isLinked(steve.getUniqueId()));
            }
        }

        @Test
        void maxLinksPerDiscordIsClampedAndEnforced() throws Exception {
            // A limit of 0 is raised to 1, used for the check and written back to
            // account-linking.yml.
            try (ServerHarness h = new ServerHarness().set("account-linking.yml", "max-links-per-discord", 0).start()) {
                h.link(h.join("Steve"), "member");
                Player alex = h.join("Alex");
                h.discord.handle("dm member " + ServerHarness.linkCode(alex));
                h.awaitDiscord("DM @member <-", "You have reached the maximum number of linked accounts (1)");
                assertFalse(h.plugin.getAccountLinkingManager().isLinked(alex.getUniqueId()));
                assertTrue(Files.readString(h.folder.resolve("plugins/MineTro/account-linking.yml")).contains("max-links-per-discord: 1"));
                h.link(alex, "admin");
                // join waits for the future. A refused new link returns false and leaves Alex's
                // existing link untouched.
                assertFalse(h.plugin.getAccountLinkingManager().linkAccount(alex.getUniqueId(), "900000000000000013").join());
                assertTrue(h.plugin.getAccountLinkingManager().isLinked(alex.getUniqueId()), "a refused link keeps the old one");
            }
        }
    }

    @Test
    void confirmationCodesVerifyOnceExpireAndAreRateLimitedPerAddress() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            UUID steve = h.join("Steve").getUniqueId();
            UUID alex = h.join("Alex").getUniqueId();
            // Carl joins from a different address from the other two, which is the case the
            // rate-limit checks below compare against.
            UUID carl = h.server.join("Carl", "127.0.0.2").getUniqueId();
            // A separate AuthManager, so its codes and counters start empty. It is shut down at
            // the end of the test.
            AuthManager auth = new AuthManager(h.plugin, h.plugin.getJDA(), h.plugin.getAccountLinkingManager());

            String code = auth.generateAuthCode(steve);
            assertTrue(auth.verifyAuthCode(steve, code));
            // A code succeeds once; a second check of the same code fails.
            assertFalse(auth.verifyAuthCode(steve, code), "a code is used once");

            code = auth.generateAuthCode(steve);
            // Reflection sets Steve's expiry 1 ms in the past, so expiry is tested without waiting
            // out the real lifetime.
            Field expiries = AuthManager.class.getDeclaredField("authExpiryTimes");
            expiries.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<UUID, Long> expiryTimes = (Map<UUID, Long>) expiries.get(auth);
            expiryTimes.put(steve, System.currentTimeMillis() - 1);
            assertFalse(auth.verifyAuthCode(steve, code), "an expired code fails");
            // A failed expired check also leaves no pending auth for the player.
            assertFalse(auth.hasPendingAuth(h.server.getPlayer(steve)));

            // Alex's and Carl's codes are issued before the failures, so only the rate limit can
            // explain a later refusal.
            String alexCode = auth.generateAuthCode(alex);
            String carlCode = auth.generateAuthCode(carl);
            code = auth.generateAuthCode(steve);
            for (int i = 0; i < 5; i++) {
                assertFalse(auth.verifyAuthCode(steve, code.equals("000000") ? "000001" : "000000"));
            }
            // After five wrong codes, even Steve's correct code fails.
            assertFalse(auth.verifyAuthCode(steve, code), "five failures block the address");
            assertFalse(auth.verifyAuthCode(alex, alexCode), "players on the same address share the limit");
            assertTrue(auth.verifyAuthCode(carl, carlCode), "another address is not limited");
            auth.shutdown();
        }
    }

    @Test
    void banChecksFollowLinkedAccounts() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            Player steve = h.join("Steve");
            Player alex = h.join("Alex");
            Player bob = h.join("Bob");
            h.link(steve, "member");
            h.link(alex, "member");
            h.link(bob, "admin");
            Files.writeString(h.folder.resolve("banned-players.json"), "[{\"uuid\":\"" + alex.getUniqueId() + "\",\"name\":\"Alex\"}]");
            // Steve is banned by way of Alex, through their shared Discord account. The same holds
            // when asking by a Discord ID string, while Bob's separate link and the other ID
            // report no ban.
            assertTrue(h.plugin.getBanManager().hasAnyBannedAccounts(steve.getUniqueId()));
            assertTrue(h.plugin.getBanManager().hasAnyBannedAccounts("900000000000000013"));
            assertFalse(h.plugin.getBanManager().hasAnyBannedAccounts(bob.getUniqueId()));
            assertFalse(h.plugin.getBanManager().hasAnyBannedAccounts("900000000000000011"));

            // Truncated JSON, with its modified time moved two seconds ahead so the file looks
            // newer than the last read. Parsing it fails, and Alex's ban must stay in force.
            Path bans = Files.writeString(h.folder.resolve("banned-players.json"), "[{\"uuid\":\"" + alex.getUniqueId());
            Files.setLastModifiedTime(bans, FileTime.fromMillis(System.currentTimeMillis() + 2000));
            assertTrue(h.plugin.getBanManager().hasAnyBannedAccounts(alex.getUniqueId()), "a half-written ban list keeps the bans read");
        }
    }

    @Test
    void slashCommandPermissionsFollowTheMembersRoles() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            h.discord.handle("slash member chat link status user=member");
            // A member may not view status, and a moderator may not clear. An admin's clear gets a
            // reply without the permission refusal.
            h.awaitDiscord("reply to @member", "You don't have permission to use this command.");
            h.discord.handle("slash moderator chat link clear user=member");
            h.awaitDiscord("reply to @moderator", "You don't have permission to use this command.");
            h.discord.handle("slash admin chat link clear user=member");
            h.awaitDiscord(line -> line.startsWith("reply to @admin") && !line.contains("permission"));
        }
    }

    @Test
    void configChangesWithinASecondAreDebounced() throws Exception {
        try (ServerHarness h = new ServerHarness().start()) {
            Player steve = h.join("Steve");
            // Lets over a second pass since start before the two quick changes.
            Thread.sleep(1100);
            FileConfiguration main = h.plugin.getConfigManager().getMainConfig();
            main.set("filtering.banned-words", List.of("alpha"));
            // The first notice applies the in-memory list with "alpha". The second comes within a
            // second and is skipped, so alpha stays banned and beta is relayed.
            h.plugin.onConfigFileChanged("config");
            main.set("filtering.banned-words", List.of("beta"));
            h.plugin.onConfigFileChanged("config");
            h.server.chat(steve, "alpha");
            h.server.chat(steve, "beta");
            h.awaitDiscord("#chat <-", "Steve: beta");
            assertTrue(h.discord.getPrinted().stream().noneMatch(line -> line.contains("Steve: alpha")));
        }
    }

    @Nested
    class Advancements {
        @Test
        void namesAndTypeColoursWithoutAnEmbedSection() throws Exception {
            try (ServerHarness h = new ServerHarness().start()) {
                Player steve = h.join("Steve");
                h.server.awardAdvancement(steve, "minecraft:nether/find_fortress");
                // Without an embed section, the verb and colour follow the advancement type: task,
                // goal or challenge. The name is title-cased from the key's last path part.
                h.awaitDiscord("#chat <-", "description=\"Steve has made the advancement [Find Fortress]\" color=#55aaff");
                h.server.awardAdvancement(steve, "minecraft:goal/reach_the_end");
                h.awaitDiscord("#chat <-", "description=\"Steve has reached the goal [Reach The End]\" color=#55ff55");
                h.server.awardAdvancement(steve, "minecraft:challenge/arbalistic");
                h.awaitDiscord("#chat <-", "description=\"Steve has completed the challenge [Arbalistic]\" color=#ffaa00");
            }
        }

        @Test
        void embedSectionSetsPresetAndColourAndExclusionsDropPosts() throws Exception {
            try (ServerHarness h = new ServerHarness()
                    .set("advancements.yml", "embed.preset", "detailed")
                    .set("advancements.yml", "embed.color", "#123456")
                    .set("advancements.yml", "included-namespaces", List.of("minecraft:"))
                    .set("advancements.yml", "excluded-advancements", List.of("minecraft:story/root"))
                    .start()) {
                Player steve = h.join("Steve");
                // The recipe is dropped even though its namespace is included, root is dropped by
                // the exclusion list, and custom: is outside the included namespaces. Only
                // smelt_iron is posted.
                h.server.awardAdvancement(steve, "minecraft:recipes/misc/bread");
                h.server.awardAdvancement(steve, "minecraft:story/root");
                h.server.awardAdvancement(steve, "custom:quest/done");
                h.server.awardAdvancement(steve, "minecraft:story/smelt_iron");
                String post = h.awaitDiscord("#chat <-", "title=\"Steve has made the advancement [Acquire Hardware]\"");
                // The detailed preset puts the sentence in the title and "Achieved by" in the
                // description, adds Player and Advancement fields, and uses the configured colour.
                assertTrue(post.contains("description=\"Achieved by Steve\" color=#123456 {Player: Steve} {Advancement: Acquire Hardware}"), post);
                assertEquals(1, h.discord.getPrinted().stream().filter(line -> line.contains("made the advancement")).count());
            }
        }
    }

    @Test
    void statusEmbedListsPlayersWithTheirDiscordNames() throws Exception {
        try (ServerHarness h = new ServerHarness()
                .set("config.yml", "status-embed.enabled", true)
                .set("config.yml", "status-embed.channel-id", ServerHarness.STATUS)
                .set("config.yml", "status-embed.update-interval", 5)
                .start()) {
            h.link(h.join("Steve"), "member");
            h.join("Alex");
            // With a 5-second interval the embed is edited until it shows both players, out of 20.
            String update = await(h.discord.getPrinted(), line -> line.startsWith("#status edit") && line.contains("{Players: 2/20}"));
            // A linked player is listed with his Discord name and an unlinked one by name alone.
            assertTrue(update.contains("• Steve (Discord: member)") && update.contains("• Alex"), update);
            // TPS must print with two decimals and lie between 10.00 and 20.99.
            assertTrue(update.matches("(?s).*\\{TPS: (1\\d|20)\\.\\d\\d}.*"), update);
        }
    }
}
