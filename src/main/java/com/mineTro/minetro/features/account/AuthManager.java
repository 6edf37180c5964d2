package com.mineTro.minetro.features.account;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.libs.jda.api.EmbedBuilder;
import com.mineTro.minetro.libs.jda.api.JDA;
import com.mineTro.minetro.libs.jda.api.entities.User;
import com.mineTro.minetro.libs.jda.api.interactions.components.buttons.Button;
import com.mineTro.minetro.utils.DiscordUtil;

import java.awt.Color;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;

/**
 * Manages Discord-Minecraft authentication and account linking
 * 
 * This class handles:
 * - Pending authentication requests
 * - Token generation and verification
 * - Rate limiting for failed attempts
 * - Discord message sending for auth requests
 */
public class AuthManager {
    /**
     * pendingAuths and authExpiryTimes are keyed by player UUID and are written together in
     * generateAuthCode. The expiry and success paths in verifyAuthCode remove from both.
     */
    private final MineTro plugin;
    private final DebugManager debug;
    private final JDA jda;
    private final AccountLinkingManager accountLinkingManager;
    private final AuthLogger authLogger;

    // Map of player UUID to their auth token
    private final Map<UUID, String> pendingAuths = new ConcurrentHashMap<>(
        128, 0.75f, 4
    );
    
    // Map of player UUID to auth expiry times
    private final Map<UUID, Long> authExpiryTimes = new ConcurrentHashMap<>(
        128, 0.75f, 4
    );
    
    // Scheduler for periodic cleanup of expired auth requests
    private final ScheduledExecutorService cleanupScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        // A daemon thread, so it never keeps the JVM alive. Minimum priority because it only
        // sweeps maps.
        Thread t = new Thread(r, "AuthManager-Cleanup");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    
    // Maximum number of pending auth requests to store
    private static final int MAX_PENDING_AUTHS = 1000;
    
    // How long authentication requests are valid for (in minutes)
    private static final long AUTH_TIMEOUT_MINUTES = 30;
    
    // How often to run the cleanup task (in minutes)
    private static final long CLEANUP_INTERVAL_MINUTES = 5;

    // Source of randomness for auth codes
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    // Rate limiting attempts for auth codes
    private final Map<String, Integer> authAttempts = new ConcurrentHashMap<>();
    /**
     * Both rate-limit maps are keyed by IP text. The timestamp is that of the latest failure, so
     * each failure restarts the window.
     */
    private final Map<String, Long> authAttemptTimestamps = new ConcurrentHashMap<>();
    /**
     * Once an IP has this many failures, verifyAuthCode returns false without looking at the code.
     */
    private static final int MAX_AUTH_ATTEMPTS = 5;
    /**
     * 15 × 60,000 = 900,000 ms.
     */
    private static final long AUTH_ATTEMPT_WINDOW_MS = TimeUnit.MINUTES.toMillis(15); // 15 minutes
    
    /**
     * Creates a new AuthManager instance
     * 
     * @param plugin The plugin instance
     * @param jda The JDA instance for Discord integration
     * @param accountLinkingManager The account linking manager
     */
    public AuthManager(MineTro plugin, JDA jda, AccountLinkingManager accountLinkingManager) {
        this.plugin = plugin;
        this.debug = plugin.getDebugManager();
        this.jda = jda;
        this.accountLinkingManager = accountLinkingManager;
        // May be null; every use below checks for that first.
        this.authLogger = plugin.getAuthLogger();
        
        // Schedule periodic cleanup of expired auth requests
        cleanupScheduler.scheduleAtFixedRate(
            new Runnable() {
                @Override
                public void run() {
                    // The first sweep runs 5 minutes after construction, then every 5 minutes on
                    // the daemon thread.
                    cleanupExpiredAuths();
                }
            },
            CLEANUP_INTERVAL_MINUTES,
            CLEANUP_INTERVAL_MINUTES,
            TimeUnit.MINUTES
        );
        
        // Register shutdown hook to properly clean up resources
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // Runs at JVM exit. A second call after an earlier shutdown() only repeats the
                // clearing.
                shutdown();
            } catch (Exception e) {
                debug.warning("AUTH", "Error during AuthManager shutdown: %s", e.getMessage());
            }
        }, "AuthManager-Shutdown"));
    }
    
    /**
     * Requests authentication for a player
     * @param player The player to authenticate
     * @return A CompletableFuture that completes when the authentication request is sent
     */
    public CompletableFuture<Void> requestAuthentication(Player player) {
        // A null player completes normally, the same as an unlinked account.
        if (player == null) {
            debug.warning("AUTH", "Cannot authenticate null player");
            return CompletableFuture.completedFuture(null);
        }
        
        debug.fine("AUTH", "Starting authentication process for %s (%s)", 
            player.getName(), player.getUniqueId());
        
        return accountLinkingManager.getDiscordId(player.getUniqueId())
            .thenCompose(discordId -> {
                // No link means no auth request: the future completes with null and the player is
                // not kicked.
                if (discordId == null || discordId.isEmpty()) {
                    debug.fine("AUTH", "No Discord account linked for %s, skipping authentication", 
                        player.getName());
                    return CompletableFuture.completedFuture(null);
                }
                
                debug.fine("AUTH", "Found linked Discord account for %s: %s",
                    player.getName(), discordId);
                
                // Get Discord user, then send message
                return CompletableFuture.supplyAsync(() -> {
                    try {
                        debug.fine("AUTH", "Retrieving Discord user %s from API...", discordId);
                        var user = DiscordUtil.getUser(jda, discordId, debug);
                        if (user == null) {
                            debug.warning("AUTH", "Discord user %s not found", discordId);
                            return null;
                        }
                        
                        // Check if user is in any server with the bot
                        boolean isInServer = false;
                        try {
                            // Being a member of any one guild is enough. anyMatch stops at the
                            // first hit, and a failed lookup counts as not a member.
                            isInServer = jda.getGuilds().stream()
                                .anyMatch(guild -> {
                                    try {
                                        return guild.retrieveMember(user).complete() != null;
                                    } catch (Exception e) {
                                        debug.warning("AUTH", "Error checking membership in guild %s: %s", 
                                            guild.getName(), e.getMessage());
                                        return false;
                                    }
                                });
                            
                            if (!isInServer) {
                                debug.warning("AUTH", "Discord user %s (%s) is not in any server with the bot", 
                                    user.getName(), discordId);
                                return null;
                            }
                        } catch (Exception e) {
                            debug.warning("AUTH", "Error checking server membership for %s: %s", 
                                user.getName(), e.getMessage());
                            return null;
                        }
                        
                        debug.fine("AUTH", "Successfully retrieved Discord user: %s (in server: %s)", 
                            user.getName(), isInServer);
                        return user;
                    } catch (Exception e) {
                        debug.warning("AUTH", "Failed to retrieve Discord user %s: %s", discordId, e.getMessage());
                        return null;
                    }
                }).thenCompose(user -> {
                    // Null covers three cases: user not found, user in no guild with the bot, and
                    // lookup errors. Each one kicks the player.
                    if (user == null) {
                        debug.warning("AUTH", "Cannot send auth message to null user");
                        // Kicks run on the main thread, as the server requires
                        plugin.getServer().getScheduler().runTask(plugin, () ->
                            player.kickPlayer("\u00a7cYour linked Discord account was not found in the server. Please join our Discord and try again."));
                        return CompletableFuture.completedFuture(null);
                    }
                    
                    // Generate auth token
                    String code = generateAuthCode(player.getUniqueId());
                    debug.fine("AUTH", "Generated auth token for %s", player.getName());
                    
                    debug.fine("AUTH", "Sending auth message to Discord user %s...", user.getName());
                    return sendAuthMessage(user, code, player.getName());
                });
            });
    }

    /**
     * Generates a new authentication code for a player and stores it
     * 
     * @param playerId The UUID of the player to generate the code for
     * @return The generated 6-digit authentication code
     */
    public String generateAuthCode(UUID playerId) {
        // Enforce maximum pending auths
        if (pendingAuths.size() >= MAX_PENDING_AUTHS) {
            // Expired entries are swept first, so eviction only happens when live requests fill
            // the map.
            cleanupExpiredAuths();
            if (pendingAuths.size() >= MAX_PENDING_AUTHS) {
                // One entry is removed per call, whichever the iterator yields first, which keeps
                // the size at the cap of 1000.
                Map.Entry<UUID, String> oldest = pendingAuths.entrySet().iterator().next();
                pendingAuths.remove(oldest.getKey());
                authExpiryTimes.remove(oldest.getKey());
                debug.fine("AUTH", "Removed oldest pending auth for %s due to capacity limit", 
                    oldest.getKey());
            }
        }
        
        // Generate a random 6-digit auth code
        String code = String.format("%06d", SECURE_RANDOM.nextInt(1_000_000));
        // Expiry is 30 × 60,000 = 1,800,000 ms from now. The %06d format above keeps leading
        // zeros, so 4217 becomes "004217".
        long expiryTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(AUTH_TIMEOUT_MINUTES);
        
        // Store the auth code and its expiry time
        pendingAuths.put(playerId, code);
        // This replaces any earlier code for the player, so only the newest code verifies.
        authExpiryTimes.put(playerId, expiryTime);
        
        return code;
    }

    /**
     * Sends an authentication message to the Discord user
     */
    private CompletableFuture<Void> sendAuthMessage(User user, String code, String playerName) {
        debug.fine("AUTH", "Attempting to open private channel with %s...", user.getName());
        
        return user.openPrivateChannel()
            .flatMap(channel -> {
                try {
                    debug.fine("AUTH", "Creating auth message for %s", user.getName());
                    
                    // Create embed for better formatting
                    EmbedBuilder embed = new EmbedBuilder()
                        .setTitle("\ud83d\udd10 Authentication Required")
                        .setDescription("You have logged into the Minecraft server. Please confirm it's you!")
                        .addField("Username", playerName, false)
                        .addField("Token", "`" + code + "`", false)
                        .setColor(new Color(0x5865F2)) // Discord blurple color
                        .setFooter("This request will expire in " + AUTH_TIMEOUT_MINUTES + " minutes");
                    
                    debug.fine("AUTH", "Sending auth message to %s...", user.getName());
                    // Button IDs carry the code after the auth_confirm: or auth_deny: prefix.
                    // Whatever handles the click must parse that format.
                    return channel.sendMessageEmbeds(embed.build())
                        .setActionRow(
                            Button.success(
                                "auth_confirm:" + code,
                                "\u2705 Confirm"
                            ),
                            Button.danger(
                                "auth_deny:" + code,
                                "\u274c Deny"
                            )
                        );
                } catch (Exception e) {
                    debug.warning("AUTH", "Error creating auth message: %s", e.getMessage());
                    return null;
                }
            })
            .submit()
            .thenAccept(message -> {
                if (message != null) {
                    debug.info("AUTH", "Successfully sent auth message to %s", user.getName());
                } else {
                    debug.warning("AUTH", "Failed to send auth message to %s (message was null)", user.getName());
                }
            })
            .exceptionally(e -> {
                // Errors are logged and replaced by null, so the returned future never completes
                // exceptionally.
                debug.warning("AUTH", "Failed to send auth message to %s: %s", user.getName(), e.getMessage());
                return null;
            });
    }

    /**
     * Verifies an authentication code from a player
     * 
     * @param playerId The UUID of the player attempting to authenticate
     * @param code The authentication code to verify
     * @return true if the code is valid, false otherwise
     */
    public boolean verifyAuthCode(UUID playerId, String code) {
        // Check rate limiting
        String ip = getPlayerIP(playerId);
        // Players who are not online have no IP, so they skip both the rate-limit check and
        // failure counting.
        if (ip != null && isRateLimited(ip)) {
            debug.fine("AUTH", "Rate limited: %s", ip);
            return false;
        }
        
        // Check if there's a pending auth for this player
        String storedCode = pendingAuths.get(playerId);
        // With no pending code this returns false and no failure is counted.
        if (storedCode != null) {
            // Check if the auth request has expired
            Long expiryTime = authExpiryTimes.get(playerId);
            // An expired code is deleted on its first check, whatever code was given.
            if (expiryTime != null && System.currentTimeMillis() > expiryTime) {
                // Remove expired auth
                pendingAuths.remove(playerId);
                authExpiryTimes.remove(playerId);
                return false;
            }
            
            // If the code matches what we have stored
            if (storedCode.equals(code)) {
                // Remove the auth code as it's been used
                pendingAuths.remove(playerId);
                authExpiryTimes.remove(playerId);
                return true;
            } 
            // If we have a code but it doesn't match, track failed attempt
            else if (ip != null) {
                // merge starts a new IP at 1 and adds 1 otherwise. The fifth failure stores 5,
                // which isRateLimited then blocks.
                int attempts = authAttempts.merge(ip, 1, Integer::sum);
                authAttemptTimestamps.put(ip, System.currentTimeMillis());
                debug.fine("AUTH", "Failed login attempt %d for IP %s", attempts, ip);
            }
        }
        
        return false;
    }

    /**
     * Gets the current pending authentications
     * @return A copy of the pending authentications map
     */
    public Map<UUID, String> getPendingAuths() {
        // Returns a snapshot; changing it does not touch the pending requests.
        return new HashMap<>(pendingAuths);
    }
    
    /**
     * Cleans up expired authentication requests and rate limiting data
     */
    private void cleanupExpiredAuths() {
        // With no pending auths the rate-limit sweep is skipped too. Stale IP entries are then
        // reset by isRateLimited on their next check.
        if (pendingAuths.isEmpty()) {
            return;
        }
        
        int removed = 0;
        long now = System.currentTimeMillis();
        
        // Clean up expired auth requests
        for (Map.Entry<UUID, String> entry : new HashMap<>(pendingAuths).entrySet()) {
            // The loop walks a copy, so the live maps can shrink while it runs.
            Long expiryTime = authExpiryTimes.get(entry.getKey());
            if (expiryTime != null && now > expiryTime) {
                pendingAuths.remove(entry.getKey());
                authExpiryTimes.remove(entry.getKey());
                removed++;
            }
        }
        
        // Clean up old rate limit entries
        long cutoffTime = now - AUTH_ATTEMPT_WINDOW_MS;
        // Drops IPs whose last failure is older than 900,000 ms.
        for (Map.Entry<String, Long> entry : new HashMap<>(authAttemptTimestamps).entrySet()) {
            if (entry.getValue() < cutoffTime) {
                authAttempts.remove(entry.getKey());
                authAttemptTimestamps.remove(entry.getKey());
            }
        }
        
        if (removed > 0) {
            debug.fine("AUTH", "Cleaned up %d expired auth entries", removed);
        }
    }
    
    /**
     * Checks if an IP is rate limited
     */
    private boolean isRateLimited(String ip) {
        long cutoffTime = System.currentTimeMillis() - AUTH_ATTEMPT_WINDOW_MS;
        Long lastAttempt = authAttemptTimestamps.get(ip);
        
        // Reset counter if window has passed
        if (lastAttempt != null && lastAttempt < cutoffTime) {
            authAttempts.remove(ip);
            authAttemptTimestamps.remove(ip);
            return false;
        }
        
        return authAttempts.getOrDefault(ip, 0) >= MAX_AUTH_ATTEMPTS;
    }
    
    /**
     * Gets the IP address of an online player
     */
    private String getPlayerIP(UUID playerId) {
        try {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null && player.getAddress() != null) {
                // The IP text becomes the rate-limit key, so players behind one address share a
                // counter.
                return player.getAddress().getAddress().getHostAddress();
            }
        } catch (Exception e) {
            debug.warning("AUTH", "Error getting player IP: %s", e.getMessage());
        }
        return null;
    }
    
    /**
     * Shuts down the cleanup scheduler and clears all data
     */
    public void shutdown() {
        try {
            cleanupScheduler.shutdown();
            // Waits up to 5 seconds for a running sweep, then interrupts it.
            if (!cleanupScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupScheduler.shutdownNow();
            }
            
            // Clear all pending auth data
            pendingAuths.clear();
            authExpiryTimes.clear();
            authAttempts.clear();
            authAttemptTimestamps.clear();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The maps are not cleared on this path.
            Thread.currentThread().interrupt();
            cleanupScheduler.shutdownNow();
        } catch (Exception e) {
            debug.warning("AUTH", "Error during shutdown: %s", e.getMessage());
        }
    }

    /**
     * Completes the authentication process for a player after successful verification
     * @param player The player to authenticate
     * @return A CompletableFuture that completes when the authentication is finalized
     */
    public CompletableFuture<Void> completeAuthentication(Player player) {
        if (player == null) return CompletableFuture.completedFuture(null);
        
        // Get the Discord ID from the pending auths
        String token = pendingAuths.get(player.getUniqueId());
        if (token == null) {
            debug.warning("AUTH", "No pending authentication found for %s", player.getName());
            return CompletableFuture.completedFuture(null);
        }
        
        // Extract Discord ID from token; a bare code carries none, so the linked account's is used
        String[] parts = token.split(":");
        String discordId = parts.length < 2 ? accountLinkingManager.getDiscordId(player.getUniqueId()).join() : parts[0];
        if (discordId == null) {
            debug.warning("AUTH", "Invalid token format for %s", player.getName());
            return CompletableFuture.completedFuture(null);
        }
        
        // Link the account
        return linkAccount(player, discordId)
            .thenAccept(success -> {
                if (success) {
                    pendingAuths.remove(player.getUniqueId());
                    debug.info("AUTH", "Successfully completed authentication and linking for %s", player.getName());
                    
                    // Log the successful link
                    if (authLogger != null) {
                        String discordTag = "";
                        try {
                            var user = DiscordUtil.getUser(jda, discordId, debug);
                            if (user != null) {
                                discordTag = user.getName();
                            }
                        } catch (Exception e) {
                            debug.warning("AUTH", "Failed to get Discord user info for logging: %s", e.getMessage());
                        }
                        
                        authLogger.logLinkCreated(player.getName(), player.getUniqueId(), discordId, discordTag);
                    }
                } else {
                    debug.warning("AUTH", "Failed to link account for %s", player.getName());
                }
            });
    }

    /**
     * Checks if a player has pending authentication
     * @param player The player to check
     * @return true if the player has pending authentication, false otherwise
     */
    public boolean hasPendingAuth(Player player) {
        // Still true for an expired code that has not been swept yet.
        return pendingAuths.containsKey(player.getUniqueId());
    }

    /**
     * Links a player's Minecraft account with their Discord account
     * @param player The player to link
     * @param discordId The player's Discord ID
     * @return A CompletableFuture that completes when linking is done
     */
    public CompletableFuture<Boolean> linkAccount(Player player, String discordId) {
        // The returned future carries the linking result unchanged. Logging happens only on
        // success and only when authLogger exists.
        return accountLinkingManager.linkAccount(player.getUniqueId(), discordId)
            .thenApply(success -> {
                if (success && authLogger != null) {
                    // Get Discord tag for logging
                    var user = DiscordUtil.getUser(jda, discordId, debug);
                    String discordTag = user != null ? user.getName() : null;
                    
                    // Log the successful link
                    authLogger.logLinkCreated(
                        player.getName(), 
                        player.getUniqueId(), 
                        discordId, 
                        discordTag
                    );
                }
                return success;
            });
    }
}
