// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration tree addressed by dotted paths. A value missing here is taken from
 * the defaults by the one-argument getters; a getter given its own default returns that instead.
 */
public class ConfigurationSection {
    private final Map<String, Object> root;
    private final String prefix;
    private final ConfigurationSection owner;
    protected ConfigurationSection defaults;
    protected boolean copyDefaults;

    protected ConfigurationSection() {
        this.root = new LinkedHashMap<>();
        this.prefix = "";
        this.owner = this;
    }

    private ConfigurationSection(ConfigurationSection owner, String prefix) {
        this.root = owner.root;
        this.prefix = prefix;
        this.owner = owner;
    }

    public Map<String, Object> values() {
        return root;
    }

    private String full(String path) {
        return prefix.isEmpty() ? path : prefix + "." + path;
    }

    private Object find(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(key);
        }
        return node;
    }

    private Object fromDefaults(String path) {
        ConfigurationSection defaultsRoot = owner.defaults;
        return defaultsRoot == null ? null : defaultsRoot.find(path);
    }

    public Object get(String path) {
        Object value = find(full(path));
        return value != null ? value : fromDefaults(full(path));
    }

    public Object get(String path, Object def) {
        Object value = find(full(path));
        return value != null ? value : def;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = full(path).split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                node.put(keys[i], child);
            }
            node = (Map<String, Object>) child;
        }
        if (value == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], value);
        }
    }

    public void addDefault(String path, Object value) {
        if (owner.defaults == null) {
            owner.defaults = new ConfigurationSection();
        }
        owner.defaults.set(full(path), value);
    }

    public void setDefaults(ConfigurationSection defaults) {
        owner.defaults = defaults;
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : null;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, get(path) instanceof Boolean value && value);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public int getInt(String path) {
        return getInt(path, get(path) instanceof Number value ? value.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number value ? value.intValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            // Any non-null item that is not a map is kept as its toString, so nested lists become
            // text; Bukkit keeps only strings and primitive wrappers.
            values.stream().filter(value -> value != null && !(value instanceof Map)).forEach(value -> list.add(value.toString()));
        }
        return list;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map ? new ConfigurationSection(owner, full(path)) : null;
    }

    /** The keys of this section, with the defaults' keys when defaults are copied. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        String at = prefix.isEmpty() ? null : prefix;
        collect(findOrRoot(at), "", deep, keys);
        if (owner.copyDefaults && owner.defaults != null) {
            collect(owner.defaults.findOrRoot(at), "", deep, keys);
        }
        return keys;
    }

    private Object findOrRoot(String path) {
        return path == null ? root : find(path);
    }

    private void collect(Object node, String base, boolean deep, Set<String> keys) {
        if (node instanceof Map<?, ?> map) {
            map.forEach((key, value) -> {
                keys.add(base + key);
                if (deep) {
                    collect(value, base + key + ".", true, keys);
                }
            });
        }
    }
}
