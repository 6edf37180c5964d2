// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit.advancement;

import java.util.Collection;

public record AdvancementProgress(Advancement getAdvancement, Collection<String> getAwardedCriteria) {
}
