package com.mineTro.minetro.features;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.debug.DebugManager;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Manages player freezing functionality for the MineTro plugin.
 * Handles player freeze/unfreeze operations using a scoreboard tag.
 */
public class FreezeManager implements Listener {
    
    /**
     * The tag is stored on the player entity, so isFrozen reads it back from the player and keeps
     * no state in this class.
     */
    private static final String FREEZE_TAG = "minetro_frozen";
    
    private final MineTro plugin;
    private final DebugManager debug;
    
    /**
     * Constructor for FreezeManager.
     * 
     * @param plugin The main plugin instance
     * @param debug The debug manager for logging
     */
    public FreezeManager(MineTro plugin, DebugManager debug) {
        this.plugin = plugin;
        this.debug = debug;
        // Each instance registers itself as a listener when constructed, so constructing two
        // registers two.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
    
    /**
     * Freezes a player by adding a scoreboard tag.
     * 
     * @param player The player to freeze
     */
    public void freeze(Player player) {
        // Null and offline players are skipped here, while unfreeze accepts offline players.
        if (player == null || !player.isOnline()) {
            return;
        }
        
        player.addScoreboardTag(FREEZE_TAG);
        // Title timings are ticks: 10 in, 70 shown, 20 out, which is 0.5 s, 3.5 s and 1 s at 20
        // ticks per second.
        player.sendTitle("", "§cYou have been frozen", 10, 70, 20);
    }
    
    /**
     * Unfreezes a player by removing the scoreboard tag.
     * 
     * @param player The player to unfreeze
     */
    public void unfreeze(Player player) {
        if (player == null) {
            return;
        }
        
        player.removeScoreboardTag(FREEZE_TAG);
        player.sendTitle("", "§aYou are now unfrozen", 10, 70, 20);
    }
    
    /**
     * Freezes or unfreezes a player.
     * 
     * @param player The player
     * @param frozen true to freeze, false to unfreeze
     */
    public void setFrozen(Player player, boolean frozen) {
        if (frozen) {
            freeze(player);
        } else {
            unfreeze(player);
        }
        debug.fine("FREEZE", "%s %s", player.getName(), frozen ? "frozen" : "unfrozen");
    }
    
    /**
     * Checks if a player is frozen.
     * 
     * @param player The player to check
     * @return true if the player is frozen, false otherwise
     */
    public boolean isFrozen(Player player) {
        return player != null && player.getScoreboardTags().contains(FREEZE_TAG);
    }
    
    /**
     * Unfreezes all online players that are currently frozen.
     */
    public void cleanup() {
        // Only online players are reached, so offline players keep the tag.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (isFrozen(player)) {
                unfreeze(player);
            }
        }
    }
}
