/*
 * Routes Discord slash-command and autocomplete events to handler callbacks stored in two maps
 * keyed by command string. Callers fill the maps through registerCommandHandler and
 * registerAutoCompleteHandler. They then call registerCommands, which sends the /link definition
 * from LinkCommandGroup, logs which subcommands have handlers, and adds this object as a JDA
 * listener. For each event the lookup tries the "command:sub" key, then "command sub", and for
 * slash commands also the bare command name. A slash handler runs only after a permission check on
 * the colon form; an unmatched event gets an ephemeral reply or an empty choice list.
 */
package com.mineTro.minetro.discord.commands;

import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.libs.jda.api.JDA;
import com.mineTro.minetro.libs.jda.api.Permission;
import com.mineTro.minetro.libs.jda.api.events.interaction.command.CommandAutoCompleteInteractionEvent;
import com.mineTro.minetro.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import com.mineTro.minetro.libs.jda.api.hooks.ListenerAdapter;
import com.mineTro.minetro.libs.jda.api.interactions.commands.build.SlashCommandData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Manages Discord slash command registration and handling.
 */
public class DiscordCommandManager extends ListenerAdapter {
    /**
     * Keys are "name:sub", "name sub" or a bare command name. The value receives the event and the
     * colon-form command string, whichever key matched.
     */
    private final Map<String, BiConsumer<SlashCommandInteractionEvent, String>> commandHandlers;
    /**
     * Uses the same key forms as commandHandlers, except that autocomplete lookups never fall back
     * to a bare command name.
     */
    private final Map<String, BiConsumer<CommandAutoCompleteInteractionEvent, String>> autoCompleteHandlers;
    private final DebugManager debug;

    /**
     * Constructs a new DiscordCommandManager.
     *
     * @param debug The debug manager for logging
     */
    public DiscordCommandManager(DebugManager debug) {
        this.debug = debug;
        this.commandHandlers = new HashMap<>();
        this.autoCompleteHandlers = new HashMap<>();
    }

    /**
     * Registers all Discord commands with the JDA instance.
     */
    public void registerCommands(JDA jda) {
        // Exceptions thrown while building or sending the request are logged by the catch below. A
        // rejected registration arrives later in the queue error callback instead.
        try {
            // Register the main link command group
            SlashCommandData linkCommand = LinkCommandGroup.build();

            // Debug: Show what we're about to register
            debug.fine("DISCORD_CMD", "===== Registering Commands =====");
            debug.fine("DISCORD_CMD", "Registering slash command: /%s", linkCommand.getName());
            debug.fine("DISCORD_CMD", "Subcommands:");
            // Reports, for each subcommand, whether a handler exists under either key form; for
            // example, status is checked as "link:status" and "link status". Only handlers
            // registered before this call are seen.
            linkCommand.getSubcommands().forEach(sub -> {
                String fullCmd = linkCommand.getName() + ":" + sub.getName();
                String spaceCmd = linkCommand.getName() + " " + sub.getName();
                boolean hasColonHandler = commandHandlers.containsKey(fullCmd);
                boolean hasSpaceHandler = commandHandlers.containsKey(spaceCmd);
                debug.fine("DISCORD_CMD", "- /%s %s (handlers - colon: %b, space: %b)",
                    linkCommand.getName(), sub.getName(), hasColonHandler, hasSpaceHandler);
            });

            // Debug: List all registered command handlers
            debug.fine("DISCORD_CMD", "All registered command handlers:");
            // An empty map is logged at SEVERE, so it shows even at the debug manager's default
            // WARNING level. With no handlers, every slash command gets the "not implemented"
            // reply.
            if (commandHandlers.isEmpty()) {
                debug.severe("DISCORD_CMD", "  [No command handlers registered]");
            } else {
                commandHandlers.keySet().forEach(cmd ->
                    debug.fine("DISCORD_CMD", "  - %s", cmd));
            }

            // Register the commands with Discord
            jda.updateCommands()
                    .addCommands(linkCommand)
                    .queue(
                            success -> {
                                // Runs later on a JDA callback once Discord accepts the update. It
                                // then fetches the command list back to log what Discord actually
                                // holds.
                                debug.info("DISCORD_CMD", "Successfully registered slash commands with Discord");
                                // Log the current registered commands for verification
                                jda.retrieveCommands().queue(commands -> {
                                    debug.fine("DISCORD_CMD", "Currently registered commands:");
                                    commands.forEach(cmd -> {
                                        debug.fine("DISCORD_CMD", "- /%s%s",
                                            cmd.getName(),
                                            cmd.getSubcommands().isEmpty() ? "" :
                                            String.format(" (%d subcommands)", cmd.getSubcommands().size()));
                                        cmd.getSubcommands().forEach(sub ->
                                            debug.fine("DISCORD_CMD", "  - /%s %s",
                                                cmd.getName(), sub.getName()));
                                    });
                                });
                            },
                            error -> {
                                // The message and the full trace are both logged because this
                                // callback is the only place a rejected registration shows up.
                                debug.severe("DISCORD_CMD", "Failed to register slash commands: %s", error.getMessage());
                                debug.severe("DISCORD_CMD", "Stack trace: %s", getStackTraceAsString(error));
                            }
                    );

            // Register the command event listener
            jda.addEventListener(this);
            // Logged as soon as the listener is added, which can happen before the queued
            // registration above completes.
            debug.info("DISCORD_CMD", "Registered command event listeners");

        } catch (Exception e) {
            debug.severe("DISCORD_CMD", "Error in registerCommands: %s", e.getMessage());
            debug.severe("DISCORD_CMD", "Stack trace: %s", getStackTraceAsString(e));
        }
    }

    /**
     * Called by JDA for each slash command once registerCommands has added this listener.
     */
    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        String command = event.getName();
        String subcommand = event.getSubcommandName();
        // With no subcommand the keys become "link:" and "link " with a trailing separator. The
        // bare-name fallback below runs only when a subcommand exists, so a handler stored as
        // plain "link" is never found for a command without one.
        String fullCommand = command + ":" + (subcommand != null ? subcommand : "");
        String spaceCommand = command + " " + (subcommand != null ? subcommand : "");

        debug.fine("DISCORD_CMD", "===== Command Received =====");
        debug.fine("DISCORD_CMD", "Command: %s", command);
        debug.fine("DISCORD_CMD", "Subcommand: %s", subcommand);
        debug.fine("DISCORD_CMD", "Full Command: %s", fullCommand);
        debug.fine("DISCORD_CMD", "Space Command: %s", spaceCommand);
        debug.fine("DISCORD_CMD", "Available handlers: %s", commandHandlers.keySet());
        debug.fine("DISCORD_CMD", "Event: %s", event.getCommandString());

        // Try to find a handler for the colon format first
        BiConsumer<SlashCommandInteractionEvent, String> handler = commandHandlers.get(fullCommand);

        // If no colon handler found, try space format
        if (handler == null) {
            System.out.println("[MineTro] No colon handler found, trying space format");
            handler = commandHandlers.get(spaceCommand);
        }

        // If still no handler and this is a subcommand, try just the base command
        if (handler == null && subcommand != null) {
            debug.fine("DISCORD_CMD", "No subcommand handler found, trying just command name");
            handler = commandHandlers.get(command);
        }

        // The handler and the permission check both get fullCommand in colon form, even when the
        // match came from the space or bare key. For example, a handler stored as "link" receives
        // "link:status" for /link status.
        if (handler != null) {
            // Check if the user has the required permissions
            if (hasRequiredPermission(event, fullCommand)) {
                debug.fine("DISCORD_CMD", "Executing handler for: %s", fullCommand);
                handler.accept(event, fullCommand);
            } else {
                debug.warning("DISCORD_CMD", "Permission denied for command: %s", fullCommand);
                event.reply("You don't have permission to use this command.").setEphemeral(true).queue();
            }
        } else {
            debug.warning("DISCORD_CMD", "No handler found for command: %s", fullCommand);
            debug.fine("DISCORD_CMD", "Available handlers: %s", commandHandlers.keySet());
            // Every unmatched command still gets an ephemeral reply, visible only to the caller,
            // so the interaction is answered.
            event.reply("Command not implemented yet: " + fullCommand).setEphemeral(true).queue();
        }
    }

    /**
     * Handles auto-complete interactions for slash commands.
     */
    @Override
    public void onCommandAutoCompleteInteraction(CommandAutoCompleteInteractionEvent event) {
        String command = event.getName();
        String subcommand = event.getSubcommandName();
        String fullCommand = command + ":" + (subcommand != null ? subcommand : "");
        String spaceCommand = command + " " + (subcommand != null ? subcommand : "");

        debug.fine("DISCORD_CMD", "===== Auto-Complete Event =====");
        debug.fine("DISCORD_CMD", "Command: %s", command);
        debug.fine("DISCORD_CMD", "Subcommand: %s", subcommand);
        debug.fine("DISCORD_CMD", "Full Command: %s", fullCommand);
        debug.fine("DISCORD_CMD", "Space Command: %s", spaceCommand);
        debug.fine("DISCORD_CMD", "Available auto-complete handlers: %s", autoCompleteHandlers.keySet());

        // Try to find a handler for the colon format first
        BiConsumer<CommandAutoCompleteInteractionEvent, String> handler = autoCompleteHandlers.get(fullCommand);

        // If no colon handler found, try space format
        if (handler == null) {
            System.out.println("[MineTro] No colon handler found, trying space format");
            handler = autoCompleteHandlers.get(spaceCommand);
        }

        // The log compares handler identity to tell which key matched; the handler itself still
        // receives the colon form.
        if (handler != null) {
            debug.fine("DISCORD_CMD", "Found auto-complete handler for: %s",
                handler == autoCompleteHandlers.get(fullCommand) ? fullCommand : spaceCommand);
            handler.accept(event, fullCommand);
        } else {
            debug.warning("DISCORD_CMD", "No auto-complete handler found for command: %s", fullCommand);
            debug.fine("DISCORD_CMD", "Available auto-complete handlers: %s", autoCompleteHandlers.keySet());
            // Sends an empty choice list, so the autocomplete request is answered even when no
            // handler exists.
            event.replyChoices().queue();
        }
    }

    /**
     * Registers a command handler for a specific slash command.
     */
    public void registerCommandHandler(String command, BiConsumer<SlashCommandInteractionEvent, String> handler) {
        // A later call with the same key replaces the earlier handler. The key must use one of the
        // forms the event methods build, such as "link:remove".
        commandHandlers.put(command, handler);
    }

    /**
     * Registers an auto-complete handler for a specific command option.
     */
    public void registerAutoCompleteHandler(String command, BiConsumer<CommandAutoCompleteInteractionEvent, String> handler) {
        // A later call with the same key replaces the earlier handler; only the colon and space
        // key forms are ever looked up.
        autoCompleteHandlers.put(command, handler);
    }

    /**
     * Captures the printed trace, including any cause chain, as a string so it goes through the
     * debug logger rather than standard error.
     */
    private String getStackTraceAsString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Checks if a user has the required permissions to use a command.
     */
    private boolean hasRequiredPermission(SlashCommandInteractionEvent event, String fullCommand) {
        // Outside a guild there is no member; the server owner always has permission
        if (event.getMember() == null) return false;
        if (event.getMember().isOwner()) return true;

        // Define required permissions for different commands
        if (fullCommand.startsWith("link:remove") || fullCommand.startsWith("link:clear")) {
            // Matching is by prefix on the colon form, so "link:remove" and "link:clear" need
            // Manage Server, and so would any longer key that starts with either.
            return event.getMember().hasPermission(Permission.MANAGE_SERVER);
        } else if (fullCommand.startsWith("link:status")) {
            // Status requires either kick permission or admin
            return event.getMember().hasPermission(Permission.KICK_MEMBERS) ||
                   event.getMember().hasPermission(Permission.ADMINISTRATOR);
        }

        // All other commands are denied
        return false;
    }
}
