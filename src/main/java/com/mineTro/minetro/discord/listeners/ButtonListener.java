/*
 * Handles Discord button presses that confirm or deny a pending player login. A button ID starting
 * with "auth_" is split into an action and a token, and the token is resolved to a player UUID
 * through AuthManager's pending map. The player must still be online before anything else happens.
 * Confirm calls AuthManager.completeAuthentication, then moves to the Bukkit main thread to
 * unfreeze the player through FreezeManager, show in-game feedback and edit the Discord message.
 * Deny schedules a kick and edits the message; both edits clear the buttons with setComponents().
 */
package com.mineTro.minetro.discord.listeners;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.features.FreezeManager;
import com.mineTro.minetro.features.account.AuthManager;
import com.mineTro.minetro.libs.jda.api.events.interaction.component.ButtonInteractionEvent;
import com.mineTro.minetro.libs.jda.api.hooks.ListenerAdapter;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ButtonListener extends ListenerAdapter {

    private final MineTro plugin;
    private final AuthManager authManager;
    private final FreezeManager freezeManager;
    private final DebugManager debug;

    public ButtonListener(MineTro plugin, AuthManager authManager, FreezeManager freezeManager, DebugManager debug) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.freezeManager = freezeManager;
        this.debug = debug;
    }

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        String buttonId = event.getButton().getId();
        // Buttons without a custom ID, such as link buttons, report a null ID and are ignored.
        if (buttonId == null) return;

        // Buttons whose ID lacks the "auth_" prefix get no reply at all.
        if (buttonId.startsWith("auth_")) {
            handleAuthButton(event, buttonId);
        }
    }

    private void handleAuthButton(ButtonInteractionEvent event, String buttonId) {
        // The limit of 2 keeps any further colons inside the token, so "auth_confirm:abc:def"
        // gives action "auth_confirm" and token "abc:def". An ID with no colon returns without
        // replying.
        String[] parts = buttonId.split(":", 2);
        if (parts.length < 2) return;

        String action = parts[0];
        String token = parts[1];

        // Find the player by token
        UUID playerId = findPlayerByToken(token);
        if (playerId == null) {
            event.reply("❌ This authentication request has expired or is invalid.")
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // The token resolved, but the UUID is only usable if that player is connected to this
        // server right now.
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            event.reply("❌ The player is no longer online.")
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // Any other "auth_" action passes both checks but matches neither branch, so the button
        // gets no reply.
        if (action.equals("auth_confirm")) {
            handleAuthConfirm(event, player);
        } else if (action.equals("auth_deny")) {
            handleAuthDeny(event, player);
        }
    }

    /**
     * The player is looked up again by UUID, so a player who disconnected since handleAuthButton's
     * check is caught before the authentication future starts.
     */
    private void handleAuthConfirm(ButtonInteractionEvent event, Player player) {
        // Verify player is still online and valid
        Player onlinePlayer = Bukkit.getPlayer(player.getUniqueId());
        if (onlinePlayer == null || !onlinePlayer.isOnline()) {
            debug.warning("DISCORD", "Player is no longer online during authentication confirmation");
            event.reply("❌ Player is no longer online.")
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // Store player UUID for safe reference
        final UUID playerUuid = onlinePlayer.getUniqueId();

        // Use CompletableFuture to handle the async operation
        authManager.completeAuthentication(onlinePlayer)
                .whenComplete((result, error) -> {
                    // Run on the main thread since we're interacting with the Bukkit API
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Get a fresh player reference
                        Player freshPlayer = Bukkit.getPlayer(playerUuid);
                        // The player can leave while the future is pending, so the captured UUID
                        // is resolved again on the main thread. This check runs before the error
                        // check, so an offline player gets the "went offline" edit even when the
                        // future failed.
                        if (freshPlayer == null || !freshPlayer.isOnline()) {
                            debug.warning("DISCORD", "Player went offline during authentication");
                            event.editMessage("❌ Player went offline during authentication.")
                                    .setComponents()
                                    .queue();
                            return;
                        }

                        if (error != null) {
                            // Handle error case
                            debug.warning("AUTH", "Error during authentication: %s", error.getMessage());
                            event.reply("❌ An error occurred during authentication. Please try again.")
                                    .setEphemeral(true)
                                    .queue();
                            return;
                        }

                        // Any exception from unfreezing, titles, logging or the Discord edit lands
                        // in the catch, which replaces the message with a staff notice.
                        try {
                            // Handle success case - now in a safe, synchronized context
                            debug.info("FREEZE", "Attempting to unfreeze player: %s", freshPlayer.getName());

                            // Check if player is actually frozen before trying to unfreeze
                            if (freezeManager.isFrozen(freshPlayer)) {
                                debug.info("FREEZE", "Player %s is frozen, unfreezing...", freshPlayer.getName());
                                // Only a frozen player gets unfrozen, shown the title and chat
                                // message and logged. A player who was not frozen still gets the
                                // Discord success edit but no in-game feedback or log entry.
                                freezeManager.setFrozen(freshPlayer, false);
                                debug.info("FREEZE", "Unfreeze completed for %s", freshPlayer.getName());

                                // Clear any existing titles first
                                freshPlayer.sendTitle("", "", 0, 0, 0);

                                // Show success message with title
                                freshPlayer.sendTitle(
                                        ChatColor.GREEN + "AUTHENTICATED",
                                        ChatColor.GRAY + "Welcome back to the server!",
                                        10, 70, 20  // 0.5s fade-in, 3.5s stay, 1s fade-out
                                );

                                // Send chat message
                                freshPlayer.sendMessage(ChatColor.GREEN + "✅ Your identity has been verified! Welcome back!");
                                // The auth logger can be absent, and then the success is simply
                                // not recorded.
                                if (plugin.getAuthLogger() != null) {
                                    plugin.getAuthLogger().logAuthSuccess(freshPlayer);
                                }
                            } else {
                                debug.fine("FREEZE", "Player %s was not frozen, no need to unfreeze", freshPlayer.getName());
                            }

                            // Update the Discord message
                            event.editMessage("✅ You have been successfully authenticated!")
                                    .setComponents()
                                    .queue();

                        } catch (Exception e) {
                            debug.severe("AUTH", "Error during post-authentication: %s", e.getMessage());
                            e.printStackTrace();
                            event.editMessage("❌ An error occurred after authentication. Please contact staff.")
                                    .setComponents()
                                    .queue();
                        }
                    });
                });
    }

    /**
     * The kick is scheduled on the main thread, but the Discord edit is queued straight away, so
     * the message can say "kicked" before the kick has run. The Player passed in comes from the
     * lookup in handleAuthButton and is not fetched again.
     */
    private void handleAuthDeny(ButtonInteractionEvent event, Player player) {
        // Kick the player
        Bukkit.getScheduler().runTask(plugin, () -> player.kickPlayer(
                ChatColor.RED + "Authentication denied. Please contact staff if this was a mistake."
        ));

        // Update the Discord message
        event.editMessage("❌ Authentication denied. The player has been kicked.")
                .setComponents()
                .queue();
    }

    /**
     * Scans every pending entry in map iteration order and returns the first match, or null when
     * nothing matches. A stored value matches if it equals the token, or if it ends with a colon
     * plus the token, so stored "abc:xyz" matches token "xyz".
     */
    private UUID findPlayerByToken(String token) {
        debug.info("AUTH", "Looking up pending authentication token");
        Map<UUID, String> pendingAuths = authManager.getPendingAuths();
        debug.info("AUTH", "Current pending auth count: %s", pendingAuths.size());

        for (Map.Entry<UUID, String> entry : pendingAuths.entrySet()) {
            String storedToken = entry.getValue();
            if (storedToken.equals(token)) {
                debug.info("AUTH", "Found matching token for player: %s", entry.getKey());
                return entry.getKey();
            } else if (storedToken.endsWith(":" + token)) {
                // Handle stored tokens that carry a prefix before the colon
                debug.info("AUTH", "Found matching partial token for player: %s", entry.getKey());
                return entry.getKey();
            }
        }
        debug.warning("AUTH", "No matching token found");
        return null;
    }
}
