// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit.advancement;

import java.util.Collection;

import org.bukkit.NamespacedKey;

public record Advancement(NamespacedKey getKey, Collection<String> getCriteria) {
}
