/*
 * Clears every Minecraft account link of one Discord user and reports the result as an ephemeral
 * embed. The work runs as an asynchronous chain. It fetches the user's links from
 * AccountLinkingManager, looks up and stores each linked UUID's name in UsernameCache, then asks
 * the manager to clear the links. The count the manager returns chooses the embed, and a failure
 * at any stage ends in a single ephemeral error reply.
 */
package com.mineTro.minetro.discord.commands;

import com.mineTro.minetro.features.account.AccountLinkingManager;
import com.mineTro.minetro.features.account.UsernameCache;
import com.mineTro.minetro.libs.jda.api.EmbedBuilder;
import com.mineTro.minetro.libs.jda.api.entities.User;
import com.mineTro.minetro.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import com.mineTro.minetro.libs.jda.api.interactions.commands.OptionMapping;

import java.awt.Color;
import java.util.concurrent.CompletableFuture;

/**
 * Handles the /link clear command to remove all linked Minecraft accounts for a user.
 */
public class LinkClearCommand {
    private final AccountLinkingManager accountLinkingManager;
    private final UsernameCache usernameCache;

    /**
     * Constructs a new LinkClearCommand.
     *
     * @param accountLinkingManager The account linking manager
     * @param usernameCache The username cache
     */
    public LinkClearCommand(AccountLinkingManager accountLinkingManager,
                           UsernameCache usernameCache) {
        this.accountLinkingManager = accountLinkingManager;
        this.usernameCache = usernameCache;
    }

    /**
     * Handles the clear subcommand.
     *
     * @param event The slash command interaction event
     */
    public void handle(SlashCommandInteractionEvent event) {
        try {
            // Falls back to the invoking user when the option is absent. /link clear declares the
            // option as required, so normally the chosen user is used.
            User targetUser = event.getOption("user", event.getUser(), OptionMapping::getAsUser);

            // Look up the user's links before clearing them
            accountLinkingManager.getLinkedAccounts(targetUser.getId())
                    .thenCompose(linkedAccounts -> {
                        // With no links, the name lookups and the clear call are both skipped, and
                        // the reply below shows the no-accounts message.
                        if (linkedAccounts == null || linkedAccounts.isEmpty()) {
                            return CompletableFuture.completedFuture(0);
                        }

                        // First, ensure we have all usernames cached
                        CompletableFuture<?>[] nameFutures = linkedAccounts.stream()
                                .map(linkedAccount ->
                                        usernameCache.getUsername(linkedAccount.minecraftUuid())
                                                .thenAccept(username -> {
                                                    // Each non-null name returned is written back into
                                                    // the cache before any link is removed; null names
                                                    // are not stored.
                                                    if (username != null) {
                                                        usernameCache.cacheUsername(linkedAccount.minecraftUuid(), username);
                                                    }
                                                })
                                ).toArray(CompletableFuture[]::new);

                        // The clear starts only after every name lookup has finished. If any
                        // lookup fails, allOf fails, no links are cleared, and the exceptionally
                        // handler replies with the error.
                        return CompletableFuture.allOf(nameFutures)
                                .thenCompose(v -> accountLinkingManager.clearLinksForUser(targetUser.getId()));
                    })
                    .thenAccept(removedCount -> {
                        // A count of 2 gives a green embed reporting 2 removed accounts with a
                        // field showing 2; a count of 0 gives a yellow embed.
                        EmbedBuilder embed = new EmbedBuilder()
                                .setTitle("Account Links Cleared")
                                .setColor(removedCount > 0 ? Color.GREEN : Color.YELLOW);

                        if (removedCount > 0) {
                            embed.setDescription(String.format(
                                    "✅ Successfully removed %d linked account(s) for %s",
                                    removedCount, targetUser.getAsMention()));

                            // Add a field with info about what was removed
                            embed.addField("Accounts Unlinked", String.valueOf(removedCount), true);
                        } else {
                            embed.setDescription("❌ No linked accounts found for " + targetUser.getAsMention());
                        }

                        // Add footer with the user who performed the action
                        embed.setFooter("Requested by " + event.getUser().getName(), event.getUser().getEffectiveAvatarUrl());

                        event.replyEmbeds(embed.build()).setEphemeral(true).queue();
                    })
                    .exceptionally(error -> {
                        // Catches a failure from any earlier stage, including the lookups, the
                        // clear and the embed reply. Returning null completes the chain normally.
                        event.reply("❌ An error occurred while clearing links: " + error.getMessage())
                                .setEphemeral(true).queue();
                        return null;
                    });

        } catch (Exception e) {
            // Covers only exceptions thrown before the asynchronous chain is set up, such as the
            // option lookup or the getLinkedAccounts call itself throwing.
            event.reply("❌ An unexpected error occurred: " + e.getMessage())
                    .setEphemeral(true).queue();
        }
    }
}
