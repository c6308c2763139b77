package dornelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.discord.StandInDiscord;
import stubs.proxy.StandInProxy;

/**
 * The JVM reaches the stand-in Discord through the hosts file and trust store set in the pom.
 */
class DiscordIT {

    static final String WEBHOOK = "https://discord.com/api/webhooks/123456/abc-DEF";

    static StandInDiscord discord;
    static StandInProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        discord = StandInDiscord.start(new File("target/discord"), 443);
        proxy = PluginRun.start("discord", "DISCORD.Enable", true, "DISCORD.Webhook", WEBHOOK, "DISCORD.Image-Url", "http://localhost/report.png");
    }

    @Test
    void reportIsPostedAsOneEmbed() throws Exception {
        PluginRun.config("DISCORD.Webhook", WEBHOOK, "DISCORD.Embed-Color", "#FF0000");
        proxy.type("/report reload");
        proxy.type("join Alice lobby");
        proxy.type("Alice /report Bob flying around");

        String post = discord.posts.poll(20, TimeUnit.SECONDS);
        assertTrue(post.startsWith("[discord] webhook 123456, avatar http://localhost/report.png\n[discord] embed: New report | colour #FF0000 | 20"), post);
        assertTrue(post.endsWith("\n[discord]   **Reporter:** Alice\n[discord]   **Reported:** Bob\n[discord]   **Reason:** flying around\n[discord]   **Server:** lobby"), post);
    }

    @Test
    void badWebhookOrColourPostsNothingAndTheReportIsStillFiled() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            expectError("First", "Cannot Send Report to Discord: The webhook in config.yml is empty", "DISCORD.Webhook", "");
            expectError("Second", "Cannot Send Report to Discord: The Webhook in config.yml is invalid", "DISCORD.Webhook", "https://discord.com/webhooks/123456");
            expectError("Third", "Cannot Send Report to Discord: The Provided color is in incorrect Format.", "DISCORD.Webhook", WEBHOOK, "DISCORD.Embed-Color", "red");
        } finally {
            System.setErr(err);
        }
        assertNull(discord.posts.poll(2, TimeUnit.SECONDS));
        assertEquals(3, printed.toString().lines().filter(line -> line.startsWith("Cannot Send Report to Discord")).count());
    }

    static void expectError(String reporter, String error, Object... config) throws Exception {
        PluginRun.config(config);
        proxy.type("/report reload");
        proxy.type("join " + reporter + " lobby");
        assertEquals("[" + reporter + "] You reported Mallory for spam (server: lobby)", proxy.type(reporter + " /report Mallory spam").get(0));
        assertTrue(proxy.type("/reportlist Mallory").stream().anyMatch(line -> line.startsWith("[CONSOLE] " + reporter + " ")));
    }
}
