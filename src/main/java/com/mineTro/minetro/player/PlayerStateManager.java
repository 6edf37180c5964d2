package com.mineTro.minetro.player;

import com.mineTro.minetro.MineTro;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * Manages player freeze state and the gamemode stored while frozen.
 * Thread-safe implementation using ConcurrentHashMap for state tracking.
 */
public class PlayerStateManager {
    /**
     * The same string as FreezeManager's tag, but used here as metadata, which is a separate store
     * from scoreboard tags, so neither manager sees the other's freeze.
     */
    private static final String FROZEN_TAG = "minetro_frozen";
    
    private final MineTro plugin;
    /**
     * Holds freeze times in epoch millis. isFrozen does not read it and checks the player metadata
     * instead.
     */
    private final ConcurrentHashMap<UUID, Long> frozenPlayers = new ConcurrentHashMap<>();
    
    /**
     * Constructor for PlayerStateManager.
     * 
     * @param plugin The main plugin instance
     */
    public PlayerStateManager(MineTro plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Freezes a player by marking them with frozen metadata.
     * 
     * @param player The player to freeze
     * @param reason The reason for freezing
     */
    public void freezePlayer(Player player, String reason) {
        if (player == null || !player.isOnline()) {
            return;
        }
        
        UUID playerId = player.getUniqueId();
        
        // Mark the player as frozen and remember when
        player.setMetadata(FROZEN_TAG, new FixedMetadataValue(plugin, true));
        // Freezing an already frozen player overwrites both the timestamp and the stored gamemode
        // with the current values.
        frozenPlayers.put(playerId, System.currentTimeMillis());
        
        // Store the player's original gamemode to restore it later if needed
        player.setMetadata("previous_gamemode", new FixedMetadataValue(plugin, 
            player.getGameMode().name()));
        
        // Log the action
        plugin.getLogger().info("Froze player: " + player.getName() + 
            (reason != null ? " (" + reason + ")" : ""));
    }
    
    /**
     * Unfreezes a player and restores their stored gamemode.
     * 
     * @param player The player to unfreeze
     */
    public void unfreezePlayer(Player player) {
        if (player == null) {
            return;
        }
        
        UUID playerId = player.getUniqueId();
        
        // Remove freeze effects
        player.removeMetadata(FROZEN_TAG, plugin);
        
        // Removing an id that was never frozen does nothing.
        frozenPlayers.remove(playerId);
        
        // Restore previous gamemode if it was stored
        if (player.hasMetadata("previous_gamemode")) {
            // Reads the first metadata value, which holds the enum name written by freezePlayer,
            // such as "SURVIVAL".
            String previousGameMode = player.getMetadata("previous_gamemode")
                .get(0).asString();
            try {
                // valueOf needs the exact enum constant name, or it throws
                // IllegalArgumentException.
                player.setGameMode(GameMode.valueOf(previousGameMode));
                player.removeMetadata("previous_gamemode", plugin);
            } catch (IllegalArgumentException e) {
                // If the stored gamemode is invalid, default to survival
                player.setGameMode(GameMode.SURVIVAL);
            }
        }
        
        // Log the action
        plugin.getLogger().info("Unfroze player: " + player.getName());
    }
    
    /**
     * Checks if a player is currently frozen.
     * 
     * @param player The player to check
     * @return true if the player is frozen, false otherwise
     */
    public boolean isFrozen(Player player) {
        if (player == null) {
            return false;
        }
        return player.hasMetadata(FROZEN_TAG);
    }
    
    /**
     * Gets the time (in milliseconds) when a player was frozen.
     * 
     * @param playerId The UUID of the player
     * @return The timestamp when the player was frozen, or 0 if not frozen
     */
    public long getFrozenTime(UUID playerId) {
        // A result of 0 means never frozen, already unfrozen, or cleared by cleanup.
        return frozenPlayers.getOrDefault(playerId, 0L);
    }
    
    /**
     * Clears all tracked frozen state.
     */
    public void cleanup() {
        // Only the timestamps are dropped. Metadata stays on the players, so isFrozen still
        // reports them as frozen.
        frozenPlayers.clear();
    }
}
