package dornelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.proxy.StandInProxy;

class ReportIT {

    static StandInProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        // 90062 seconds: a cooldown read back at once has 1 day, 1 hour, 1 minute and 1 or 2 seconds
        // left (2 when read back in the same millisecond).
        proxy = PluginRun.start("report", "REPORT.CoolDown", 90062, "ALERTS.Title.Enable", true);
    }

    @Test
    void reportIsAnsweredAndStored() throws Exception {
        proxy.type("join Alice lobby");
        assertEquals(List.of("[Alice] You reported Bob for hacking on the farm (server: lobby)"),
                proxy.type("Alice /report Bob hacking on the farm").subList(0, 1));

        try (Connection connection = PluginRun.database(proxy);
             PreparedStatement statement = connection.prepareStatement("SELECT reported_player, reason, server, timestamp FROM reports WHERE reporter = ?")) {
            statement.setString(1, "Alice");
            ResultSet row = statement.executeQuery();
            assertTrue(row.next());
            assertEquals("Bob", row.getString(1));
            assertEquals("hacking on the farm", row.getString(2));
            assertEquals("lobby", row.getString(3));
            Timestamp stored = row.getTimestamp(4);
            assertTrue(Math.abs(System.currentTimeMillis() - stored.getTime()) < 60_000);
            assertFalse(row.next());
        }
    }

    @Test
    void alertsFollowStaffPermissionsAndServers() {
        proxy.type("join Reporter lobby");
        proxy.type("join SameTp lobby report.alert report.tp");
        proxy.type("join OtherTp survival report.alert report.tp");
        proxy.type("join Plain survival report.alert");
        proxy.type("join Bystander lobby");

        List<String> printed = proxy.type("Reporter /report Cheater fly hacks");

        assertTrue(printed.containsAll(List.of(
                "[SameTp] [Report] Reporter reported Cheater",
                "[SameTp] Reason: fly hacks Server: lobby {hover: You are on lobby already}",
                "[SameTp] title: New report | Reporter reported Cheater (20/60/20 ticks)",
                "[OtherTp] Reason: fly hacks Server: lobby {hover: Click to go to lobby} {click: /report reportedserver lobby}",
                "[OtherTp] title: New report | Reporter reported Cheater (20/60/20 ticks)",
                "[Plain] Reason: fly hacks Server: lobby",
                "[Plain] title: New report | Reporter reported Cheater (20/60/20 ticks)",
                "INFO: [Report] [Report] Reporter reported Cheater on lobby: fly hacks")), printed.toString());
        assertFalse(printed.stream().anyMatch(line -> line.startsWith("[Bystander]")));
    }

    @Test
    void toggleSwitchesAlertsUntilTheNextLogin() {
        proxy.type("join Mod lobby report.alert report.toggle");
        proxy.type("join First lobby");
        proxy.type("join Second lobby");
        proxy.type("join Third lobby");

        assertEquals(List.of("[Mod] Report alerts disabled."), proxy.type("Mod /report toggle"));
        assertFalse(proxy.type("First /report Griefer griefing").stream().anyMatch(line -> line.startsWith("[Mod]")));
        assertEquals(List.of("[Mod] Report alerts enabled."), proxy.type("Mod /report toggle"));
        assertTrue(proxy.type("Second /report Griefer griefing").contains("[Mod] Reason: griefing Server: lobby"));

        proxy.type("Mod /report toggle");
        proxy.type("join Mod lobby report.alert report.toggle");
        assertTrue(proxy.type("Third /report Griefer griefing").contains("[Mod] Reason: griefing Server: lobby"));

        assertEquals(List.of("[CONSOLE] Only players can use this."), proxy.type("/report toggle"));
        assertEquals(List.of("[Third] You do not have permission."), proxy.type("Third /report toggle"));
    }

    @Test
    void reportedServerMovesStaffToAKnownServerOnly() {
        proxy.type("join Helper lobby report.alert");
        proxy.type("join Builder creative");

        assertEquals(List.of("[Helper] connect: moved to creative"), proxy.type("Helper /report reportedserver creative"));
        assertEquals(List.of(), proxy.type("Helper /report reportedserver nowhere"));
        assertEquals(List.of(), proxy.type("Helper /report reportedserver"));
        assertEquals(List.of(), proxy.type("Builder /report reportedserver lobby"));
    }

    @Test
    void tabCompletesOnlineNamesByPrefixInAnyCase() {
        proxy.type("join Steve lobby");
        proxy.type("join stella lobby");

        assertEquals(List.of("[Steve] tab: Steve, stella"), proxy.type("Steve tab /report ST"));
        assertEquals(List.of("[Steve] tab: Steve, stella"), proxy.type("Steve tab /reportlist ste"));
        assertEquals(List.of("[Steve] tab: "), proxy.type("Steve tab /report stella gr"));
    }

    @Test
    void mistakesGetTheirOwnMessagesAndStartNoCooldown() {
        proxy.type("join Eve lobby");
        proxy.type("join Vip lobby report.exempt");

        assertEquals(List.of("[Eve] Please give a reason: /report <player> <reason>"), proxy.type("Eve /report Mallory"));
        assertEquals(List.of("[Eve] You cannot report yourself."), proxy.type("Eve /report EVE lying"));
        assertEquals(List.of("[Eve] This player cannot be reported."), proxy.type("Eve /report vip spam"));
        assertEquals(List.of("[CONSOLE] Only players can use this."), proxy.type("/report Mallory spam"));
        assertEquals("[Eve] You reported Mallory for spam (server: lobby)", proxy.type("Eve /report Mallory spam").get(0));
        List<String> cooldown = proxy.type("Eve /report Mallory again");
        assertEquals(1, cooldown.size());
        assertTrue(cooldown.get(0).matches("\\[Eve] Please wait 1 days 1 hours 1 minutes [12] seconds before reporting again\\."), cooldown.get(0));
    }
}
