/*
 * Answers a slash command with an embed that lists every Minecraft account linked to a Discord
 * user, and uses the invoker when no user is given. AccountLinkingManager supplies the links,
 * UsernameCache resolves each player's name asynchronously, and each resolved entry is appended to
 * one shared EmbedBuilder under a lock. The total count and timestamp are added, and the ephemeral
 * reply is sent, only after all lookups finish. Failures while fetching links or usernames are
 * logged through DebugManager and answered with an ephemeral error message.
 */
package com.mineTro.minetro.discord.commands;

import com.mineTro.minetro.database.DatabaseManager;
import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.features.account.AccountLinkingManager;
import com.mineTro.minetro.features.account.UsernameCache;
import com.mineTro.minetro.libs.jda.api.EmbedBuilder;
import com.mineTro.minetro.libs.jda.api.entities.User;
import com.mineTro.minetro.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import com.mineTro.minetro.libs.jda.api.interactions.commands.OptionMapping;
import com.mineTro.minetro.utils.EmbedHelper;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * Keeps only final collaborators; all per-request data lives in local variables and lambdas inside
 * handle.
 */
public class LinkStatusCommand {
    private final DebugManager debug;
    private final AccountLinkingManager accountLinkingManager;
    private final UsernameCache usernameCache;
    private final DatabaseManager databaseManager;

    public LinkStatusCommand(
            AccountLinkingManager accountLinkingManager,
            UsernameCache usernameCache,
            DatabaseManager databaseManager,
            DebugManager debug) {
        this.accountLinkingManager = accountLinkingManager;
        this.usernameCache = usernameCache;
        this.databaseManager = databaseManager;
        this.debug = debug;
    }

    public void handle(SlashCommandInteractionEvent event) {
        try {
            // Get the target user (or self if no user specified)
            User targetUser = event.getOption("user", event.getUser(), OptionMapping::getAsUser);

            debug.info("ACCOUNT_LINK", "Fetching account status for Discord user %s (%s)",
                    targetUser.getName(), targetUser.getId());

            // Get all linked accounts for the target user
            accountLinkingManager.getLinkedAccounts(targetUser.getId())
                    .thenAccept(linkedAccounts -> {
                        // A null list is treated like an empty one, so the embed path below always
                        // has at least one account.
                        if (linkedAccounts == null || linkedAccounts.isEmpty()) {
                            debug.fine("ACCOUNT_LINK", "No linked accounts found for user %s", targetUser.getId());
                            event.reply("No linked accounts found for " + targetUser.getAsMention() + ".")
                                    .setEphemeral(true)
                                    .queue();
                            return;
                        }

                        debug.fine("ACCOUNT_LINK", "Found %d linked accounts for user %s",
                                linkedAccounts.size(), targetUser.getId());

                        // Create the embed
                        EmbedBuilder embed = EmbedHelper.embed(
                                EmbedHelper.EmbedType.INFO,
                                "Account Link Status",
                                "Linked accounts for " + targetUser.getAsMention(),
                                null,
                                "Requested by " + event.getUser().getGlobalName(),
                                null,
                                false
                        ).setFooter("Requested by " + event.getUser().getGlobalName(), event.getUser().getEffectiveAvatarUrl());

                        // Formatter for the link timestamps
                        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(
                                FormatStyle.MEDIUM, FormatStyle.SHORT)
                                .withLocale(Locale.US)
                                .withZone(ZoneId.systemDefault());

                        // Add each linked account to the embed
                        CompletableFuture<?>[] futures = linkedAccounts.stream()
                                .map(linkedAccount -> usernameCache.getUsername(linkedAccount.minecraftUuid())
                                        .thenAccept(username -> {
                                            // Username callbacks can complete on different
                                            // threads, so the lock serialises appends to the
                                            // shared builder; entries appear in the order the
                                            // lookups finish, not in list order.
                                            synchronized (embed) {
                                                String displayName = (username != null) ? username : "Unknown";
                                                // linkedAt is read as epoch milliseconds.
                                                String formattedDate = formatter.format(Instant.ofEpochMilli(linkedAccount.linkedAt()));
                                                // Each entry starts with a newline, so the entries
                                                // sit on separate lines under the "Linked accounts
                                                // for" text, as "- Steve (`<uuid>`) - Linked:
                                                // <date>".
                                                embed.appendDescription(String.format("\n- %s (`%s`) - Linked: %s",
                                                        displayName,
                                                        linkedAccount.minecraftUuid(),
                                                        formattedDate
                                                ));
                                            }
                                        }))
                                .toArray(CompletableFuture[]::new);

                        // Wait for all the username lookups to complete, then send the reply
                        CompletableFuture.allOf(futures)
                                .thenRun(() -> {
                                    // Add a total count field
                                    embed.addField("Total Accounts", String.valueOf(linkedAccounts.size()), true);
                                    // Runs only after every append has finished; for three
                                    // accounts the embed holds three lines and a "Total Accounts"
                                    // field of "3".
                                    embed.setTimestamp(Instant.now());


                                            // A failure to deliver the reply is only logged,
                                            // because the interaction cannot be answered another
                                            // way at this point.
                                            event.replyEmbeds(embed.build())
                                                    .setEphemeral(true)
                                                    .queue(
                                                            success -> debug.fine("ACCOUNT_LINK",
                                                                    "Successfully sent account status for user %s",
                                                                    targetUser.getId()),
                                                            error -> debug.warning("ACCOUNT_LINK",
                                                                    "Failed to send account status for user %s: %s",
                                                                    targetUser.getId(), error.getMessage())
                                                    );
                                        })
                                .exceptionally(e -> {
                                    // A failed username lookup skips thenRun above; the user is
                                    // still answered.
                                    debug.severe("ACCOUNT_LINK", "Error looking up usernames for user %s: %s",
                                            targetUser.getId(), e.getMessage());
                                    event.reply("An error occurred while fetching account links.")
                                            .setEphemeral(true)
                                            .queue();
                                    return null;
                                });
                            }).exceptionally(e -> {
                                // Reached when getLinkedAccounts fails or the thenAccept callback
                                // throws, for example while building the embed or the lookup
                                // futures.
                                debug.severe("ACCOUNT_LINK",
                                        "Error fetching linked accounts for user %s: %s",
                                        targetUser.getId(), e.getMessage());
                                // The full throwable goes only to fine-level output, while the
                                // severe line above carries just the message.
                                debug.fine("ACCOUNT_LINK", "Stack trace for error fetching linked accounts: ", e);

                                event.reply("An error occurred while fetching account links.")
                                        .setEphemeral(true)
                                        .queue();
                                return null;
                            });

                } catch (Exception e) {
                    // Catches synchronous failures before any future is involved, such as errors
                    // while reading the option or starting the lookup.
                    debug.severe("ACCOUNT_LINK", "Unexpected error in /link status command: %s", e.getMessage());
                    debug.fine("ACCOUNT_LINK", "Stack trace for unexpected error: ", e);

                    event.reply("An error occurred while processing your request.")
                            .setEphemeral(true)
                            .queue();
                }
            }
        }
