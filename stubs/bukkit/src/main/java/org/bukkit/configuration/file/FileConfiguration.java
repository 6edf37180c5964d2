// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration read from and written to a YAML file with SnakeYAML. */
public abstract class FileConfiguration extends ConfigurationSection {
    private final FileConfigurationOptions options = new FileConfigurationOptions(this);

    public FileConfigurationOptions options() {
        return options;
    }

    void setCopyDefaults(boolean value) {
        copyDefaults = value;
    }

    public void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    /** Replaces this configuration's values with the YAML read; an invalid document is an IOException. */
    public void load(Reader reader) throws IOException {
        Object loaded;
        try {
            loaded = new Yaml().load(reader);
        } catch (YAMLException e) {
            // Bad YAML comes out here as an IOException; Bukkit's load throws
            // InvalidConfigurationException instead.
            throw new IOException("Invalid YAML: " + e.getMessage(), e);
        }
        values().clear();
        // A document whose top level is not a map leaves the configuration empty, where Bukkit
        // throws InvalidConfigurationException.
        if (loaded instanceof Map<?, ?> map) {
            map.forEach((key, value) -> values().put(String.valueOf(key), value));
        }
    }

    public void save(File file) throws IOException {
        Map<String, Object> out = copyDefaults && defaults != null ? merge(defaults.values(), values()) : values();
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(4096);
        StringBuilder text = new StringBuilder();
        if (options.header() != null) {
            options.header().lines().forEach(line -> text.append("# ").append(line).append('\n'));
        }
        text.append(out.isEmpty() ? "" : new Yaml(dumper).dump(out));
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> defaults, Map<String, Object> values) {
        Map<String, Object> merged = new LinkedHashMap<>(defaults);
        values.forEach((key, value) -> merged.merge(key, value, (base, own) -> base instanceof Map && own instanceof Map
                ? merge((Map<String, Object>) base, (Map<String, Object>) own) : own));
        return merged;
    }
}
