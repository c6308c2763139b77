package dornelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.proxy.StandInProxy;

class MySQLUnreachableIT {

    @Test
    void pluginStaysUpAndSaysTheDatabaseIsNotAvailable() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        StandInProxy proxy = PluginRun.start("mysql-unreachable", "MySQL.Enable", true, "MySQL.Port", String.valueOf(closedPort));
        assertTrue(proxy.printed().stream().anyMatch(line -> line.startsWith("SEVERE: [Report] Failed to initialize the database connection")));

        proxy.type("join Alice lobby");
        List<String> printed = proxy.type("Alice /report Bob spam");
        assertEquals(List.of("[Alice] You reported Bob for spam (server: lobby)", "[Alice] Database connection is not available."), printed.subList(0, 2));
        assertEquals("[CONSOLE] Report - staff commands", proxy.type("/report help").get(0));
    }
}
