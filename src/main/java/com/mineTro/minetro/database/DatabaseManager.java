package com.mineTro.minetro.database;

import com.mineTro.minetro.debug.DebugManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens connections to the plugin's SQLite database (accounts.db in the data folder), whose schema
 * comes from {@link DatabaseInitializer}. Every call opens a new connection that the caller closes.
 */
public class DatabaseManager {
    private final String url;
    private final Properties settings = new Properties();
    private final DebugManager debug;

    public DatabaseManager(File dataFolder, DebugManager debug) {
        this.debug = debug;
        dataFolder.mkdirs();
        this.url = "jdbc:sqlite:" + new File(dataFolder, "accounts.db").getAbsolutePath();
        // account_links.linked_at holds CURRENT_TIMESTAMP text, which getTimestamp parses in this format
        settings.setProperty("date_string_format", "yyyy-MM-dd HH:mm:ss");
        try (Connection connection = getConnection()) {
            DatabaseInitializer.initialize(connection, debug);
        } catch (SQLException e) {
            debug.severe("DATABASE", "Could not open the database: %s", e.getMessage());
            throw new IllegalStateException("Database could not be opened", e);
        }
    }

    /**
     * Opens a new connection to the database.
     *
     * @return A connection the caller must close
     * @throws SQLException if the database cannot be opened
     */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, settings);
    }

    /**
     * Connections are closed by their callers, so nothing stays open here.
     */
    public void close() {
        debug.fine("DATABASE", "Database manager closed");
    }
}
