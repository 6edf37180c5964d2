/*
 * Builds the /link slash-command definition with status, remove and clear subcommands, each
 * requiring a Discord user option.
 */
package com.mineTro.minetro.discord.commands;

import com.mineTro.minetro.libs.jda.api.interactions.commands.OptionType;
import com.mineTro.minetro.libs.jda.api.interactions.commands.build.Commands;
import com.mineTro.minetro.libs.jda.api.interactions.commands.build.SlashCommandData;
import com.mineTro.minetro.libs.jda.api.interactions.commands.build.SubcommandData;

/**
 * Defines the structure of the /link slash commands.
 */
public class LinkCommandGroup {

    /**
     * Builds the /link command with all its subcommands.
     *
     * @return The SlashCommandData for the /link command
     */
    public static SlashCommandData build() {
        // The trailing true on the uuid option turns on autocomplete, and DiscordCommandManager
        // routes those events by "link:remove" or "link remove". The subcommand names here must
        // match those handler keys and the permission prefixes.
        return Commands.slash("link", "Manage Minecraft account links")
                .addSubcommands(
                        new SubcommandData("status", "Check account link status for a user")
                                .addOption(OptionType.USER, "user", "The Discord user to check", true),

                        new SubcommandData("remove", "Remove a specific Minecraft account link")
                                .addOption(OptionType.USER, "user", "The Discord user to remove a link from", true)
                                .addOption(OptionType.STRING, "uuid", "The Minecraft UUID to unlink", true, true),

                        new SubcommandData("clear", "Remove all Minecraft account links for a user")
                                .addOption(OptionType.USER, "user", "The Discord user to clear links for", true)
                );
    }
}
