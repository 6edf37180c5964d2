// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A metadata value that never changes once set. */
public class FixedMetadataValue implements MetadataValue {
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.value = value;
    }

    @Override
    public Object value() {
        return value;
    }

    @Override
    public String asString() {
        return value == null ? "" : value.toString();
    }
}
