package com.mineTro.minetro.features;

import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.libs.jda.api.EmbedBuilder;
import com.mineTro.minetro.libs.jda.api.JDA;
import com.mineTro.minetro.libs.jda.api.entities.User;
import com.mineTro.minetro.libs.jda.api.entities.channel.ChannelType;
import com.mineTro.minetro.libs.jda.api.entities.channel.middleman.MessageChannel;
import com.mineTro.minetro.libs.jda.api.events.interaction.component.ButtonInteractionEvent;
import com.mineTro.minetro.libs.jda.api.events.message.MessageReceivedEvent;
import com.mineTro.minetro.libs.jda.api.hooks.ListenerAdapter;
import com.mineTro.minetro.libs.jda.api.interactions.components.buttons.Button;
import com.mineTro.minetro.util.DebugLogger;
import com.mineTro.minetro.util.LinkDatabase;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class AccountLinkingManager extends ListenerAdapter implements Listener {
    private final MineTro plugin;
    private final LinkDatabase linkDatabase;
    private final DebugLogger debug;
    private final JDA jda;
    private static class AuthData {
        final UUID playerId;
        final String discordId;
        final String authCode;
        long expiryTime;
        int attemptCount;
        
        AuthData(UUID playerId, String discordId, String authCode, long expiryTime) {
            this.playerId = playerId;
            this.discordId = discordId;
            this.authCode = authCode;
            this.expiryTime = expiryTime;
            this.attemptCount = 0;
        }
    }
    
    private final ConcurrentHashMap<UUID, AuthData> pendingAuthentications = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, String> pendingLinks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, String> playerToTokenMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Integer> activeActionBars = new ConcurrentHashMap<>();
    private final Set<UUID> processingPlayers = ConcurrentHashMap.newKeySet();
    private final Set<String> processedInteractions = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<UUID, Long> pendingSessions = new ConcurrentHashMap<>();
    private static final long SESSION_TIMEOUT = 300000;
    private static final long SESSION_HEARTBEAT_INTERVAL = 30000;
    // Used for auth and link codes
    private static final SecureRandom RANDOM = new SecureRandom();
    private boolean enabled = true;
    private int codeExpiryMinutes = 10;
    private int authTimeoutMinutes = 5;
    private int maxLinksPerDiscord = 1;
    private static final int MAX_LINKS_CAP = 3;
    
    public AccountLinkingManager(MineTro plugin) {
        this.plugin = plugin;
        this.debug = plugin.getDebugLogger();
        this.linkDatabase = new LinkDatabase(plugin);
        this.jda = plugin.getJDA();
        
        reloadConfig();
        
        debug.log("init", "AccountLinkingManager ready to handle Discord events");
        startSessionHeartbeat();
        debug.log("account_linking", "AccountLinkingManager initialized with session heartbeat");
    }
    
    /**
     * Manually re-enables the AccountLinkingManager.
     */
    public void enable() {
        if (!enabled) {
            enabled = true;
            debug.log("init", "AccountLinkingManager enabled and ready to process events");
        } else {
            debug.log("init", "AccountLinkingManager already initialized");
        }
    }
    
    private void startSessionHeartbeat() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                
                // Record the session time of all active authentications
                for (Map.Entry<UUID, AuthData> entry : pendingAuthentications.entrySet()) {
                    UUID playerId = entry.getKey();
                    AuthData authData = entry.getValue();
                    
                    if (authData.expiryTime <= now) continue; // Skip expired sessions
                    
                    // The session ends with the authentication, which is not pushed on
                    pendingSessions.put(playerId, authData.expiryTime);
                    
                    debug.log("auth", "Updated session heartbeat for player: %s", playerId);
                }
                
                // Clean up expired sessions
                pendingSessions.entrySet().removeIf(session -> {
                    if (session.getValue() <= now) {
                        cleanupPlayerAuthState(session.getKey());
                        return true;
                    }
                    return false;
                });
            }
        }.runTaskTimer(plugin, SESSION_HEARTBEAT_INTERVAL / 50, SESSION_HEARTBEAT_INTERVAL / 50); // Run every 30 seconds
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void handlePlayerJoin(PlayerJoinEvent event) {
        debug.log("auth", "[DEBUG] Player join event triggered for " + event.getPlayer().getName());
        
        // Skip if account linking is disabled
        if (!enabled) {
            debug.log("auth", "[DEBUG] Account linking is disabled, allowing join");
            return;
        }
        
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Allow players with the bypass permission to join
        if (player.hasPermission("minetro.auth.bypass")) {
            debug.log("auth", "[DEBUG] Player %s has bypass permission, allowing join", player.getName());
            return;
        }
        
        // Check if player is already authenticated in this session
        if (isPlayerAuthenticated(player)) {
            debug.log("auth", "[DEBUG] Player %s is already authenticated in memory", player.getName());
            return;
        }
        
        // Check database for persisted auth state
        String discordId = linkDatabase.getDiscordIdSync(playerId.toString());
        if (discordId != null && !discordId.isEmpty()) {
            // Player is linked in database, check if they need to re-authenticate
            debug.log("auth", "[DEBUG] Player %s is linked to Discord ID %s in database", 
                player.getName(), discordId);
                
            // Start authentication with the linked Discord account
            startAuthentication(player, discordId);
            processingPlayers.remove(playerId);
            return;
        }
        
        // If we get here, player needs to go through full auth flow
        if (!processingPlayers.add(playerId)) {
            debug.log("auth", "[DEBUG] Player %s is already being processed", player.getName());
            return; // Prevent processing the same player multiple times
        }
        
        // Check if player has an active session (might just be reconnecting)
        Long sessionExpiry = pendingSessions.get(playerId);
        if (sessionExpiry != null) {
            if (sessionExpiry > System.currentTimeMillis()) {
                debug.log("auth", "[DEBUG] Player %s has an active session (expires in %d seconds)", 
                    player.getName(), (sessionExpiry - System.currentTimeMillis()) / 1000);
                    
                // If they're in the middle of authentication, resume it
                if (pendingAuthentications.containsKey(playerId)) {
                    debug.log("auth", "[DEBUG] Resuming authentication for %s", player.getName());
                    showAuthBanner(player);
                    processingPlayers.remove(playerId);
                    return;
                }
                
                // If they're in the middle of linking, resume it
                if (pendingLinks.containsKey(playerId)) {
                    debug.log("auth", "[DEBUG] Resuming linking for %s", player.getName());
                    showLinkingInstructions(player, pendingLinks.get(playerId));
                    processingPlayers.remove(playerId);
                    return;
                }
            } else {
                // Session expired, clean up
                debug.log("auth", "[DEBUG] Cleaning up expired session for %s", player.getName());
                cleanupPlayerAuthState(playerId);
            }
        }
        
        debug.log("auth", "[DEBUG] Scheduling authentication check for %s (1s delay)", player.getName());
        
        // Process authentication/linking after a short delay to ensure player is fully loaded
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                debug.log("auth", "[DEBUG] Player %s left before authentication could complete", player.getName());
                processingPlayers.remove(playerId);
                return;
            }
            
            try {
                debug.log("auth", "[DEBUG] Starting authentication process for %s", player.getName());
                
                // Freeze the player immediately to prevent interaction
                freezePlayer(player);
                debug.log("auth", "[DEBUG] Froze player %s for authentication", player.getName());
                
                // Check if player already has a Discord account linked
                if (discordId != null && !discordId.isEmpty()) {
                    debug.log("auth", "[DEBUG] Found linked Discord account for %s: %s", 
                        player.getName(), discordId);
                    // Start authentication with the linked Discord account
                    startAuthentication(player, discordId);
                } else {
                    debug.log("auth", "[DEBUG] No linked Discord account found for %s, starting link process", 
                        player.getName());
                    // No linked account, start the linking process
                    handlePlayerLink(player);
                }
                
            } catch (Exception e) {
                debug.error("auth", "[ERROR] Error during player join for " + player.getName(), e);
                // Kick player if there's an error to prevent them from being stuck
                safeKickPlayer(player, "An error occurred during authentication. Please try again later.");
                processingPlayers.remove(playerId);
            }
        }, 20L); // 1 second delay to ensure player is fully loaded
    }
    
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        if (isInAuthProcess(playerId)) {
            // Keep session active for reconnection
            pendingSessions.put(playerId, System.currentTimeMillis() + SESSION_TIMEOUT);
            scheduleSessionCleanup(playerId);
            debug.log("auth", "Player %s disconnected, session will be kept for %d seconds", 
                     player.getName(), SESSION_TIMEOUT / 1000);
        } else {
            // Clean up immediately if not in auth process
            cleanupPlayerAuthState(playerId);
        }
    }
    
    public void handleDirectMessage(MessageReceivedEvent event) {
        if (!event.isFromType(ChannelType.PRIVATE)) {
            return;
        }
        
        String message = event.getMessage().getContentRaw().trim();
        String discordId = event.getAuthor().getId();
        
        // Only six-digit link codes are handled
        if (!message.matches("^\\d{6}$")) {
            return;
        }
        
        debug.log("auth", "[LINK] Received link code from Discord user %s", discordId);
        
        // Find any player with this link code
        Optional<Map.Entry<UUID, String>> entry = pendingLinks.entrySet().stream()
            .filter(e -> e.getValue().equals(message))
            .findFirst();
            
        if (entry.isEmpty()) {
            event.getChannel().sendMessage("❌ Invalid or expired link code. Please check the code and try again.").queue();
            return;
        }
        
        UUID playerId = entry.get().getKey();
        Player player = Bukkit.getPlayer(playerId);
        
        if (player == null || !player.isOnline()) {
            pendingLinks.remove(playerId);
            event.getChannel().sendMessage("⏳ The link code has expired. Please rejoin the server and try again.").queue();
            return;
        }
        
        // Check if any of the user's linked accounts are banned
        checkBannedLinkedAccounts(player, discordId).thenAccept(isBanned -> {
            if (isBanned) {
                event.getChannel().sendMessage("❌ Link failed: One of your linked accounts is banned.").queue();
                safeKickPlayer(player, "Link failed: You have a banned linked account.");
            } else {
                completeAccountLink(playerId, discordId, event.getChannel());
            }
        });
    }
    
    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        String interactionId = event.getInteraction().getId();
        debug.log("auth", "[DEBUG] Button interaction received: %s", interactionId);
        
        // Skip if we've already processed this interaction
        if (!processedInteractions.add(interactionId)) {
            debug.log("auth", "Skipping already processed interaction: %s", interactionId);
            event.reply("❌ This interaction has already been processed.").setEphemeral(true).queue();
            return;
        }
        
        String componentId = event.getComponentId();
        if (!componentId.startsWith("auth_")) {
            debug.log("auth", "[DEBUG] Ignoring non-auth button: %s", componentId);
            event.reply("❌ Invalid button interaction.").setEphemeral(true).queue();
            return;
        }
        
        String authCode = componentId.substring("auth_".length());
        debug.log("auth", "[DEBUG] Processing authentication button");
        
        // Defer the reply to prevent interaction timeouts
        event.deferReply(true).queue(
            interactionHook -> {
                boolean found = false;
                
                // Find the player with this auth code
                for (Map.Entry<UUID, String> entry : playerToTokenMap.entrySet()) {
                    if (authCode.equals(entry.getValue())) {
                        found = true;
                        UUID playerId = entry.getKey();
                        Player player = Bukkit.getPlayer(playerId);
                        
                        if (player != null && player.isOnline()) {
                            AuthData authData = pendingAuthentications.get(playerId);
                            if (authData != null && !authData.discordId.equals(event.getUser().getId())) {
                                debug.log("auth", "[DEBUG] Auth button for %s used by non-linked Discord user %s", 
                                    player.getName(), event.getUser().getId());
                                interactionHook.editOriginal("❌ This authentication request belongs to a different Discord account.").queue();
                            } else if (authData != null) {
                                completeAuthentication(player, authData.discordId);
                                interactionHook.editOriginal("✅ Authentication successful! You can now play.").setComponents().queue();
                            } else {
                                interactionHook.editOriginal("❌ No pending authentication found. The session may have expired.").queue();
                            }
                        } else {
                            interactionHook.editOriginal("❌ Player is no longer online. Please rejoin the server and try again.").queue();
                        }
                        break;
                    }
                }
                
                if (!found) {
                    interactionHook.editOriginal("❌ Invalid or expired authentication code. Please request a new one.").queue();
                }
            },
            error -> {
                debug.error("auth", "Failed to process button interaction", error);
                try {
                    event.getHook().editOriginal("❌ Failed to process your request. Please try again.").queue();
                } catch (Exception e) {
                    debug.error("auth", "Failed to send error message", e);
                }
            }
        );
    }
    
    private void startAuthentication(Player player, String discordId) {
        if (player == null || discordId == null || !player.isOnline()) return;
        
        // Ensure player is frozen
        freezePlayer(player);
        debug.log("auth", "Starting authentication for %s (Discord: %s)", player.getName(), discordId);
        
        // Check for banned linked accounts
        checkBannedLinkedAccounts(player, discordId).whenComplete((isBanned, error) -> {
            if (error != null) {
                debug.error("auth", "Error checking banned accounts for " + player.getName(), error);
                safeKickPlayer(player, "An error occurred during authentication. Please try again later.");
                return;
            }
            
            if (isBanned) {
                player.sendTitle("§cAccount Banned", "§7Check Discord for details", 10, 70, 20);
                // Send DM to the Discord user
                jda.retrieveUserById(discordId).queue(
                    user -> user.openPrivateChannel().queue(
                        channel -> channel.sendMessage(
                            "❌ Authentication denied: One of your linked accounts is banned from the server.\nYou will not be permitted to enter."
                        ).queue()
                    )
                );
                // Kick after a short delay
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    safeKickPlayer(player, "Authentication denied: One of your linked accounts is banned");
                }, 40L);
                return;
            }
            
            // Generate a new auth code
            String authCode = String.format("%08d", RANDOM.nextInt(100000000));
            pendingAuthentications.put(player.getUniqueId(), new AuthData(player.getUniqueId(), discordId, authCode, 
                System.currentTimeMillis() + (authTimeoutMinutes * 60 * 1000)));
            playerToTokenMap.put(player.getUniqueId(), authCode);
            
            // Ensure session expiry is updated
            updateSessionExpiry(player.getUniqueId());
            
            // Send DM with auth button
            jda.retrieveUserById(discordId).queue(
                user -> {
                    if (user != null) {
                        sendAuthDM(user, player);
                        player.sendMessage("§aPlease check your DMs to complete authentication!");
                        debug.log("auth", "Sent authentication DM to %s (Discord: %s)", player.getName(), discordId);
                        
                        // Show a notification to the player
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            player.sendTitle("§aAuthentication Required", 
                                "§7Please check your DMs to verify your identity", 
                                10, 100, 20);
                        });
                    } else {
                        debug.error("auth", "Failed to find Discord user " + discordId);
                        safeKickPlayer(player, "Failed to authenticate. Please contact an administrator.");
                    }
                },
                retrieveError -> {
                    debug.error("auth", "Failed to retrieve Discord user " + discordId, retrieveError);
                    safeKickPlayer(player, "Failed to send authentication DM. Please try again later.");
                    cleanupPlayerAuthState(player.getUniqueId());
                }
            );
        });
    }
    
    /**
     * Updates the session expiry time for a player
     */
    private void updateSessionExpiry(UUID playerId) {
        long newExpiryTime = System.currentTimeMillis() + SESSION_TIMEOUT;
        pendingSessions.put(playerId, newExpiryTime);
        
        // Also update the AuthData if it exists
        AuthData authData = pendingAuthentications.get(playerId);
        if (authData != null) {
            authData.expiryTime = newExpiryTime;
        }
        
        debug.log("auth", "Updated session expiry for player %s to %d", playerId, newExpiryTime);
    }
    
    private void cleanupPlayerSession(UUID playerId) {
        debug.log("auth", "[DEBUG] Cleaning up player session for %s", playerId);
        clearAuthBanner(playerId);
        boolean hadState = !pendingAuthentications.isEmpty() || !pendingLinks.isEmpty() || !playerToTokenMap.isEmpty();
        pendingAuthentications.remove(playerId);
        pendingLinks.remove(playerId);
        playerToTokenMap.remove(playerId);
        activeActionBars.remove(playerId);
        pendingSessions.remove(playerId);
        processingPlayers.remove(playerId);
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            debug.log("auth", "[DEBUG] Unfreezing player %s during cleanup", player.getName());
            unfreezePlayer(player);
            if (hadState) {
                safeKickPlayer(player, "Your authentication session was reset. Please reconnect.");
            }
        }
        debug.log("auth", "[DEBUG] Finished cleaning up player state for %s", playerId);
    }
    
    /**
     * Check if player is in the middle of authentication
     */
    private boolean isInAuthProcess(UUID playerId) {
        return pendingAuthentications.containsKey(playerId) || 
               pendingLinks.containsKey(playerId);
    }
    
    /**
     * Schedule session cleanup after timeout
     */
    private void scheduleSessionCleanup(UUID playerId) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (pendingSessions.remove(playerId) != null) {
                debug.log("auth", "Session expired for player: %s", playerId);
                cleanupPlayerAuthState(playerId);
            }
        }, SESSION_TIMEOUT / 50); // Convert ms to ticks
    }
    
    /**
     * Get the Discord ID linked to a Minecraft player ID
     */
    public CompletableFuture<String> getDiscordId(String playerId) {
        return linkDatabase.getDiscordId(playerId);
    }
    
    /**
     * Get all linked accounts for a Discord ID
     */
    public CompletableFuture<List<String>> getLinkedAccounts(String discordId) {
        return linkDatabase.getLinkedAccounts(discordId);
    }
    
    /**
     * Gets the underlying link database
     * @return The LinkDatabase instance
     */
    public LinkDatabase getLinkDatabase() {
        return linkDatabase;
    }
    
    /**
     * Reload the configuration
     */
    public void reloadConfig() {
        File configFile = new File(plugin.getDataFolder(), "account-linking.yml");
        if (!configFile.exists()) {
            plugin.saveResource("account-linking.yml", false);
        }
        
        YamlConfiguration accountLinkingConfig = YamlConfiguration.loadConfiguration(configFile);
        int configValue = accountLinkingConfig.getInt("account-linking.max-links-per-discord", 1);
        // Ensure the value is at least 1 and capped at MAX_LINKS_CAP
        this.maxLinksPerDiscord = Math.min(Math.max(1, configValue), MAX_LINKS_CAP);
        debug.log("config", "Set max links per Discord account to %d (config: %d, cap: %d)", 
                maxLinksPerDiscord, configValue, MAX_LINKS_CAP);
    }
    
    /**
     * Disables the AccountLinkingManager and cleans up resources.
     */
    public void disable() {
        this.enabled = false;
        debug.log("account_linking", "Manually disabling AccountLinkingManager...");
        
        // Clean up all pending authentications and links
        for (UUID playerId : new HashSet<>(processingPlayers)) {
            cleanupPlayerAuthState(playerId);
        }
        
        // Clear all data structures
        pendingLinks.clear();
        pendingAuthentications.clear();
        playerToTokenMap.clear();
        processingPlayers.clear();
        processedInteractions.clear();
        
        debug.log("account_linking", "AccountLinkingManager manually disabled");
    }
    
    /**
     * Check if the AccountLinkingManager is currently enabled.
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Set whether the AccountLinkingManager is enabled.
     * @param enabled Whether the manager should process events
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Get the code expiry time in minutes
     */
    public int getCodeExpiryMinutes() {
        return codeExpiryMinutes;
    }
    
    /**
     * Set the code expiry time in minutes
     */
    public void setCodeExpiryMinutes(int minutes) {
        this.codeExpiryMinutes = minutes;
    }
    
    /**
     * Get the authentication timeout in minutes
     */
    public int getAuthTimeoutMinutes() {
        return authTimeoutMinutes;
    }
    
    /**
     * Set the authentication timeout in minutes
     */
    public void setAuthTimeoutMinutes(int minutes) {
        this.authTimeoutMinutes = minutes;
    }
    
    private void handlePlayerLink(Player player) {
        if (player == null) return;
        
        UUID playerId = player.getUniqueId();
        // Generate a 6-digit link code
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        pendingLinks.put(playerId, code);
        // Update session expiry to give player time to complete linking
        updateSessionExpiry(playerId);
        
        // Show formatted instructions
        showLinkingInstructions(player, code);
        
        // Schedule link code expiration
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (pendingLinks.remove(playerId, code) && player.isOnline()) {
                player.sendMessage("§cYour link code has expired. Please try again.");
                cleanupPlayerAuthState(playerId);
            }
        }, codeExpiryMinutes * 60 * 20L);
    }
    
    private void completeAccountLink(UUID playerId, String discordId, MessageChannel channel) {
        // First check if we've already hit the maximum number of links
        int currentLinks = linkDatabase.countLinkedAccounts(discordId).join();
        if (currentLinks >= maxLinksPerDiscord) {
            String errorMsg = String.format("❌ You can only link up to %d Minecraft account%s to your Discord account.", 
                maxLinksPerDiscord, maxLinksPerDiscord > 1 ? "s" : "");
            if (channel != null) {
                channel.sendMessage(errorMsg).queue();
            }
            debug.log("auth", "Link blocked for Discord ID %s - reached max links (%d)", discordId, maxLinksPerDiscord);
            return;
        }
        
        // Check if the player is already linked to another account
        String existingDiscordId = linkDatabase.getDiscordIdSync(playerId.toString());
        if (existingDiscordId != null && !existingDiscordId.isEmpty()) {
            debug.log("auth", "[LINK] Player %s is already linked to Discord ID %s", playerId, existingDiscordId);
            if (channel != null) {
                channel.sendMessage("ℹ️ This account is already linked to a Discord account.").queue();
            }
            return;
        }
        
        if (playerId == null || discordId == null || discordId.isEmpty()) return;
        
        Player player = Bukkit.getPlayer(playerId);
        
        // Complete the link in the database
        linkDatabase.completeLink(playerId.toString(), discordId).whenComplete((success, error) -> {
            // Remove from pending links
            pendingLinks.remove(playerId);
            
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (error != null) {
                    String failMsg = "§cFailed to link account. Please try again later.";
                    if (player != null && player.isOnline()) {
                        player.sendMessage(failMsg);
                    } else if (channel != null) {
                        channel.sendMessage("❌ " + failMsg).queue();
                    }
                    debug.error("auth", "Error linking account for " + playerId, error);
                    
                } else if (!success) {
                    String msg = "§cFailed to link account. It may already be linked to another account.";
                    if (player != null && player.isOnline()) {
                        player.sendMessage(msg);
                    } else if (channel != null) {
                        channel.sendMessage("❌ " + msg).queue();
                    }
                    
                } else if (player != null && player.isOnline()) {
                    // Player is still online, complete authentication
                    completeAuthentication(player, discordId);
                    
                    player.sendMessage("§aAccount successfully linked! You are now authenticated.");
                    debug.log("auth", "[LINK] Successfully linked %s to %s (in-game only)", discordId, playerId);
                    
                } else if (channel != null) {
                    // Player is not online, but we have the Discord channel
                    channel.sendMessage("✅ Successfully linked your account! You can now play on the server.").queue();
                    debug.log("auth", "[LINK] Successfully linked %s to %s (Discord only)", discordId, playerId);
                }
            });
        });
    }
    
    private void sendAuthDM(User user, Player player) {
        if (user == null || player == null) return;
        
        // Get the existing auth code for this player
        String authCode = playerToTokenMap.get(player.getUniqueId());
        if (authCode == null) {
            debug.error("auth", String.format("No auth code found for player %s", player.getName()));
            return;
        }
        
        // Create an embed for better visibility
        EmbedBuilder embed = new EmbedBuilder()
            .setTitle("🔑 Minecraft Authentication Required")
            .setDescription("Click the button below to authenticate your Minecraft account.")
            .addField("Auth Code", "`" + authCode + "`", true)
            .setColor(0x5865F2) // Discord blurple
            .setFooter("This will expire in " + authTimeoutMinutes + " minutes");
            
        // Create a button with the auth code
        Button authButton = Button.primary("auth_" + authCode, "✅ Authenticate");
        
        // Send the message with both embed and button
        user.openPrivateChannel().queue(channel -> {
            channel.sendMessageEmbeds(embed.build())
                .setActionRow(authButton)
                .queue(
                    success -> {
                        debug.log("auth", "Sent auth DM to %s", user.getAsTag());
                    },
                    error -> {
                        debug.error("auth", "Failed to send auth DM to " + user.getAsTag(), error);
                    }
                );
        });
    }
    
    /**
     * Clears the action bar for a player
     */
    private void clearAuthBanner(UUID playerId) {
        if (playerId == null) return;
        
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            // Clear the action bar by sending an empty message
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(""));
        }
    }
    
    /**
     * Freezes a player using the FreezeManager
     */
    private void freezePlayer(Player player) {
        if (player == null) return;
        
        // Store the player's previous gamemode
        player.setMetadata("previousGamemode", new FixedMetadataValue(plugin, player.getGameMode().name()));
        
        // Use the FreezeManager to handle the actual freezing
        plugin.getFreezeManager().freeze(player);
        
        // Additional restrictions specific to authentication
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        player.setInvulnerable(true);
    }
    
    /**
     * Unfreezes a player using the FreezeManager
     */
    private void unfreezePlayer(Player player) {
        if (player == null) return;
        
        // Use the FreezeManager to handle unfreezing
        plugin.getFreezeManager().unfreeze(player);
        
        // Restore previous gamemode if stored
        if (player.hasMetadata("previousGamemode")) {
            try {
                GameMode previous = GameMode.valueOf(player.getMetadata("previousGamemode").get(0).asString());
                player.setGameMode(previous);
            } catch (Exception e) {
                player.setGameMode(GameMode.SURVIVAL);
            }
            player.removeMetadata("previousGamemode", plugin);
        }
        
        // Remove auth-specific restrictions
        player.setInvulnerable(false);
        player.setAllowFlight(false);
        player.setFlying(false);
        player.removePotionEffect(PotionEffectType.BLINDNESS);
    }
    
    /**
     * Completes authentication for a player
     */
    private void completeAuthentication(Player player, String discordId) {
        if (player == null) return;
        
        UUID playerId = player.getUniqueId();
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // Unfreeze player
                unfreezePlayer(player);
                
                // Clean up session data
                pendingAuthentications.remove(playerId);
                playerToTokenMap.remove(playerId);
                pendingSessions.remove(playerId);
                
                // Only attempt to send messages if player is still online
                if (player.isOnline()) {
                    // Send title if it's still available
                    player.sendTitle("§aAuthentication Complete", "§7Welcome back!", 10, 70, 20);
                    
                    // Play success sound
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                    
                    // Send message
                    player.sendMessage("§a§lAuthentication complete! §7You can now play.");
                    
                    // Clear any action bar messages
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, 
                        TextComponent.fromLegacyText(""));
                }
                
                // Log successful authentication
                debug.log("auth", "Completed authentication for %s (Discord: %s)", 
                    player.getName(), discordId);
                    
            } catch (Exception e) {
                debug.error("auth", "Error completing authentication for " + player.getName(), e);
                // Try to unfreeze the player even if there's an error
                if (player.isOnline()) {
                    unfreezePlayer(player);
                    player.sendMessage("§cAn error occurred during authentication. Please contact an administrator.");
                }
            }
        });
    }
    
    /**
     * Checks if the player is currently banned or has any banned linked accounts
     * @return A CompletableFuture that will be completed with a boolean indicating if the player should be denied access
     */
    private CompletableFuture<Boolean> checkBannedLinkedAccounts(Player player, String discordId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Check if the player is directly banned
                if (player.isBanned() || Bukkit.getIPBans().contains(player.getAddress().getAddress().getHostAddress())) {
                    debug.log("auth", "Player %s is banned (direct check)", player.getName());
                    return true;
                }
                
                // Get all linked accounts for this Discord ID
                List<String> linkedUuids = linkDatabase.getLinkedAccounts(discordId).get();
                debug.log("auth", "Checking %d linked accounts for %s", linkedUuids.size(), player.getName());
                
                // Check if any linked account is banned
                for (String uuidStr : linkedUuids) {
                    try {
                        UUID uuid = UUID.fromString(uuidStr);
                        OfflinePlayer linkedPlayer = Bukkit.getOfflinePlayer(uuid);
                        
                        // Check the ban list and the IP ban list (by name) for linked accounts
                        if (linkedPlayer.isBanned() || 
                            (linkedPlayer.getName() != null && Bukkit.getIPBans().contains(linkedPlayer.getName()))) {
                            
                            debug.log("auth", "Linked account %s (%s) is banned", 
                                uuid, linkedPlayer.getName());
                            return true;
                        }
                    } catch (IllegalArgumentException e) {
                        debug.log("auth", "[WARN] Invalid UUID in linked accounts: " + uuidStr);
                    }
                }
                
                return false;
            } catch (Exception e) {
                debug.error("auth", "Error checking banned accounts for " + player.getName(), e);
                return false; // Fail open
            }
        });
    }
    
    /**
     * Kicks a player for being banned
     */
    private void kickForBan(Player player, String bannedBy, String reason) {
        String kickMessage = String.format(
            "§cYou are banned from this server!\n" +
            "§7Reason: §f%s\n" +
            "§7Banned by: §f%s\n\n" +
            "§7This ban applies to all accounts linked to your Discord.",
            reason != null ? reason : "No reason provided",
            bannedBy != null ? bannedBy : "Console"
        );
        
        safeKickPlayer(player, kickMessage);
    }
    
    /**
     * Checks if a player is already authenticated for this session
     */
    private boolean isPlayerAuthenticated(Player player) {
        if (player == null) return false;
        
        UUID playerId = player.getUniqueId();
        
        // Check if player has an active session and isn't in the middle of authentication
        Long sessionExpiry = pendingSessions.get(playerId);
        if (sessionExpiry != null) {
            if (sessionExpiry > System.currentTimeMillis()) {
                // Session is still active, check if they're not in auth or link process
                return !isInAuthProcess(playerId);
            } else {
                // Session expired, clean up
                pendingSessions.remove(playerId);
            }
        }
        
        return false;
    }
    
    /**
     * Shows the auth banner to a player
     */
    private void showAuthBanner(Player player) {
        if (player == null) return;
        
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, 
            TextComponent.fromLegacyText("§cPlease complete authentication in Discord"));
    }
    
    /**
     * Shows linking instructions to a player
     */
    private void showLinkingInstructions(Player player, String code) {
        if (player == null || code == null) return;
        
        player.sendMessage("");
        player.sendMessage("§6§lACCOUNT LINKING REQUIRED");
        player.sendMessage("§7To link your account, please:");
        player.sendMessage("§71. Open Discord and find this server's bot");
        player.sendMessage("§72. Send the following code in a DM: §e§l" + code);
        player.sendMessage("");
        player.sendMessage("§7This code will expire in §e" + codeExpiryMinutes + " minutes");
        player.sendMessage("");
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.0f);
    }
    
    /**
     * Safely kicks a player
     */
    private void safeKickPlayer(Player player, String message) {
        if (player != null && player.isOnline()) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    player.kickPlayer(message);
                }
            });
        }
    }
    
    /**
     * Clean up player authentication state
     */
    private void cleanupPlayerAuthState(UUID playerId) {
        if (playerId == null) return;
        
        pendingAuthentications.remove(playerId);
        playerToTokenMap.remove(playerId);
        processingPlayers.remove(playerId);
        
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            unfreezePlayer(player);
            // Unless linking was switched off, an unfrozen player must rejoin to link or authenticate
            if (enabled) {
                safeKickPlayer(player, "Your authentication session expired. Please reconnect.");
            }
        }
    }
    
    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        if (event.getPlugin().equals(plugin)) {
            debug.log("account_linking", "Disabling AccountLinkingManager...");
            
            // Clean up all pending authentications and links
            for (UUID playerId : new HashSet<>(processingPlayers)) {
                cleanupPlayerAuthState(playerId);
            }
            
            // Clear all data structures
            pendingLinks.clear();
            pendingAuthentications.clear();
            playerToTokenMap.clear();
            processingPlayers.clear();
            processedInteractions.clear();
            
            debug.log("account_linking", "AccountLinkingManager disabled");
        }
    }
}
