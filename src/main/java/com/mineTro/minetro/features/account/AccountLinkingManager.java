package com.mineTro.minetro.features.account;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.config.ConfigManager;
import com.mineTro.minetro.database.DatabaseManager;
import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.features.FreezeManager;
import com.mineTro.minetro.libs.jda.api.entities.channel.middleman.MessageChannel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Enhanced manager for handling account linking functionality.
 * Manages the linking process between Minecraft accounts and Discord accounts.
 */
public class AccountLinkingManager {
    private final MineTro plugin;
    private final PendingLinkManager pendingLinkManager;
    private final DatabaseManager databaseManager;
    private final FreezeManager freezeManager;
    private final DebugManager debug;
    private final ConfigManager configManager;
    /**
     * Not final because loadConfig can change it on reload. After construction it always stays
     * within 1..3.
     */
    private int maxLinksPerDiscord;
    /**
     * Creates a new AccountLinkingManager with default settings (10 minute expiry, max 3 account links).
     * 
     * @param plugin The plugin instance
     * @param databaseManager The database manager for persistence
     * @param freezeManager The freeze manager for player freezing
     * @param configManager The config manager for the account linking configuration
     */
    
    public AccountLinkingManager(MineTro plugin, DatabaseManager databaseManager, FreezeManager freezeManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.debug = plugin.debug;
        this.databaseManager = databaseManager;
        this.freezeManager = freezeManager;
        this.configManager = configManager;
        
        // Initialize with default values
        debug.fine("ACCOUNT_LINK", "Initializing PendingLinkManager with 10 minute expiry");
        this.pendingLinkManager = new PendingLinkManager(plugin, 10L);
        
        // Set default max links - will be updated from config
        this.maxLinksPerDiscord = 3;
        debug.fine("ACCOUNT_LINK", "Loading account linking configuration...");
        loadConfig();
    }
    
    /**
     * Loads or reloads the account linking configuration.
     * Uses ConfigManager for all file I/O operations.
     */
    private void loadConfig() {
        try {
            FileConfiguration config = configManager.getAccountLinkingConfig();
            String configPath = "max-links-per-discord";
            int maxLinks = config.getInt(configPath, this.maxLinksPerDiscord);
            int oldMaxLinks = this.maxLinksPerDiscord;
            // Clamps to 1..3. For example, a configured 5 becomes 3, and 0 or a negative value
            // becomes 1.
            maxLinks = Math.min(3, Math.max(1, maxLinks)); // Ensure between 1 and 3
            
            // Only update if the config value actually changed
            if (maxLinks != this.maxLinksPerDiscord) {
                this.maxLinksPerDiscord = maxLinks;
                config.set(configPath, maxLinks);
                configManager.saveConfig("account-linking");
                debug.fine("ACCOUNT_LINK", "Updated maxLinksPerDiscord: %d -> %d (from config: %s=%d)", 
                    oldMaxLinks, this.maxLinksPerDiscord, configPath, maxLinks);
            }
            
            debug.fine("ACCOUNT_LINK", "Account linking configuration loaded. Max links per Discord: %d", maxLinks);
            // Save the configuration back to the file
            saveConfig();
            
            debug.fine("ACCOUNT_LINK", "Account linking configuration loaded successfully");
        } catch (Exception e) {
            debug.severe("ACCOUNT_LINK", "Failed to load account linking config: %s", e.getMessage());
        }
    }
    
    /**
     * Gets the PendingLinkManager for handling link codes.
     * 
     * @return The PendingLinkManager instance
     */
    public PendingLinkManager getPendingLinkManager() {
        return pendingLinkManager;
    }

    /**
     * Clears all existing account links for a specific Discord user.
     * 
     * @param discordId The Discord ID to clear links for
     * @return CompletableFuture that completes with the number of deleted links
     */
    public CompletableFuture<Integer> clearLinksForUser(String discordId) {
        // On an SQL error the future completes exceptionally. Callers see the
        // IllegalStateException wrapped by CompletableFuture.
        return CompletableFuture.supplyAsync(() -> {
            String sql = "DELETE FROM account_links WHERE discord_id = ?";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, discordId);
                int affectedRows = stmt.executeUpdate();
                
                if (affectedRows > 0 && debug != null) {
                    debug.info("ACCOUNT_LINK", "Cleared %d account links for Discord ID: %s", affectedRows, discordId);
                }
                return affectedRows;
            } catch (SQLException e) {
                if (debug != null) {
                    debug.severe("ACCOUNT_LINK", "Error clearing account links for Discord ID: %s: %s", discordId, e.getMessage());
                }
                throw new IllegalStateException("Failed to clear account links: " + e.getMessage());
            }
        });
    }
    
    /**
     * Gets the number of linked accounts for a Discord user.
     * 
     * @param discordId The Discord ID to check
     * @return The number of linked accounts
     */
    public int getLinkedAccountsCount(String discordId) {
        // Runs synchronously on the caller's thread. A result of 0 cannot be told apart from a
        // query failure.
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT COUNT(*) FROM account_links WHERE discord_id = ?")) {
            
            stmt.setString(1, discordId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            if (debug != null) {
                debug.severe("ACCOUNT_LINK", "Error getting linked accounts count: %s", e.getMessage());
            }
            return 0;
        }
    }

    /**
     * Links a Minecraft account to a Discord account.
     * 
     * @param playerId The UUID of the Minecraft player
     * @param discordId The Discord user ID to link to
     * @return CompletableFuture that completes with true if linking was successful, false otherwise
     */
    public CompletableFuture<Boolean> linkAccount(UUID playerId, String discordId) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                // One transaction: a refused link leaves the old one in place, as closing
                // without commit rolls the delete back
                conn.setAutoCommit(false);
                // First, remove any existing links for this Minecraft account
                try (PreparedStatement stmt = conn.prepareStatement(
                        "DELETE FROM account_links WHERE minecraft_uuid = ?")) {
                    stmt.setString(1, playerId.toString());
                    stmt.executeUpdate();
                }
                
                // Check if we've reached the maximum number of links for this Discord ID
                int currentLinks = countLinksForDiscordId(conn, discordId);
                this.debug.info("ACCOUNT_LINK", "Current links for Discord ID %s: %d, max allowed: %d", 
                    discordId, currentLinks, maxLinksPerDiscord);
                    
                // This count runs after the delete above. Relinking a player already tied to this
                // Discord ID is therefore never blocked by its own old row. Example: the ID has 3
                // of 3 links including this player; the delete drops it to 2, the check passes,
                // and the insert brings it back to 3.
                if (currentLinks >= maxLinksPerDiscord) {
                    throw new IllegalStateException(String.format(
                        "Maximum number of links (%d/%d) reached for this Discord account",
                        currentLinks, maxLinksPerDiscord));
                }
                
                // Create the new link
                try (PreparedStatement stmt = conn.prepareStatement(
                        "INSERT INTO account_links (minecraft_uuid, discord_id) VALUES (?, ?)")) {
                    stmt.setString(1, playerId.toString());
                    stmt.setString(2, discordId);
                    stmt.executeUpdate();
                }
                conn.commit();
                
                debug.info("ACCOUNT_LINK", "Linked Minecraft account %s to Discord ID %s", 
                    playerId, discordId);
                return true;
            } catch (SQLException e) {
                if (debug != null) {
                    debug.severe("ACCOUNT_LINK", "Error linking accounts: %s", e.getMessage());
                }
                return false;
            } catch (IllegalStateException e) {
                if (debug != null) {
                    debug.warning("ACCOUNT_LINK", e.getMessage());
                }
                return false;
            }
        });
    }

    /**
     * Creates a new AccountLinkingManager with custom settings.
     * 
     * @param plugin The plugin instance
     * @param databaseManager The database manager for persistence
     * @param freezeManager The freeze manager for player freezing
     * @param maxLinksPerDiscord Maximum number of Minecraft accounts that can be linked to one Discord account
     * @param codeExpiryMinutes How long linking codes should be valid (in minutes)
     */
    public AccountLinkingManager(MineTro plugin, 
                              DatabaseManager databaseManager, 
                              FreezeManager freezeManager,
                              int maxLinksPerDiscord,
                              long codeExpiryMinutes) {
        this.plugin = plugin;
        this.debug = plugin.debug;
        this.databaseManager = databaseManager;
        this.freezeManager = freezeManager;
        this.configManager = plugin.getConfigManager();
        
        // Set the max links per Discord account with a hard cap of 3
        this.maxLinksPerDiscord = Math.min(3, Math.max(1, maxLinksPerDiscord));
        
        this.pendingLinkManager = new PendingLinkManager(plugin, codeExpiryMinutes);
        reloadConfig();
    }
    
    /**
     * Reloads the configuration from disk.
     */
    public void reloadConfig() {
        // The file is reread from disk before loadConfig reads it, so edits made while the server
        // runs take effect.
        configManager.reloadConfig("account-linking");
        loadConfig(); // This already handles the update check and logging
    }
    
    /**
     * Saves the current configuration to disk.
     */
    private void saveConfig() {
        try {
            configManager.saveConfig("account-linking");
        } catch (Exception e) {
            debug.severe("ACCOUNT_LINK", "Failed to save account linking config: %s", e.getMessage());
        }
    }
    
    // Maps Discord user IDs to their failed attempt counts and last attempt time
    private final Map<String, Integer> failedAttempts = new ConcurrentHashMap<>();
    private final Map<String, Long> lastAttemptTime = new ConcurrentHashMap<>();
    private static final int MAX_ATTEMPTS = 5;
    /**
     * 15 * 60 * 1000 = 900000 ms.
     */
    private static final long LOCKOUT_DURATION_MS = 15 * 60 * 1000; // 15 minutes
    
    /**
     * Handles a message from Discord containing the verification code.
     * Implements rate limiting and basic validation.
     * 
     * @param discordUserId The Discord user's ID (as string)
     * @param message The message content (should be the 6-digit code)
     * @param channel The channel where the message was sent
     */
    public void handleDiscordMessage(String discordUserId, String message, MessageChannel channel) {
        // Basic validation - check if message is 6 digits
        if (!message.matches("\\d{6}")) {
            channel.sendMessage("Please enter the 6-digit verification code you received in-game.").queue();
            return;
        }
        
        // Rate limiting - 1 message per second per user
        long currentTime = System.currentTimeMillis();
        Long lastAttempt = lastAttemptTime.get(discordUserId);
        if (lastAttempt != null && (currentTime - lastAttempt) < 1000) {
            // Messages under 1000 ms apart are dropped with no reply and are not counted as
            // failures.
            return; // Silently ignore to prevent spam
        }
        // The timestamp is written before the lockout check, and isUserLockedOut measures from it.
        // So a locked-out user who keeps sending codes restarts the 15 minute window with every
        // message spaced at least a second apart. The scheduled cleanup below still clears both
        // maps 15 minutes after the lockout began.
        lastAttemptTime.put(discordUserId, currentTime);
        
        // Check if user is locked out
        if (isUserLockedOut(discordUserId)) {
            channel.sendMessage("❌ Too many failed attempts. Please try again later.").queue();
            return;
        }
        
        // Process the code
        boolean codeFound = false;
        // The loop does not stop at the first match. codeFound becomes true only on a successful
        // link. A matching code whose player is offline therefore still counts as a failed
        // attempt.
        for (Map.Entry<UUID, PendingLink> entry : pendingLinkManager.getPendingLinks().entrySet()) {
            PendingLink pending = entry.getValue();
            if (pending.getCode().equals(message)) {
                UUID playerId = entry.getKey();
                Player player = Bukkit.getPlayer(playerId);
                
                if (player != null && player.isOnline()) {
                    try {
                        // Log the attempt
                        plugin.getAccountLinkLogger().logAction(
                            LinkAction.LINK_ATTEMPT,
                            discordUserId,
                            playerId,
                            player.getName(),
                            "Attempting to link account with code"
                        );
                        
                        // Check if player is banned
                        if (plugin.getBanManager() != null && 
                            plugin.getBanManager().hasAnyBannedAccounts(player.getUniqueId())) {
                            debug.warning("ACCOUNT_LINK", "Player %s (%s) is banned or has a banned account linked", 
                                player.getName(), player.getUniqueId());
                            
                            // Kick the player with ban message
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    String[] banMessage = {
                                        "§4§l╔════════════════════════════╗",
                                        "§4§l║                            ║",
                                        "§4§l║   §c§lACCOUNT BANNED   §4§l║",
                                        "§4§l║                            ║",
                                        "§4§l╚════════════════════════════╝",
                                        "",
                                        "§c§lYour account or a linked account",
                                        "§c§lhas been banned from the server.",
                                        "",
                                        "§7If you believe this is a mistake,",
                                        "§7please contact server staff for",
                                        "§7assistance.",
                                        "",
                                        "§8[Discord: contact support]"
                                    };
                                    
                                    player.kickPlayer(String.join("\n", banMessage));
                                }
                            }.runTask(plugin);
                            // A banned player ends processing here. No reply is sent to the
                            // channel, no failed attempt is recorded, and the pending code stays
                            // in place.
                            return;
                        }
                        
                        // Link the accounts
                        boolean linkSuccess = linkAccount(playerId, discordUserId).join();
                        
                        if (linkSuccess) {
                            // Log successful link
                            plugin.getAccountLinkLogger().logAction(
                                LinkAction.LINK_SUCCESS,
                                discordUserId,
                                playerId,
                                player.getName(),
                                "Account linked successfully"
                            );
                            
                            // Handle player unfreezing and notifications on the main thread
                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                // First unfreeze the player
                                if (freezeManager != null) {
                                    freezeManager.setFrozen(player, false);
                                    debug.info("ACCOUNT_LINK", "Unfroze player %s after successful linking", 
                                        player.getName());
                                } else {
                                    debug.warning("ACCOUNT_LINK", "FreezeManager is null, could not unfreeze player %s", 
                                        player.getName());
                                }
                                
                                // Then send success messages
                                player.sendMessage("§aYour account has been successfully linked to Discord!");
                                player.sendMessage("§7You can now use all the server's features!");
                            });
                            
                            channel.sendMessage("✅ Successfully linked to Minecraft account: " + player.getName()).queue();
                            pendingLinkManager.removePendingLink(playerId);
                            
                            // Reset failed attempts for this user
                            failedAttempts.remove(discordUserId);
                            lastAttemptTime.remove(discordUserId);
                            codeFound = true;
                        } else {
                            // Failed to link - likely reached maximum number of links
                            debug.warning("ACCOUNT_LINK", "Failed to link account - possibly reached maximum links per Discord account");
                            // linkAccount returns false for both SQL errors and the per-Discord
                            // limit, and both take this branch. The return skips the
                            // failed-attempt counting below.
                            channel.sendMessage("❌ You have reached the maximum number of linked accounts (" + 
                                maxLinksPerDiscord + "). Please unlink an existing account first.").queue();
                            // Return immediately to prevent further processing
                            return;
                        }
                    } catch (Exception e) {
                        debug.severe("ACCOUNT_LINK", "Error processing Discord verification: %s", e.getMessage());
                        channel.sendMessage("❌ An error occurred while processing your request. Please try again later.").queue();
                    }
                }
            }
        }
        
        // Handle failed attempt
        if (!codeFound) {
            // Example: a third miss stores 3 and reports 5 - 3 = 2 attempts remaining. The fifth
            // miss triggers the lockout branch instead.
            int attempts = failedAttempts.getOrDefault(discordUserId, 0) + 1;
            failedAttempts.put(discordUserId, attempts);
            
            // Log failed attempt
            plugin.getAccountLinkLogger().logAction(
                LinkAction.LINK_FAILED,
                discordUserId,
                null,
                "Unknown",
                String.format("Failed verification attempt %d/%d", attempts, MAX_ATTEMPTS)
            );
            
            // Check if user should be locked out
            if (attempts >= MAX_ATTEMPTS) {
                lastAttemptTime.put(discordUserId, currentTime);
                channel.sendMessage("❌ Too many failed attempts. Please try again in 15 minutes.").queue();
                
                // Schedule removal of the attempts counter
                Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                    failedAttempts.remove(discordUserId);
                    lastAttemptTime.remove(discordUserId);
                }, 15 * 60 * 20L); // 15 minutes in ticks
            } else {
                int remaining = MAX_ATTEMPTS - attempts;
                channel.sendMessage(String.format(
                    "❌ Invalid verification code. %d attempts remaining.", 
                    remaining
                )).queue();
            }
        }
    }
    
    /**
     * Checks if a user is currently locked out from attempting to link accounts.
     * 
     * @param discordUserId The Discord user's ID
     * @return true if the user is locked out, false otherwise
     */
    private boolean isUserLockedOut(String discordUserId) {
        Long lastAttempt = lastAttemptTime.get(discordUserId);
        // Without a timestamp there is no lockout reference point, so the user is treated as not
        // locked regardless of the attempt count.
        if (lastAttempt == null) return false;
        
        int attempts = failedAttempts.getOrDefault(discordUserId, 0);
        if (attempts >= MAX_ATTEMPTS) {
            long timeSinceLastAttempt = System.currentTimeMillis() - lastAttempt;
            if (timeSinceLastAttempt < LOCKOUT_DURATION_MS) {
                return true;
            }
            // Reset if lockout period is over
            failedAttempts.remove(discordUserId);
            lastAttemptTime.remove(discordUserId);
        }
        return false;
    }
    
    /**
     * Called when a player joins the server.
     * Freezes the player if they need to link their account.
     * 
     * @param player The player who joined
     */
    public void onPlayerJoin(Player player) {
        // isLinked returns false on an SQL error, so a database failure freezes a player who may
        // already be linked.
        if (isLinked(player.getUniqueId())) {
            this.debug.info("ACCOUNT_LINK", "Player %s (%s) joined and is already linked to a Discord account", 
                player.getName(), player.getUniqueId());
            return;
        }
        
        // Player needs to link their account
        if (this.freezeManager != null) {
            this.freezeManager.setFrozen(player, true);
            this.debug.info("ACCOUNT_LINK", "Froze player %s for account linking", player.getName());
        }
    }
    
    /**
     * Processes a Discord server message that might contain a link code.
     * If it's a valid code, links the Minecraft account and Discord ID.
     * Enforces maximum number of links per Discord ID.
     * 
     * @param discordId The Discord user's ID
     * @param code The 6-digit code from Discord
     * @return CompletableFuture that will be completed with a LinkResult indicating success/failure reason
     */
    public CompletableFuture<LinkResult> processDiscordVerification(String discordId, String code) {
        // Unlike handleDiscordMessage, this path does not check that the player is online, does
        // not rate limit, does not unfreeze, and does not remove an existing link first.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                // Check if Discord ID has reached max links first
                int currentLinks = countLinksForDiscordId(conn, discordId);
                this.debug.info("ACCOUNT_LINK", "[processDiscordVerification] Current links for Discord ID %s: %d, max allowed: %d", 
                    discordId, currentLinks, maxLinksPerDiscord);
                    
                // The limit is checked before the code is looked up, so a Discord ID at its limit
                // gets MAX_LINKS_REACHED even for an unknown code.
                if (currentLinks >= maxLinksPerDiscord) {
                    this.debug.warning("ACCOUNT_LINK", "[processDiscordVerification] Blocking link - Discord ID %s already has %d/%d links", 
                        discordId, currentLinks, maxLinksPerDiscord);
                    // Only this failure carries the real limit; all other failures report 0.
                    return LinkResult.failure(LinkError.MAX_LINKS_REACHED, maxLinksPerDiscord);
                }
                
                // Find the player ID from the pending links
                UUID playerId = findPlayerIdByCode(code);
                if (playerId == null) {
                    return LinkResult.failure(LinkError.INVALID_CODE, 0);
                }
                
                // Check if this Minecraft account is already linked
                if (isLinked(conn, playerId)) {
                    return LinkResult.failure(LinkError.ALREADY_LINKED, 0);
                }
                
                // Get player name for logging
                String playerName = Bukkit.getOfflinePlayer(playerId).getName();
                
                // Create the link in the database
                createLink(conn, discordId, playerId);
                
                // Log successful link
                plugin.getAccountLinkLogger().logAction(
                    LinkAction.LINK_SUCCESS,
                    discordId,
                    playerId,
                    playerName,
                    "Account linked successfully"
                );
                
                // Remove the pending link
                pendingLinkManager.removePendingLink(playerId);
                
                return LinkResult.success(playerId);
            } catch (SQLException e) {
                debug.severe("ACCOUNT_LINK", "Database error during account linking: %s", e.getMessage());
                return LinkResult.failure(LinkError.DATABASE_ERROR, 0);
            }
        });
    }
    
    /**
     * Checks if a Minecraft player is already linked to a Discord account.
     * This method manages its own database connection.
     * 
     * @param playerId The UUID of the Minecraft player to check
     * @return true if the player is already linked, false otherwise
     */
    public boolean isLinked(UUID playerId) {
        // Returns false both when no row exists and when the query fails.
        String sql = "SELECT 1 FROM account_links WHERE minecraft_uuid = ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, playerId.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            debug.severe("ACCOUNT_LINK", "Error checking if player is linked: %s", e.getMessage());
            return false;
        }
    }
    
    /**
     * Checks if a Minecraft player is already linked to a Discord account.
     * This method uses the provided database connection.
     * 
     * @param conn The database connection to use
     * @param playerId The UUID of the Minecraft player to check
     * @return true if the player is already linked, false otherwise
     */
    private boolean isLinked(Connection conn, UUID playerId) throws SQLException {
        String sql = "SELECT 1 FROM account_links WHERE minecraft_uuid = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerId.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }
    
    /**
     * Counts the number of Minecraft accounts linked to a Discord ID.
     * 
     * @param conn The database connection
     * @param discordId The Discord user's ID
     * @return The number of linked accounts
     */
    private int countLinksForDiscordId(Connection conn, String discordId) throws SQLException {
        String sql = "SELECT COUNT(*) FROM account_links WHERE discord_id = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, discordId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }
    
    /**
     * Finds the Minecraft player's UUID from a pending link code.
     * 
     * @param code The 6-digit code to look up
     * @return The player's UUID if found, null otherwise
     */
    private UUID findPlayerIdByCode(String code) {
        for (Map.Entry<UUID, PendingLink> entry : pendingLinkManager.getPendingLinks().entrySet()) {
            if (entry.getValue().getCode().equals(code)) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    /**
     * Creates a new account link in the database.
     * 
     * @param conn The database connection
     * @param discordId The Discord user's ID
     * @param playerId The Minecraft player's UUID
     */
    private void createLink(Connection conn, String discordId, UUID playerId) throws SQLException {
        // The column order differs from the insert in linkAccount; the parameter indices follow
        // this statement's own column list.
        String sql = "INSERT INTO account_links (discord_id, minecraft_uuid) VALUES (?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, discordId);
            stmt.setString(2, playerId.toString());
            stmt.executeUpdate();
        }
    }
    
    /**
     * Gets the Discord ID linked to a Minecraft account.
     * 
     * @param playerId The Minecraft player's UUID
     * @return CompletableFuture that will be completed with the Discord ID if linked, null otherwise
     */
    public CompletableFuture<String> getDiscordId(UUID playerId) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT discord_id FROM account_links WHERE minecraft_uuid = ?";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                
                stmt.setString(1, playerId.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    // If several rows match, only the first returned row is used. null means
                    // either no link or a query error.
                    return rs.next() ? rs.getString("discord_id") : null;
                }
            } catch (SQLException e) {
                debug.severe("ACCOUNT_LINK", "Error getting Discord ID for player %s: %s", playerId, e.getMessage());
                return null;
            }
        });
    }
    
    /**
     * Gets all Minecraft UUIDs linked to a Discord ID.
     * 
     * @param discordId The Discord user's ID
     * @return The Minecraft UUIDs if linked, otherwise an empty set
     */
    public Set<UUID> getLinkedUUIDs(String discordId) {
        Set<UUID> uuids = new HashSet<>();
        String sql = "SELECT minecraft_uuid FROM account_links WHERE discord_id = ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, discordId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    try {
                        // Rows with a malformed UUID are skipped with a warning. On an SQL error,
                        // the UUIDs gathered before the error are still returned.
                        uuids.add(UUID.fromString(rs.getString("minecraft_uuid")));
                    } catch (IllegalArgumentException e) {
                        this.debug.warning("ACCOUNT_LINK", "Invalid UUID in database: %s", rs.getString("minecraft_uuid"));
                    }
                }
            }
        } catch (SQLException e) {
            this.debug.severe("ACCOUNT_LINK", "Error getting linked UUIDs for Discord ID %s: %s", discordId, e.getMessage());
        }
        return uuids;
    }
    
    /**
     * Gets all Discord IDs linked to a Minecraft UUID.
     * In most cases this will be one.
     * 
     * @param playerId The Minecraft player's UUID
     * @return The Discord IDs if linked, otherwise an empty set
     */
    public Set<String> getLinkedDiscordIds(UUID playerId) {
        Set<String> discordIds = new HashSet<>();
        String sql = "SELECT discord_id FROM account_links WHERE minecraft_uuid = ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, playerId.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    discordIds.add(rs.getString("discord_id"));
                }
            }
        } catch (SQLException e) {
            this.debug.severe("ACCOUNT_LINK", "Error getting Discord IDs for UUID %s: %s", playerId, e.getMessage());
        }
        return discordIds;
    }
    
    /**
     * Gets all Minecraft UUIDs linked via a shared Discord ID.
     * 
     * @param playerId The Minecraft player's UUID
     * @return The linked UUIDs, always including the given UUID
     */
    public Set<UUID> getLinkedUUIDs(UUID playerId) {
        // The given UUID is always included, even when it has no links.
        Set<UUID> allUUIDs = new HashSet<>();
        allUUIDs.add(playerId);
        
        // Get all Discord IDs for this UUID
        Set<String> discordIds = getLinkedDiscordIds(playerId);
        
        // For each Discord ID, get all linked UUIDs
        for (String discordId : discordIds) {
            allUUIDs.addAll(getLinkedUUIDs(discordId));
        }
        
        return allUUIDs;
    }

    /**
     * Gets a list of all linked accounts for a Discord user.
     * 
     * @param discordId The Discord user's ID
     * @return A list of LinkedAccount objects containing Minecraft UUIDs and link timestamps
     */
    public CompletableFuture<List<LinkedAccount>> getLinkedAccounts(String discordId) {
        return CompletableFuture.supplyAsync(() -> {
            List<LinkedAccount> accounts = new ArrayList<>();
            String sql = "SELECT minecraft_uuid, linked_at FROM account_links WHERE discord_id = ?";
            
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                
                stmt.setString(1, discordId);
                // The ResultSet is closed when its statement closes at the end of the try block.
                ResultSet rs = stmt.executeQuery();
                
                while (rs.next()) {
                    try {
                        UUID uuid = UUID.fromString(rs.getString("minecraft_uuid"));
                        long linkedAt = rs.getTimestamp("linked_at").getTime();
                        accounts.add(new LinkedAccount(uuid, linkedAt));
                    } catch (IllegalArgumentException e) {
                        this.debug.warning("ACCOUNT_LINK", "Invalid UUID in database: %s - %s", 
                            rs.getString("minecraft_uuid"), e.getMessage());
                    }
                }
                
                return accounts;
                
            } catch (SQLException e) {
                this.debug.severe("ACCOUNT_LINK", "Error fetching linked accounts: %s", e.getMessage());
                // The future completes exceptionally here instead of yielding an empty list. An
                // empty list means the ID has no links.
                throw new RuntimeException("Failed to get linked accounts: " + e.getMessage(), e);
            }
        });
    }
    
    /**
     * Unlinks a Minecraft account from its Discord account.
     * 
     * @param playerId The Minecraft player's UUID to unlink
     * @return CompletableFuture that will be completed with true if unlinking was successful, false otherwise
     */
    public CompletableFuture<Boolean> unlinkAccount(UUID playerId) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "DELETE FROM account_links WHERE minecraft_uuid = ?";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                
                stmt.setString(1, playerId.toString());
                // True only if at least one row was deleted. No existing link and an SQL error
                // both give false.
                return stmt.executeUpdate() > 0;
            } catch (SQLException e) {
                debug.severe("ACCOUNT_LINK", "Error unlinking account %s: %s", playerId, e.getMessage());
                return false;
            }
        });
    }
    
    /**
     * Unlinks all Minecraft accounts from a Discord account.
     * 
     * @param discordId The Discord user ID to unlink all Minecraft accounts from
     * @return CompletableFuture that will be completed with the number of accounts that were unlinked
     */
    public CompletableFuture<Integer> unlinkAllAccounts(String discordId) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "DELETE FROM account_links WHERE discord_id = ?";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                
                stmt.setString(1, discordId);
                // The number of deleted rows; 0 covers both no links and an SQL error.
                return stmt.executeUpdate();
            } catch (SQLException e) {
                debug.severe("ACCOUNT_LINK", "Error unlinking all accounts for Discord ID %s: %s", discordId, e.getMessage());
                return 0;
            }
        });
    }
    
    /**
     * Shuts down the account linking manager.
     */
    public void shutdown() {
        // Only the pending-code manager is shut down. The lockout cleanup tasks already scheduled
        // with Bukkit are not cancelled here.
        pendingLinkManager.shutdown();
    }
    
    /**
     * Represents the possible error conditions when linking an account.
     */
    public enum LinkError {
        /** The Discord user has reached the maximum number of linked accounts */
        MAX_LINKS_REACHED,
        /** The verification code is invalid or expired */
        INVALID_CODE,
        /** The Minecraft account is already linked to a Discord account */
        ALREADY_LINKED,
        /** An error occurred while accessing the database */
        DATABASE_ERROR
    }
    
    /**
     * Represents the result of an account linking operation.
     */
    public static class LinkResult {
        private final boolean success;
        private final LinkError error;
        private final UUID playerId;
        private final int maxLinks;
        
        /**
         * A success carries a player ID with a null error and 0 as the limit. A failure carries an
         * error, a null player ID, and a limit that is nonzero only for MAX_LINKS_REACHED.
         */
        private LinkResult(boolean success, LinkError error, UUID playerId, int maxLinks) {
            this.success = success;
            this.error = error;
            this.playerId = playerId;
            this.maxLinks = maxLinks;
        }
        
        /** Creates a successful link result */
        public static LinkResult success(UUID playerId) {
            return new LinkResult(true, null, playerId, 0);
        }
        
        /** Creates a failed link result */
        public static LinkResult failure(LinkError error, int maxLinks) {
            return new LinkResult(false, error, null, maxLinks);
        }
        
        /** Returns true if the operation was successful */
        public boolean isSuccess() { return success; }
        
        /** Gets the error if the operation failed */
        public LinkError getError() { return error; }
        
        /** Gets the Minecraft player's UUID if successful */
        public UUID getPlayerId() { return playerId; }
        
        /** Gets the maximum number of links allowed (only set for MAX_LINKS_REACHED errors) */
        public int getMaxLinks() { return maxLinks; }
    }
}
