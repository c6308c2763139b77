/*
 * Stores player reports in a MySQL table through a HikariCP connection pool. The host, port,
 * database, user and password all come from CDU. connect must run before any other call: it builds
 * the pool and then creates the reports table if it is missing. saveReportToDatabase inserts one
 * row per report and tells the sender when a save fails. disconnect closes the pool.
 */
package dornelia.Manager;

import dornelia.Utils.CDU;
import dornelia.Utils.Msg;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Plugin;

public class MySQLManager {

    private final Plugin plugin;
    /**
     * Stays null until connect runs. saveReportToDatabase and disconnect both check for that null.
     */
    private HikariDataSource dataSource;

    public MySQLManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public void connect() {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:mysql://" + CDU.hostMySQL() + ":" + CDU.portMySQL() + "/" + CDU.dbMySQL());
        config.setUsername(CDU.userMySQL());
        config.setPassword(CDU.passMySQL());

        // Building the data source from the config starts the pool at once, so initializeDatabase
        // can take a connection straight after.
        dataSource = new HikariDataSource(config);

        initializeDatabase();
    }
    public void saveReportToDatabase(String reporter, String reportedPlayer, String reason, String serverName, CommandSender sender) {
        if (dataSource == null) {
            Msg.sendCS(sender,"&cDatabase connection is not available.");

            return;
        }

        // A new SimpleDateFormat is made on each call because that class is not thread-safe. The
        // text uses the local time zone and has the layout that a DATETIME column accepts.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = dateFormat.format(new Date());

        // Try-with-resources closes the statement and hands the connection back to the pool, even
        // when the insert fails.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO reports (reporter, reported_player, reason, server, timestamp) VALUES (?, ?, ?, ?, ?)")) {
            statement.setString(1, reporter);
            statement.setString(2, reportedPlayer);
            statement.setString(3, reason);
            statement.setString(4, serverName);
            statement.setString(5, timestamp);
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            Msg.sendCS(sender,"&cFailed to save the report to the database.");
        }

    }

    /**
     * Does nothing if connect never ran.
     */
    public void disconnect() {
        if (dataSource != null) {
            dataSource.close();
        }
    }

    /**
     * Prints the error and returns null when the pool cannot supply a connection. A caller must
     * check for null and must close the connection it receives.
     */
    public Connection getConnection() {
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves an existing table and its rows untouched, so repeated
     * connects do no harm. id is filled by AUTO_INCREMENT, which is why the insert leaves it out.
     */
    private void initializeDatabase() {
        try (Connection connection = dataSource.getConnection()) {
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
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
