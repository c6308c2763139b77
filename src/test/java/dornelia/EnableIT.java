package dornelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.proxy.StandInProxy;

class EnableIT {

    static StandInProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        proxy = PluginRun.start("enable");
    }

    @Test
    void enablingWritesConfigAndDatabaseAndRegistersBothCommands() {
        File dataFolder = new File(PluginRun.folder, "plugins/Report");
        assertTrue(new File(dataFolder, "config.yml").isFile());
        assertTrue(new File(dataFolder, "database.mv.db").isFile());
        assertTrue(proxy.printed().stream().anyMatch(line -> line.startsWith("INFO: [Report]") && line.endsWith("Using Database - SQLite")));
        assertEquals(List.of("[CONSOLE] Usage: /reportlist <player> [page]"), proxy.type("/reportlist"));
        assertEquals("[CONSOLE] Report - staff commands", proxy.type("/report").get(0));
    }

    @Test
    void helpShowsStaffLinesOnlyToHoldersOfReportHelp() {
        proxy.type("join Staff lobby report.help");
        proxy.type("join Player lobby");
        assertEquals(List.of(
                "[Staff] Report - staff commands",
                "[Staff] /report <player> <reason> - report a player",
                "[Staff] /report toggle - switch report alerts off or on",
                "[Staff] /report reload - reload config.yml",
                "[Staff] /reportlist <player> [page] - list a player's reports"), proxy.type("Staff /report help"));
        assertEquals(List.of("[Player] Usage: /report <player> <reason>"), proxy.type("Player /report help"));
    }

    @Test
    void reloadTakesEditsOnlyForHoldersOfReportReload() throws Exception {
        proxy.type("join Admin lobby report.reload");
        proxy.type("join Guest lobby");
        PluginRun.config("REPORT.Help.Player", "&eEdited help");

        assertEquals(List.of("[Guest] You do not have permission."), proxy.type("Guest /report reload"));
        assertEquals(List.of("[Guest] Usage: /report <player> <reason>"), proxy.type("Guest /report help"));
        assertEquals(List.of("[Admin] Config has been reloaded sucessfully"), proxy.type("Admin /report reload"));
        assertEquals(List.of("[Guest] Edited help"), proxy.type("Guest /report help"));
    }
}
