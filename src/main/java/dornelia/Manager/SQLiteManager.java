/*
 * Stores player reports in an embedded H2 database file inside the plugin's data folder, using
 * H2's JdbcConnectionPool. It uses the same reports table and insert statement as MySQLManager.
 * connect creates the folder, the pool and the table, and turns any failure into a
 * RuntimeException. getConnection returns null when no pool exists or it fails, and both the save
 * and the table setup check for that null before doing any work.
 */
package dornelia.Manager;

import dornelia.Utils.Msg;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Plugin;

import org.h2.jdbcx.JdbcConnectionPool;

public class SQLiteManager {

    private final Plugin plugin;
    /**
     * Stays null until connect succeeds, and getConnection returns null while it is unset.
     */
    private JdbcConnectionPool connectionPool;

    public SQLiteManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public void connect() {
        File dataFolder = plugin.getDataFolder();
        // Creates the data folder if it is missing, so H2 has a directory to write its file into.
        if (!dataFolder.exists()) {
            dataFolder.mkdir();
        }

        // This is a base path. H2 adds its own file suffix when it creates the database.
        File databaseFile = new File(dataFolder, "database");
        try {
            // The URL is "jdbc:h2:" followed by the absolute path, which gives an embedded,
            // file-based database.
            String url = "jdbc:h2:" + databaseFile.getAbsolutePath();
            connectionPool = JdbcConnectionPool.create(url, "", "");
            initializeDatabase();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create the database connection pool", e);
        }
    }

    public void saveReportToDatabase(String reporter, String reportedPlayer, String reason, String serverName, CommandSender sender) {
        Connection connection = getConnection();

        // A null connection means connect was never called or the pool could not supply one.
        if (connection == null) {
            Msg.sendCS(sender, "&cDatabase connection is not available.");
            return;
        }

        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // timestamp uses local time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = dateFormat.format(new Date());

        // Close the statement and return the pooled connection once the insert is done
        try (Connection pooledConnection = connection;
             PreparedStatement statement = pooledConnection.prepareStatement("INSERT INTO reports (reporter, reported_player, reason, server, timestamp) VALUES (?, ?, ?, ?, ?)")) {
            statement.setString(1, reporter);
            statement.setString(2, reportedPlayer);
            statement.setString(3, reason);
            statement.setString(4, serverName);
            statement.setString(5, timestamp);
            statement.executeUpdate();
        } catch (SQLException e) {
            // The error is reported to the sender but not rethrown, so the caller cannot tell that
            // the save failed.
            e.printStackTrace();
            Msg.sendCS(sender, "&cFailed to save the report to the database.");
        }
    }


    /**
     * dispose closes the pool. Nothing happens if connect never set it.
     */
    public void disconnect() {
        if (connectionPool != null) {
            connectionPool.dispose();
        }
    }

    public Connection getConnection() {
        if (connectionPool != null) {
            try {
                return connectionPool.getConnection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Reached both when there is no pool and after a printed SQLException.
        return null;
    }

    private void initializeDatabase() {
        // Try-with-resources accepts a null resource and skips closing it, so the null check
        // inside is enough.
        try (Connection connection = getConnection()) {
            if (connection != null) {
                PreparedStatement statement = connection.prepareStatement(
                        "CREATE TABLE IF NOT EXISTS reports (" +
                                "    id INT AUTO_INCREMENT PRIMARY KEY," +
                                "    reporter TEXT," +
                                "    reported_player TEXT," +
                                "    reason TEXT," +
                                "    server TEXT," +
                                "    timestamp DATETIME" +
                                ");");
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
