/*
 * Keeps a cached set of banned player UUIDs read from banned-players.json and answers ban checks
 * for a player, its linked accounts, or the accounts linked to a Discord ID. The constructor does
 * a first load, and later loads reparse the file only when its modification time is newer than the
 * last full read. hasAnyBannedAccounts(UUID) reloads before checking, while isBanned and the
 * Discord variant read whatever set is cached. Linked accounts come from AccountLinkingManager,
 * and both hasAnyBannedAccounts methods return false when an exception reaches their outer catch.
 */
package com.mineTro.minetro.features.ban;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mineTro.minetro.MineTro;
import com.mineTro.minetro.debug.DebugManager;
import com.mineTro.minetro.features.account.AccountLinkingManager;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Manages player ban functionality.
 */
public class BanManager {
    private final MineTro plugin;
    private final AccountLinkingManager accountLinkingManager;
    private final DebugManager debug;
    /**
     * Filled only by loadBannedPlayers; each newer file that reads whole replaces its contents.
     */
    private final Set<UUID> bannedUUIDs;
    private final Path bannedPlayersFile;
    /**
     * Modification time of the last file read in full; it is 0 until then, so the first existing
     * file with a positive timestamp is parsed.
     */
    private long lastModified;

    public BanManager(MineTro plugin, AccountLinkingManager accountLinkingManager) {
        this.plugin = plugin;
        this.accountLinkingManager = accountLinkingManager;
        this.debug = plugin.debug;
        this.bannedUUIDs = new HashSet<>();
        // Resolved once from the world container's absolute path; the file is not looked for
        // anywhere else.
        this.bannedPlayersFile = Paths.get(plugin.getServer().getWorldContainer().getAbsolutePath(),
                "banned-players.json");
        this.lastModified = 0;
        // Loading here gives isBanned data before any reload call.
        loadBannedPlayers();
    }

    private void loadBannedPlayers() {
        try {
            File file = bannedPlayersFile.toFile();
            // A missing file returns before the set is touched, so bans already loaded stay in
            // place.
            if (!file.exists()) {
                debug.info("AUTH", "No banned-players.json found, ban checks will be skipped");
                return;
            }

            long currentModified = file.lastModified();
            // Example: after a load at time 5000, an unchanged file still reports 5000, and 5000
            // <= 5000 skips the parse; an edit that moves it to 6000 is read again.
            if (currentModified <= lastModified) {
                return;
            }

            JsonArray bannedPlayers;
            try (FileReader reader = new FileReader(file)) {
                // A top-level value that is not an array throws here and leaves the cached bans
                // and timestamp unchanged.
                bannedPlayers = JsonParser.parseReader(reader).getAsJsonArray();
            }
            // A UUID listed twice counts once, both in the set and in the logged total.
            Set<UUID> loaded = new HashSet<>();
            for (JsonElement element : bannedPlayers) {
                JsonObject ban = element.getAsJsonObject();
                String uuidStr = ban.get("uuid").getAsString();
                // Only a malformed UUID string is skipped on its own. Any other bad entry ends the
                // load at the outer catch, keeping the bans last read and the timestamp, so the
                // next check reads the file again.
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    loaded.add(uuid);
                } catch (IllegalArgumentException e) {
                    debug.warning("AUTH", "Invalid UUID in banned-players.json: " + uuidStr);
                }
            }
            bannedUUIDs.clear();
            bannedUUIDs.addAll(loaded);
            lastModified = currentModified;
            debug.config("AUTH", "Loaded " + bannedUUIDs.size() + " banned players");
        } catch (Exception e) {
            debug.warning("AUTH", "Error loading banned players", e);
        }
    }

    /**
     * Reparses only if the file changed, through the timestamp check in loadBannedPlayers.
     */
    public void reloadBans() {
        loadBannedPlayers();
    }

    /**
     * Reads only the cached set and never triggers a reload.
     */
    public boolean isBanned(UUID uuid) {
        boolean isBanned = bannedUUIDs.contains(uuid);
        if (isBanned) {
            debug.fine("AUTH", "UUID " + uuid + " is in the banned list");
        } else {
            debug.fine("AUTH", "UUID " + uuid + " is not in the banned list");
        }
        return isBanned;
    }

    /**
     * Checks if a player or any of their linked accounts are banned using UUID.
     */
    public boolean hasAnyBannedAccounts(UUID uuid) {
        // Sits outside the try, but loadBannedPlayers catches its own exceptions, so a failed read
        // still lets the check run on the previous set.
        reloadBans();
        try {
            debug.fine("AUTH", "Starting ban check for UUID: " + uuid);

            if (isBanned(uuid)) {
                debug.warning("AUTH", "Player " + uuid + " is banned (direct check)");
                return true;
            }

            Set<UUID> linkedUUIDs = null;
            try {
                linkedUUIDs = accountLinkingManager.getLinkedUUIDs(uuid);
                // A null or empty set means only the direct check applied.
                if (linkedUUIDs == null || linkedUUIDs.isEmpty()) {
                    debug.fine("AUTH", "No linked accounts found for " + uuid);
                    return false;
                }

                debug.fine("AUTH", "Checking " + linkedUUIDs.size() + " linked accounts for " + uuid);
                for (UUID linkedUUID : linkedUUIDs) {
                    // Null entries are skipped, and the first banned one ends the loop.
                    if (linkedUUID != null && isBanned(linkedUUID)) {
                        debug.warning("AUTH", "Linked account " + linkedUUID + " is banned for player " + uuid);
                        return true;
                    }
                }
            } catch (Exception e) {
                // A failure in the lookup or the loop is only logged, and control falls through to
                // the false result below.
                debug.warning("AUTH", "Error checking linked accounts for " + uuid, e);
            }

            debug.fine("AUTH", "No banned accounts found for " + uuid);
            return false;
        } catch (Exception e) {
            debug.severe("AUTH", "Error checking banned accounts for UUID: " + uuid, e);
            return false;
        }
    }

    /**
     * Checks if a Discord ID is linked to any banned accounts.
     */
    public boolean hasAnyBannedAccounts(String discordId) {
        try {
            debug.config("AUTH", "Checking banned accounts for Discord ID: " + discordId);
            // No reload happens here, so the result reflects the last loaded set; a null set
            // throws at size() and ends in the catch, giving false.
            Set<UUID> linkedUUIDs = accountLinkingManager.getLinkedUUIDs(discordId);
            debug.config("AUTH", "Found " + linkedUUIDs.size() + " linked accounts for Discord ID " + discordId);

            for (UUID uuid : linkedUUIDs) {
                if (isBanned(uuid)) {
                    debug.warning("AUTH", "Banned account found: " + uuid + " for Discord ID: " + discordId);
                    return true;
                }
            }
            debug.config("AUTH", "No banned accounts found for Discord ID: " + discordId);
            return false;
        } catch (Exception e) {
            debug.severe("AUTH", "Error checking banned accounts for Discord ID: " + discordId, e);
            return false;
        }
    }
}
