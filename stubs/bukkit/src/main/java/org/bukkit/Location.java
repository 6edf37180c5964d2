// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit;

/** Where a player stands; the stub server has one spawn point. */
public record Location(double x, double y, double z) {
}
