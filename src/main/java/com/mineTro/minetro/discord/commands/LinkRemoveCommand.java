/*
 * Handles the admin slash command that removes one Discord–Minecraft account link, plus the
 * autocomplete that suggests which UUID to remove. handle reads the "user" and "uuid" options and
 * checks that the UUID is linked to that same Discord user. It then records an UNLINK entry
 * through the plugin's link logger, asks AccountLinkingManager to unlink, and answers with an
 * embed that names the player via UsernameCache. handleAutoComplete lists the chosen user's linked
 * accounts, resolves each username asynchronously and offers matching choices whose values are the
 * UUID strings that handle later parses. All of handle's replies are ephemeral, and its error
 * paths answer the interaction too; autocomplete errors answer with an empty choice list.
 */
package com.mineTro.minetro.discord.commands;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.database.DatabaseManager;
import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.features.account.AccountLinkingManager;
import com.mineTro.minetro.features.account.LinkAction;
import com.mineTro.minetro.features.account.UsernameCache;
import com.mineTro.minetro.libs.jda.api.EmbedBuilder;
import com.mineTro.minetro.libs.jda.api.entities.User;
import com.mineTro.minetro.libs.jda.api.events.interaction.command.CommandAutoCompleteInteractionEvent;
import com.mineTro.minetro.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import com.mineTro.minetro.libs.jda.api.interactions.commands.Command;
import com.mineTro.minetro.libs.jda.api.interactions.commands.OptionMapping;
import com.mineTro.minetro.libs.jda.api.interactions.commands.build.OptionData;

import java.awt.Color;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Keeps only final collaborators and no per-event state, so one instance can serve every
 * interaction.
 */
public class LinkRemoveCommand {
    private final DebugManager debug;
    private final AccountLinkingManager accountLinkingManager;
    private final UsernameCache usernameCache;
    private final DatabaseManager databaseManager;
    private final MineTro plugin;

    public LinkRemoveCommand(AccountLinkingManager accountLinkingManager, UsernameCache usernameCache,
            DatabaseManager databaseManager, DebugManager debug) {
        this.accountLinkingManager = accountLinkingManager;
        this.usernameCache = usernameCache;
        this.databaseManager = databaseManager;
        this.debug = debug;
        // Taken from the running plugin instance rather than passed in; handle checks it for null
        // before logging.
        this.plugin = MineTro.getPlugin(MineTro.class);
    }

    public void handle(SlashCommandInteractionEvent event) {
        try {
            // Get the user parameter
            User targetUser = event.getOption("user").getAsUser();
            // The ID string is kept so it can be compared with the Discord ID stored for the UUID.
            String targetUserId = targetUser.getId();

            // Get the UUID from the event
            String uuidString = event.getOption("uuid").getAsString();
            UUID uuid;
            try {
                // UUID.fromString throws IllegalArgumentException on malformed text such as "abc",
                // and this catch turns that into a specific reply instead of the generic error in
                // the outer catch.
                uuid = UUID.fromString(uuidString);
            } catch (IllegalArgumentException e) {
                event.reply("Invalid UUID format.").setEphemeral(true).queue();
                return;
            }

            // Checked synchronously so that an unlinked UUID is reported before any asynchronous
            // work starts.
            if (!accountLinkingManager.isLinked(uuid)) {
                event.reply("❌ No active link found for the specified Minecraft account.").setEphemeral(true).queue();
                return;
            }
            // A UUID linked to another Discord user is not removed under this user's name.
            if (!targetUserId.equals(accountLinkingManager.getDiscordId(uuid).join())) {
                event.reply("Failed to remove link. The specified account is not linked to this user.")
                        .setEphemeral(true).queue();
                return;
            }

            // Log the unlink action
            String adminId = event.getUser().getId();
            String adminName = event.getUser().getName();

            // The entry is written before unlinking, so it is recorded even if unlinkAccount later
            // reports false; the player name is the literal "Unknown" because the username is only
            // looked up after the unlink.
            if (plugin != null && plugin.getAccountLinkLogger() != null) {
                plugin.getAccountLinkLogger().logAction(
                        LinkAction.UNLINK,
                        targetUserId,
                        uuid,
                        "Unknown",
                        String.format("Link removed by admin %s (%s)", adminName, adminId));
            }

            // Proceed with unlinking
            accountLinkingManager.unlinkAccount(uuid).thenCompose(success -> {
                if (success) {
                    // Get the username from the cache
                    return usernameCache.getUsername(uuid).thenAccept(username -> {
                        // A UUID with no cached name still gets an embed, shown as "Unknown".
                        String displayName = (username != null) ? username : "Unknown";

                        EmbedBuilder embed = new EmbedBuilder()
                                .setTitle("✅ Link Removed")
                                .setColor(Color.GREEN)
                                .setDescription(String.format("Removed link between %s and %s (`%s`)",
                                        targetUser.getAsMention(),
                                        displayName,
                                        uuid))
                                .setFooter("Action performed by " + event.getUser().getGlobalName(),
                                        event.getUser().getEffectiveAvatarUrl());

                        event.replyEmbeds(embed.build()).setEphemeral(true).queue();
                    });
                } else {
                    // Reached when the ownership check passed but unlinkAccount completed with
                    // false; the same wording as the ownership failure is reused.
                    event.reply("Failed to remove link. The specified account is not linked to this user.")
                            .setEphemeral(true).queue();
                    // thenCompose needs a future on both branches; an already completed one ends
                    // the chain here.
                    return CompletableFuture.completedFuture(null);
                }
            }).exceptionally(e -> {
                // Reached when unlinkAccount or the username lookup completes exceptionally, or a
                // callback throws; the full throwable is logged only at fine level.
                debug.severe("CORE", "Error unlinking account: %s", uuid);
                debug.fine("CORE", "%s", e);
                event.reply("❌ An error occurred while unlinking the account.").setEphemeral(true).queue();
                return null;
            });
        } catch (Exception e) {
            // Catches anything thrown before the future chain takes over, for example from reading
            // the options or from the join above.
            debug.severe("CORE", "Error in /link remove command", e);
            event.reply("❌ An error occurred while removing the account link.").setEphemeral(true).queue();
        }
    }

    /**
     * Autocomplete for the "uuid" option; it depends on the "user" option already being filled in,
     * because suggestions come from that user's linked accounts.
     */
    public void handleAutoComplete(CommandAutoCompleteInteractionEvent event) {
        try {
            debug.fine("COMMAND", "Handling auto-complete for command: %s", event.getFullCommandName());

            // Log all options for debugging
            event.getOptions().forEach(opt -> debug.fine("COMMAND", "Option '%s' = '%s' (type: %s)",
                    opt.getName(), opt.getAsString(), opt.getType()));

            // Get the user from the option
            OptionMapping userOption = event.getOption("user");
            // Without a chosen user there is nothing to look up, so an empty choice list is sent.
            if (userOption == null) {
                debug.warning("COMMAND", "No user option found in auto-complete event");
                event.replyChoices().queue();
                return;
            }

            // getAsString on a user option yields the Discord user ID, which is the key that
            // getLinkedAccounts expects.
            String userId = userOption.getAsString();
            debug.fine("COMMAND", "User ID from option: %s", userId);
            // Falls back to an empty string so that the filter below lets every choice through.
            String userInput = event.getFocusedOption() != null ? event.getFocusedOption().getValue() : "";
            debug.fine("COMMAND", "Auto-complete for user ID: %s, input: '%s'", userId, userInput);

            // Get the linked accounts for this user
            debug.fine("COMMAND", "Getting linked accounts for user ID: %s", userId);
            // handle is used instead of thenAccept so that a failed lookup is seen here as the
            // throwable and still answered with empty choices.
            accountLinkingManager.getLinkedAccounts(userId).handle((linkedAccounts, throwable) -> {
                if (throwable != null) {
                    debug.severe("COMMAND", "Error getting linked accounts /n%s", throwable);
                    event.replyChoices().queue();
                    return null;
                }
                debug.fine("COMMAND", "Found %d linked accounts for auto-complete", linkedAccounts.size());
                debug.fine("COMMAND", "Found %s linked accounts for user ID %s", linkedAccounts.size(), userId);

                // Get usernames for all linked accounts
                List<CompletableFuture<Command.Choice>> choiceFutures = linkedAccounts.stream()
                        .map(linkedAccount -> {
                            // The UUID string serves as the choice value and as part of its label.
                            String uuidStr = linkedAccount.minecraftUuid().toString();
                            return usernameCache.getUsername(linkedAccount.minecraftUuid())
                                    .thenApply(username -> {
                                        // With a known name the label reads like "Steve (<uuid>)";
                                        // without one it is the bare UUID.
                                        String displayName = username != null
                                                ? String.format("%s (%s)", username, uuidStr)
                                                : uuidStr;
                                        // The value is the UUID string, so selecting a choice
                                        // fills the option with text that handle passes to
                                        // UUID.fromString.
                                        return new Command.Choice(displayName, uuidStr);
                                    });
                        })
                        .collect(Collectors.toList());

                // Wait for all choices to be resolved
                CompletableFuture.allOf(choiceFutures.toArray(new CompletableFuture[0]))
                        .thenRun(() -> {
                            // Get all resolved choices
                            List<Command.Choice> choices = choiceFutures.stream()
                                    .map(CompletableFuture::join)
                                    .filter(choice -> userInput.isEmpty() ||
                                            choice.getName().toLowerCase().contains(userInput.toLowerCase()))
                                    .limit(OptionData.MAX_CHOICES)
                                    .collect(Collectors.toList());

                            // Send the response
                            debug.fine("COMMAND", "Sending %s auto-complete choices", choices.size());
                            // Choices were kept in linked-account order, filtered
                            // case-insensitively on the whole label (so input "STE" keeps "Steve
                            // (...)", and a fragment of a UUID matches too), and capped at
                            // OptionData.MAX_CHOICES; with no linked accounts, allOf completes at
                            // once and an empty list is sent.
                            event.replyChoices(choices)
                                    .queue(
                                            success -> debug.fine("COMMAND",
                                                    "Successfully sent auto-complete choices"),
                                            error -> debug.severe("COMMAND",
                                                    "Failed to send auto-complete choices", error));
                        })
                        .exceptionally(e -> {
                            // allOf completes exceptionally if any username lookup failed, which
                            // skips thenRun and lands here; exceptions thrown inside thenRun land
                            // here too.
                            debug.severe("COMMAND", "Error processing auto-complete choices", e);
                            event.replyChoices().queue();
                            return null;
                        });
                // handle must return a value; it is null because the outcome is sent by the
                // callbacks above.
                return null;
            }).exceptionally(e -> {
                // Catches exceptions thrown inside the handle callback itself, for example while
                // building the choice futures.
                debug.severe("COMMAND", "Error in auto-complete future", e);
                event.replyChoices().queue();
                return null;
            });
        } catch (Exception e) {
            debug.severe("COMMAND", "Unexpected error in UUID autocomplete", e);
            event.replyChoices().queue();
        }
    }

}
