// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private final FileConfiguration configuration;
    private String header;

    FileConfigurationOptions(FileConfiguration configuration) {
        this.configuration = configuration;
    }

    /** When true, save writes the defaults' values for every path the file leaves out. */
    public FileConfigurationOptions copyDefaults(boolean value) {
        configuration.setCopyDefaults(value);
        return this;
    }

    public FileConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }

    public String header() {
        return header;
    }
}
