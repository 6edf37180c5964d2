// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit;

/** A key such as minecraft:story/mine_stone. */
public record NamespacedKey(String namespace, String key) {
    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    /** Parses "namespace:key"; a key without a namespace is in minecraft; null when it is no valid key. */
    public static NamespacedKey fromString(String text) {
        if (!text.matches("([a-z0-9._-]*:)?[a-z0-9/._-]+")) {
            return null;
        }
        int colon = text.indexOf(':');
        return colon < 1 ? new NamespacedKey("minecraft", text.substring(colon + 1)) : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
