package dornelia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.proxy.StandInProxy;

class ReportListIT {

    static final long MINUTE = 60_000;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;

    static StandInProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        proxy = PluginRun.start("reportlist", "REPORT.CoolDown", 0, "LIST.Message", List.of("%reporter%: %reason% on %server%"));
        proxy.type("join Staff lobby report.list");
    }

    /**
     * Stores a report of the given age (plus half a minute, off the minute's edge) as the plug-in
     * does, and returns its stored time.
     */
    static String store(String reported, String reporter, String reason, long age) throws Exception {
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - age - 30_000));
        try (Connection connection = PluginRun.database(proxy);
             PreparedStatement statement = connection.prepareStatement("INSERT INTO reports (reporter, reported_player, reason, server, timestamp) VALUES (?, ?, ?, ?, ?)")) {
            statement.setString(1, reporter);
            statement.setString(2, reported);
            statement.setString(3, reason);
            statement.setString(4, "survival");
            statement.setString(5, timestamp);
            statement.executeUpdate();
        }
        return timestamp;
    }

    @Test
    void pagesHoldTheNewestReportsFirst() throws Exception {
        proxy.type("join Alice lobby");
        store("Target", "Old", "xray", 1 * DAY);
        store("Target", "Oldest", "spam", 3 * DAY);
        store("Target", "Older", "fly", 2 * DAY);
        proxy.type("Alice /report Target griefing");
        store("Other", "Alice", "not listed", 0);

        assertEquals(List.of(
                "[Staff] Reports of Target (page 1/2)",
                "[Staff] Alice: griefing on lobby",
                "[Staff] Old: xray on survival",
                "[Staff] Older: fly on survival"), proxy.type("Staff /reportlist Target"));
        assertEquals(List.of(
                "[Staff] Reports of Target (page 2/2)",
                "[Staff] Oldest: spam on survival"), proxy.type("Staff /reportlist Target 2"));
    }

    @Test
    void timeAgoAndDateAreFormattedFromTheStoredTime() throws Exception {
        PluginRun.config("LIST.Message", List.of("%reporter% (%time%) %date%"));
        proxy.type("/report reload");
        String minutes = store("Aged", "Minutes", "r", 5 * MINUTE);
        String hours = store("Aged", "Hours", "r", 3 * HOUR + 5 * MINUTE);
        String days = store("Aged", "Days", "r", 2 * DAY + 3 * HOUR + 5 * MINUTE);

        assertEquals(List.of(
                "[CONSOLE] Reports of Aged (page 1/1)",
                "[CONSOLE] Minutes (5 minutes ago) " + date(minutes),
                "[CONSOLE] Hours (3 hours, 5 minutes ago) " + date(hours),
                "[CONSOLE] Days (2 days, 3 hours, 5 minutes ago) " + date(days)), proxy.type("/reportlist Aged"));
    }

    static String date(String timestamp) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestamp));
    }

    @Test
    void mistakesGetTheirOwnMessages() throws Exception {
        store("Listed", "Someone", "spam", 0);
        proxy.type("join Guest lobby");

        assertEquals(List.of("[Guest] You do not have permission."), proxy.type("Guest /reportlist Listed"));
        assertEquals(List.of("[Staff] Usage: /reportlist <player> [page]"), proxy.type("Staff /reportlist"));
        assertEquals(List.of("[Staff] Usage: /reportlist <player> [page]"), proxy.type("Staff /reportlist Listed 1 2"));
        assertEquals(List.of("[Staff] listed has no reports."), proxy.type("Staff /reportlist listed"));
        assertEquals(List.of("[Staff] The page must be a number."), proxy.type("Staff /reportlist Listed two"));
        assertEquals(List.of("[Staff] Usage: /reportlist <player> [page]"), proxy.type("Staff /reportlist Listed 2"));
        assertEquals(List.of("[Staff] Usage: /reportlist <player> [page]"), proxy.type("Staff /reportlist Listed 0"));
    }
}
