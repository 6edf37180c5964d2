// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
