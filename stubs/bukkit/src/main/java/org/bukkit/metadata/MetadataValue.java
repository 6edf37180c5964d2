// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();

    String asString();
}
