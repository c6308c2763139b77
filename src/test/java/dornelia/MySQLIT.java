package dornelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.proxy.StandInProxy;

/**
 * Needs the MariaDB server, database and user that .ci/run sets up (the MySQL.* values of the
 * default config).
 */
class MySQLIT {

    @Test
    void reportsAreStoredAndListedInMySQL() throws Exception {
        StandInProxy proxy = PluginRun.start("mysql", "MySQL.Enable", true, "LIST.Message", List.of("%reporter%: %reason% on %server%"));
        assertTrue(proxy.printed().stream().anyMatch(line -> line.endsWith("Using Database - MySQL")));
        String reported = "Duper" + System.currentTimeMillis() % 100000;

        proxy.type("join Alice lobby");
        assertEquals("[Alice] You reported " + reported + " for duping items (server: lobby)", proxy.type("Alice /report " + reported + " duping items").get(0));

        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/reports", "report", "report");
             PreparedStatement statement = connection.prepareStatement("SELECT reporter, reason, server FROM reports WHERE reported_player = ?")) {
            statement.setString(1, reported);
            ResultSet row = statement.executeQuery();
            assertTrue(row.next());
            assertEquals(List.of("Alice", "duping items", "lobby"), List.of(row.getString(1), row.getString(2), row.getString(3)));
        }
        assertEquals(List.of("[CONSOLE] Reports of " + reported + " (page 1/1)", "[CONSOLE] Alice: duping items on lobby"),
                proxy.type("/reportlist " + reported));
    }
}
