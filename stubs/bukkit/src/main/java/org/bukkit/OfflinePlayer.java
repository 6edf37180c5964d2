// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit;

import java.util.UUID;

/** A player the server knows by UUID, online or not. */
public class OfflinePlayer {
    private final UUID uniqueId;
    private final String name;

    public OfflinePlayer(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    /** True when the server's banned-players.json lists this UUID. */
    public boolean isBanned() {
        return Bukkit.getServer().getBannedPlayers().stream().anyMatch(banned -> banned.getUniqueId().equals(uniqueId));
    }

    public boolean isOnline() {
        return Bukkit.getServer().getPlayer(uniqueId) != null;
    }
}
