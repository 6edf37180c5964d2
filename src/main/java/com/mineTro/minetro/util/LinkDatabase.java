package com.mineTro.minetro.util;

import com.mineTro.minetro.MineTro;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

/**
 * LinkDatabase handles all database operations for the account linking system.
 *
 * Features:
 * - SQLite database with WAL (Write-Ahead Logging) mode for better concurrency
 * - Foreign key constraint enforcement
 * - Transaction-safe linking operations
 * - Automatic cleanup of expired pending links
 * - Asynchronous operations through CompletableFuture
 */
public class LinkDatabase {
    private final MineTro plugin;
    private final String jdbcUrl;
    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * The constructor throws a RuntimeException if the data folder or the schema cannot be
     * created, so a constructed instance always has its tables in place.
     */
    public LinkDatabase(MineTro plugin) {
        this.plugin = plugin;

        // Ensure data folder exists
        if (!plugin.getDataFolder().exists()) {
            // exists() is checked first because mkdirs() returns false when the directory is
            // already there, and that would be mistaken for a failure.
            if (!plugin.getDataFolder().mkdirs()) {
                throw new RuntimeException("Failed to create plugin data directory");
            }
        }

        // This is an SQLite JDBC URL. The links.db file is created on the first connection.
        this.jdbcUrl = "jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/links.db";
        initializeDatabase();
    }

    /**
     * Creates a database connection with optimized settings
     */
    private Connection getConnection() throws SQLException {
        // Each call opens a new connection. SQLite applies foreign_keys and busy_timeout per
        // connection, so they are set on every connection here and not once at startup. WAL mode
        // is stored in the database file and stays on after the first call.
        try {
            Connection conn = DriverManager.getConnection(jdbcUrl);

            // Optimize for performance and concurrency
            try (Statement stmt = conn.createStatement()) {
                // Use WAL mode for better concurrent access
                stmt.execute("PRAGMA journal_mode=WAL");

                // Use NORMAL synchronous mode (balance between safety and speed)
                stmt.execute("PRAGMA synchronous=NORMAL");

                // Enable foreign key constraints
                stmt.execute("PRAGMA foreign_keys = ON");

                // Another connection may hold the write lock, for example a concurrent async task.
                // In that case this connection waits up to 30000 ms before failing with a busy
                // error.
                stmt.execute("PRAGMA busy_timeout=30000"); // 30 second timeout
            }

            return conn;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to get database connection", e);
            // The error is logged here and rethrown, so callers still see the failure.
            throw e;
        }
    }

    /**
     * Initializes the database schema
     */
    private void initializeDatabase() {
        // CREATE ... IF NOT EXISTS makes this safe to run on every start. Existing tables are
        // never altered, so column changes are not applied to an existing file.
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {

            // Create pending_links table
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pending_links (
                        code TEXT PRIMARY KEY,
                        uuid TEXT NOT NULL,
                        expires_at INTEGER NOT NULL,
                        created_at INTEGER NOT NULL
                    )""");

            // Create linked_accounts table with constraints
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS linked_accounts (
                        uuid TEXT PRIMARY KEY,
                        discord_id TEXT UNIQUE NOT NULL,
                        linked_at INTEGER NOT NULL
                    )""");

            // Create link_log table for the actions AccountLinkLogger records
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS link_log (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        discord_id TEXT,
                        uuid TEXT,
                        action TEXT NOT NULL,
                        details TEXT,
                        logged_at INTEGER NOT NULL
                    )""");

            // Create indexes for performance
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_linked_discord_id ON linked_accounts(discord_id)");
            // The uuid index serves invalidatePlayerSessions. The expires_at index serves the
            // cleanup and count queries.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_pending_uuid ON pending_links(uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_pending_expires ON pending_links(expires_at)");

            plugin.getLogger().info("Database initialized successfully");

        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize database", e);
            // Rethrown unchecked so that the constructor fails instead of leaving an instance
            // without tables.
            throw new RuntimeException("Failed to initialize database", e);
        }
    }

    /**
     * Removes expired pending links from database
     * Should be called periodically to prevent database bloat
     */
    private void cleanupExpiredLinks() throws SQLException {
        // The comparison is strict, so a row whose expires_at equals the current second survives
        // until the next run.
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(
                     "DELETE FROM pending_links WHERE expires_at < ?")) {

            // Times are stored as epoch seconds, so comparisons use seconds, not milliseconds.
            pstmt.setLong(1, Instant.now().getEpochSecond());
            int deleted = pstmt.executeUpdate();

            if (deleted > 0) {
                plugin.getLogger().info("Cleaned up " + deleted + " expired pending links");
            }
        }
    }

    /**
     * Periodic cleanup with configurable interval
     */
    public void startPeriodicCleanup() {
        // With cleanup disabled, expired rows stay until forceCleanup runs.
        boolean enabled = plugin.getConfig().getBoolean("session-management.enable-periodic-cleanup", true);

        if (!enabled) {
            return;
        }

        int intervalMinutes = plugin.getConfig().getInt("session-management.cleanup-interval-minutes", 5);

        // Ensure reasonable interval
        intervalMinutes = Math.max(5, Math.min(60, intervalMinutes)); // Between 5-60 minutes

        // The interval was clamped to 5..60 minutes just above. At 20 ticks per second, 5 minutes
        // gives 5 * 60 * 20 = 6000 ticks. The long literals keep the product in long arithmetic.
        long intervalTicks = intervalMinutes * 60L * 20L;

        // The task runs off the main server thread, so a locked database cannot stall the server.
        // The first run comes after one full interval.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            try {
                cleanupExpiredLinks();
            } catch (SQLException e) {
                // A failed run is only logged. The timer keeps going and tries again at the next
                // interval.
                plugin.getLogger().log(Level.WARNING, "Failed to cleanup expired links", e);
            }
        }, intervalTicks, intervalTicks);

        plugin.getLogger().info("Started periodic session cleanup every " + intervalMinutes + " minutes");
    }

    /**
     * Remove ALL pending sessions for a specific player
     * Automatically logs the operation
     */
    public CompletableFuture<Integer> invalidatePlayerSessions(String playerUuid) {
        // No executor is given, so this runs on the common ForkJoinPool. It returns 0 both when no
        // row matched and when the delete failed.
        return CompletableFuture.supplyAsync(() -> {
            String sql = "DELETE FROM pending_links WHERE uuid = ?";

            try (Connection conn = getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {

                pstmt.setString(1, playerUuid);
                int deleted = pstmt.executeUpdate();

                if (deleted > 0) {
                    plugin.getLogger().info("Invalidated " + deleted + " pending sessions for player " + playerUuid);
                }

                return deleted;

            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to invalidate player sessions", e);
                return 0;
            }
        });
    }

    /**
     * Intended to remove all pending sessions for a specific Discord user.
     * pending_links does not store Discord IDs, so this only logs a warning and returns 0.
     */
    public CompletableFuture<Integer> invalidateDiscordSessions(String discordId) {
        // Always completes with 0 and never touches the database.
        return CompletableFuture.supplyAsync(() -> {
            // pending_links doesn't have discord_id, so nothing can be invalidated here
            plugin.getLogger().warning("invalidateDiscordSessions called but pending_links doesn't store Discord IDs");
            return 0;
        });
    }

    /**
     * Get statistics about current pending sessions
     */
    public CompletableFuture<SessionStats> getSessionStats() {
        // Both counts share one connection but each reads the clock separately. A row expiring
        // exactly at the current second is in neither count.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = getConnection()) {

                // Count active sessions
                String countSql = "SELECT COUNT(*) as count FROM pending_links WHERE expires_at > ?";
                int activeCount;

                try (PreparedStatement pstmt = conn.prepareStatement(countSql)) {
                    pstmt.setLong(1, Instant.now().getEpochSecond());
                    try (ResultSet rs = pstmt.executeQuery()) {
                        activeCount = rs.next() ? rs.getInt("count") : 0;
                    }
                }

                // Count expired sessions (cleanup needed)
                String expiredSql = "SELECT COUNT(*) as count FROM pending_links WHERE expires_at < ?";
                int expiredCount;

                try (PreparedStatement pstmt = conn.prepareStatement(expiredSql)) {
                    pstmt.setLong(1, Instant.now().getEpochSecond());
                    try (ResultSet rs = pstmt.executeQuery()) {
                        expiredCount = rs.next() ? rs.getInt("count") : 0;
                    }
                }

                return new SessionStats(activeCount, expiredCount);

            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to get session stats", e);
                return new SessionStats(0, 0);
            }
        });
    }

    /**
     * Statistics class for session information
     */
    public static class SessionStats {
        /**
         * These are plain immutable values. After a query error both are 0, the same as for an
         * empty table.
         */
        public final int activeSessions;
        public final int expiredSessions;

        public SessionStats(int activeSessions, int expiredSessions) {
            this.activeSessions = activeSessions;
            this.expiredSessions = expiredSessions;
        }

        @Override
        public String toString() {
            return String.format("Active: %d, Expired: %d", activeSessions, expiredSessions);
        }
    }

    /**
     * Force immediate cleanup of expired sessions
     */
    public CompletableFuture<Integer> forceCleanup() {
        // cleanupExpiredLinks opens its own connection while this one stays open between the two
        // counts.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = getConnection()) {

                // Count expired rows, the ones cleanup removes, before and after it
                String countSql = "SELECT COUNT(*) as count FROM pending_links WHERE expires_at < ?";
                int beforeCount;

                try (PreparedStatement pstmt = conn.prepareStatement(countSql)) {
                    pstmt.setLong(1, Instant.now().getEpochSecond());
                    try (ResultSet rs = pstmt.executeQuery()) {
                        beforeCount = rs.next() ? rs.getInt("count") : 0;
                    }
                }

                // Perform cleanup
                cleanupExpiredLinks();

                // Get count after cleanup
                int afterCount;
                try (PreparedStatement pstmt = conn.prepareStatement(countSql)) {
                    pstmt.setLong(1, Instant.now().getEpochSecond());
                    try (ResultSet rs = pstmt.executeQuery()) {
                        afterCount = rs.next() ? rs.getInt("count") : 0;
                    }
                }

                return beforeCount - afterCount;

            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to force cleanup", e);
                // Any SQL error yields 0, the same result as when nothing was removed.
                return 0;
            }
        });
    }

    /**
     * Creates a new pending link and returns the linking code
     *
     * @param playerUuid The Minecraft player's UUID
     * @return CompletableFuture containing the generated linking code
     */
    public CompletableFuture<String> createPendingLink(String playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            // Expiry is fixed at 2 minutes. The clamp keeps it within 1..15 minutes if the value
            // ever comes from elsewhere.
            int expiryMinutes = 2;

            // Enforce sensible limits
            expiryMinutes = Math.max(1, Math.min(15, expiryMinutes)); // Between 1-15 minutes

            // code is the primary key. A duplicate code makes the insert fail, and the future then
            // completes exceptionally.
            String code = CryptoUtil.generateLinkCode();

            long now = Instant.now().getEpochSecond();
            // Example: now = 1000 gives expiresAt = 1000 + 2 * 60 = 1120.
            long expiresAt = now + (expiryMinutes * 60);

            String sql = """
                    INSERT INTO pending_links
                    (code, uuid, expires_at, created_at)
                    VALUES (?, ?, ?, ?)""";

            try (Connection conn = getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {

                pstmt.setString(1, code);
                pstmt.setString(2, playerUuid);
                pstmt.setLong(3, expiresAt);
                pstmt.setLong(4, now);
                // Earlier codes for the same player are not removed, so one player can hold
                // several pending codes. The new row is inserted before the cap is enforced, so
                // the cap count includes it.
                pstmt.executeUpdate();

                // Enforce max active sessions limit after creating
                enforceMaxActiveSessions(conn);

                return code;

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to create pending link", e);
                // Unlike most methods here, a failure is not turned into a default value. The
                // future completes exceptionally with this exception as the cause.
                throw new RuntimeException("Failed to create pending link", e);
            }
        });
    }

    /**
     * Links a Minecraft account to a Discord account, unless the Discord account
     * is already linked to a different Minecraft account
     *
     * @param playerUuid The Minecraft player's UUID
     * @param discordId  The Discord user's ID
     * @return CompletableFuture containing true if link was successful, false otherwise
     */
    public CompletableFuture<Boolean> completeLink(String playerUuid, String discordId) {

        return CompletableFuture.supplyAsync(() -> {

            // Autocommit is switched off just below so that the conflict check and the upsert
            // commit as one unit.
            try (Connection conn = getConnection()) {

                // Start transaction
                conn.setAutoCommit(false);

                long linkedAt = Instant.now().getEpochSecond();

                // Check if Discord account already linked to another player
                String checkSql = "SELECT uuid FROM linked_accounts WHERE discord_id = ? AND uuid != ? LIMIT 1";

                // Because of "uuid != ?", relinking a player to the Discord ID it already has
                // passes this check. A Discord ID held by another player returns false without any
                // log entry.
                try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {

                    checkStmt.setString(1, discordId);
                    checkStmt.setString(2, playerUuid);

                    try (ResultSet rs = checkStmt.executeQuery()) {
                        if (rs.next()) {
                            return false;
                        }
                    }
                }

                // Insert or update linked account
                String linkSql = """
                    INSERT INTO linked_accounts
                    (uuid, discord_id, linked_at)
                    VALUES (?, ?, ?)
                    ON CONFLICT (uuid) DO UPDATE SET
                    discord_id = excluded.discord_id,
                    linked_at = excluded.linked_at""";

                // ON CONFLICT only covers uuid, so a player who is already linked gets their
                // Discord ID replaced instead of causing a failure.
                try (PreparedStatement pstmt = conn.prepareStatement(linkSql)) {

                    pstmt.setString(1, playerUuid);
                    pstmt.setString(2, discordId);
                    pstmt.setLong(3, linkedAt);

                    pstmt.executeUpdate();

                    // Commit transaction
                    conn.commit();
                    return true;

                } catch (SQLException e) {
                    // The upsert is rolled back, so neither the old nor a partial new link
                    // changes.
                    conn.rollback();
                    plugin.getLogger().log(Level.SEVERE, "Failed to complete account link", e);
                    return false;
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Database error in completeLink", e);
                // Callers get false both for a Discord ID taken by another player and for a
                // database error.
                return false;
            }
        });
    }

    /**
     * Checks if a player is currently linked to a Discord account
     *
     * @param playerUuid The Minecraft player's UUID
     * @return CompletableFuture containing true if the player is linked, false otherwise
     */
    public CompletableFuture<Boolean> isLinked(String playerUuid) {
        // A database error is reported as "not linked".
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT 1 FROM linked_accounts WHERE uuid = ? LIMIT 1";

            try (Connection conn = getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {

                pstmt.setString(1, playerUuid);

                try (ResultSet rs = pstmt.executeQuery()) {
                    return rs.next();
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to check link status", e);
                return false;
            }
        });
    }

    /**
     * discord_id is UNIQUE in the schema, so this count is always 0 or 1. Errors also give 0.
     */
    public CompletableFuture<Integer> countLinkedAccounts(String discordId) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT COUNT(*) as count FROM linked_accounts WHERE discord_id = ?";

            try (Connection conn = getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {

                pstmt.setString(1, discordId);

                try (ResultSet rs = pstmt.executeQuery()) {
                    return rs.next() ? rs.getInt("count") : 0;
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to count linked accounts", e);
                return 0;
            }
        });
    }

    /**
     * getDiscordIdSync does blocking database I/O. This wrapper runs it off the caller's thread.
     */
    public CompletableFuture<String> getDiscordId(String playerUuid) {
        return CompletableFuture.supplyAsync(() -> getDiscordIdSync(playerUuid));
    }

    /**
     * Returns null both when the player has no link and when the query fails.
     */
    public String getDiscordIdSync(String playerUuid) {
        String sql = "SELECT discord_id FROM linked_accounts WHERE uuid = ? LIMIT 1";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, playerUuid);

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("discord_id");
                }
                return null;
            }

        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to get Discord ID from database", e);
            return null;
        }
    }

    /**
     * Retrieves the Minecraft UUID associated with a Discord ID
     *
     * @param discordId The Discord user's ID
     * @return CompletableFuture containing the Minecraft UUID if found, null otherwise
     */
    public CompletableFuture<String> getMinecraftUuid(String discordId) {
        // discord_id is UNIQUE, so at most one row can match. Null means no link or an error.
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT uuid FROM linked_accounts WHERE discord_id = ? LIMIT 1";

            try (Connection conn = getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {

                pstmt.setString(1, discordId);

                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("uuid");
                    }
                    return null;
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to get Minecraft UUID", e);
                return null;
            }
        });
    }

    /**
     * Closes the database; nothing to release
     */
    public void close() {
        // SQLite connections are created per-request, so no pool to close
    }


    /**
     * Enforces maximum active sessions limit to prevent spam
     */
    private void enforceMaxActiveSessions(Connection conn) throws SQLException {
        // This runs on the connection that just inserted, so the count includes the new row.
        // Expired rows are neither counted nor deleted here.
        int maxSessions = plugin.getConfig().getInt("session-management.max-active-sessions", 1000);

        String countSql = "SELECT COUNT(*) as count FROM pending_links WHERE expires_at > ?";
        try (PreparedStatement pstmt = conn.prepareStatement(countSql)) {
            pstmt.setLong(1, Instant.now().getEpochSecond());

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    int currentCount = rs.getInt("count");

                    if (currentCount >= maxSessions) {
                        // Remove oldest sessions to make room
                        String deleteSql = """
                        DELETE FROM pending_links
                        WHERE expires_at > ?
                        AND rowid IN (
                            SELECT rowid FROM pending_links
                            WHERE expires_at > ?
                            ORDER BY created_at ASC, rowid ASC
                            LIMIT ?
                        )""";

                        try (PreparedStatement deleteStmt = conn.prepareStatement(deleteSql)) {
                            // Example: with maxSessions 1000 and currentCount 1000, toDelete =
                            // 1000 - 1000 + 10 = 10 of the oldest unexpired rows.
                            int toDelete = currentCount - maxSessions + 10; // Remove 10 extra
                            deleteStmt.setLong(1, Instant.now().getEpochSecond());
                            deleteStmt.setLong(2, Instant.now().getEpochSecond());
                            deleteStmt.setInt(3, toDelete);

                            int deleted = deleteStmt.executeUpdate();
                            if (deleted > 0) {
                                plugin.getLogger().info("Removed " + deleted + " old sessions to enforce max limit");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes a link for a specific Minecraft account
     *
     * @param minecraftUuid The Minecraft player's UUID
     * @return CompletableFuture containing true if unlink was successful, false otherwise
     */
    public CompletableFuture<Boolean> unlinkAccount(String minecraftUuid) {
        // True only when a row was deleted. Not linked and error both give false.
        return CompletableFuture.supplyAsync(() -> {
            String sql = "DELETE FROM linked_accounts WHERE uuid = ?";

            try (Connection conn = getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {

                pstmt.setString(1, minecraftUuid);
                int affected = pstmt.executeUpdate();

                return affected > 0;

            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to unlink account", e);
                return false;
            }
        });
    }

    /**
     * Removes all linked accounts for a Discord user
     *
     * @param discordId The Discord user's ID
     * @return CompletableFuture containing true if unlink was successful, false otherwise
     */
    public CompletableFuture<Boolean> unlinkAllAccounts(String discordId) {
        // discord_id is UNIQUE, so at most one row is removed.
        return CompletableFuture.supplyAsync(() -> {
            String sql = "DELETE FROM linked_accounts WHERE discord_id = ?";

            try (Connection conn = getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {

                pstmt.setString(1, discordId);
                int affected = pstmt.executeUpdate();

                return affected > 0;

            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to unlink all accounts", e);
                return false;
            }
        });
    }

    /**
     * Gets all linked accounts for a Discord user
     *
     * @param discordId The Discord user's ID
     * @return CompletableFuture containing a list of linked Minecraft UUIDs
     */
    public CompletableFuture<List<String>> getLinkedAccounts(String discordId) {
        // On error the list is returned empty, the same as for no links. Because of the UNIQUE
        // discord_id it holds at most one entry.
        return CompletableFuture.supplyAsync(() -> {
            List<String> uuids = new ArrayList<>();
            String sql = "SELECT uuid FROM linked_accounts WHERE discord_id = ?";

            try (Connection conn = getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {

                pstmt.setString(1, discordId);

                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        uuids.add(rs.getString("uuid"));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to get linked accounts", e);
            }

            return uuids;
        });
    }

    /**
     * Records an account linking action in link_log
     *
     * @param discordId     The Discord user's ID, or null
     * @param minecraftUuid The Minecraft player's UUID, or null
     * @param action        The action's name
     * @param details       Free text about the action
     */
    public void logLink(String discordId, UUID minecraftUuid, String action, String details) {
        String sql = "INSERT INTO link_log (discord_id, uuid, action, details, logged_at) VALUES (?, ?, ?, ?, ?)";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, discordId);
            pstmt.setString(2, minecraftUuid != null ? minecraftUuid.toString() : null);
            pstmt.setString(3, action);
            pstmt.setString(4, details);
            pstmt.setLong(5, Instant.now().getEpochSecond());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to log link action", e);
        }
    }

    /**
     * Generates a link code via CryptoUtil
     *
     * @param length Ignored; the code format is decided by CryptoUtil
     * @return A newly generated link code
     */
    public static String generateRandomCode(int length) {
        // The length argument is ignored.
        return CryptoUtil.generateLinkCode();
    }

}
