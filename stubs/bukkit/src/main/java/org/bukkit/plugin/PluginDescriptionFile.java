// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** What a plug-in's plugin.yml declares: name, main class, version, commands and permissions. */
public class PluginDescriptionFile {
    private final Map<String, Object> map;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> loaded = new Yaml().load(stream);
        // An empty or nameless plugin.yml is accepted here, and getName then gives the text
        // "null"; Bukkit rejects a plugin.yml that lacks name, main or version.
        this.map = loaded == null ? new LinkedHashMap<>() : loaded;
    }

    public String getName() {
        return String.valueOf(map.get("name"));
    }

    public String getMain() {
        return String.valueOf(map.get("main"));
    }

    public String getVersion() {
        return String.valueOf(map.getOrDefault("version", ""));
    }

    public Map<String, Map<String, Object>> getCommands() {
        return section("commands");
    }

    public Map<String, Map<String, Object>> getPermissions() {
        return section("permissions");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Map<String, Map<String, Object>> section = new LinkedHashMap<>();
        Object value = map.get(key);
        if (value instanceof Map<?, ?> entries) {
            entries.forEach((name, body) -> section.put(String.valueOf(name),
                    body instanceof Map ? (Map<String, Object>) body : Collections.emptyMap()));
        }
        return section;
    }
}
