package com.mineTro.minetro.database;

import com.mineTro.minetro.debug.DebugManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Handles database schema initialization.
 * This class uses the centralized DebugManager for all logging.
 */
public class DatabaseInitializer {

    /**
     * This is static and is overwritten by every initialize call.
     */
    private static DebugManager debug;

    /**
     * The primary key on minecraft_uuid allows one Discord id per Minecraft account. A Discord id
     * may own several accounts.
     */
    private static final String CREATE_ACCOUNT_LINKS_TABLE =
        "CREATE TABLE IF NOT EXISTS account_links (\n" +
            "    discord_id TEXT NOT NULL,\n" +
            "    minecraft_uuid TEXT NOT NULL,\n" +
            "    linked_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
            "    PRIMARY KEY (minecraft_uuid),\n" +
            "    UNIQUE (discord_id, minecraft_uuid)\n" +
            ")\n";

    /**
     * The primary key does not cover lookups by discord_id, so this index serves them.
     */
    private static final String CREATE_DISCORD_ID_INDEX =
        "CREATE INDEX IF NOT EXISTS idx_discord_id ON account_links(discord_id)\n";

    /**
     * Initializes the database schema.
     *
     * @param connection The database connection to use for initialization.
     * @param debugManager The centralized debug manager for logging.
     * @throws RuntimeException if database initialization fails.
     */
    public static void initialize(Connection connection, DebugManager debugManager) {
        debug = debugManager;
        try {
            // IF NOT EXISTS makes both statements safe to run on every startup.
            try (PreparedStatement stmt = connection.prepareStatement(CREATE_ACCOUNT_LINKS_TABLE)) {
                stmt.execute();
                debug.config("DATABASE", "Account links table created/verified");

                // The index is created after the table because it refers to it.
                try (PreparedStatement idxStmt = connection.prepareStatement(CREATE_DISCORD_ID_INDEX)) {
                    idxStmt.execute();
                    debug.config("DATABASE", "Discord ID index created/verified");
                }
            }
        } catch (SQLException e) {
            debug.severe("DATABASE", "Failed to initialize account links database: %s", e.getMessage());
            // The failure is rethrown unchecked, so the caller must catch it or startup stops.
            throw new RuntimeException("Database initialization failed", e);
        }
    }
}
