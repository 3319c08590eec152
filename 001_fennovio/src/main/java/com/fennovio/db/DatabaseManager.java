/*
 * Keeps string settings by key in a single SQLite file opened through JDBC. getInstance makes one
 * shared manager on first use, and every read and write goes through its synchronized methods, so
 * only one thread uses the single Connection at a time. The constructor is the only place that
 * throws. A failed read or write is logged through Debugger, and the caller gets null or nothing
 * back.
 */
package com.fennovio.db;

import com.fennovio.log.Debugger;
import com.fennovio.util.StorageUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Key/value settings kept in one SQLite table. The instance is created on first use; when the
 * file cannot be opened getInstance() throws and the next call tries again.
 */
public class DatabaseManager {
    private static DatabaseManager instance;
    private final Connection connection;

    /**
     * Package-private, so code in the same package, such as the tests, can open a manager on any
     * file without touching the shared instance.
     */
    DatabaseManager(File dbFile) {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            try (Statement st = connection.createStatement()) {
                // IF NOT EXISTS lets this run on every open of an existing file. The PRIMARY KEY
                // on key is what makes setSetting's INSERT OR REPLACE overwrite a row instead of
                // adding a second one.
                st.execute("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT)");
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot open database " + dbFile.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            // If the constructor throws here, instance is never assigned and stays null.
            instance = new DatabaseManager(StorageUtil.getDatabaseFile());
        }
        return instance;
    }

    /**
     * Returns null when the key was never set or the read fails.
     */
    public synchronized String getSetting(String key) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT value FROM settings WHERE key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            Debugger.error("DatabaseManager.getSetting", key + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * A key saved twice ends up as one row holding the last value. A failure is only logged, so
     * the caller cannot tell the value was not stored.
     */
    public synchronized void setSetting(String key, String value) {
        try (PreparedStatement ps = connection.prepareStatement("INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (Exception e) {
            Debugger.error("DatabaseManager.setSetting", key + ": " + e.getMessage());
        }
    }
}
