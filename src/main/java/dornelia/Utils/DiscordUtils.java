/*
 * Sends one report to a Discord webhook as an embed. It first checks the webhook URL from CDU: an
 * empty URL or one that does not match WEBHOOK_PATTERN is rejected with a message on stderr. A
 * valid URL gets a short-lived client and an embed carrying the configured title, the filled-in
 * message, the color and the current time. The client is closed afterwards. Errors are printed,
 * not thrown, so the caller never learns that a send failed.
 */
package dornelia.Utils;

import dornelia.Manager.ConfigManager;
import club.minnced.discord.webhook.WebhookClient;
import club.minnced.discord.webhook.WebhookClientBuilder;
import club.minnced.discord.webhook.send.WebhookEmbed;
import club.minnced.discord.webhook.send.WebhookEmbedBuilder;
import club.minnced.discord.webhook.send.WebhookMessageBuilder;

import java.time.OffsetDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.config.Configuration;

public class DiscordUtils {

    /**
     * Matches an optional http or https scheme, a host with an optional subdomain, "/api", an
     * optional "/v" plus digits, "/webhooks/", a numeric id (group 1), a token of word characters
     * and hyphens (group 2), and an optional trailing segment.
     */
    public static final Pattern WEBHOOK_PATTERN = Pattern.compile("(?:https?://)?(?:\\w+\\.)?\\w+\\.\\w+/api(?:/v\\d+)?/webhooks/(\\d+)/([\\w-]+)(?:/(?:\\w+)?)?");

    public static void sendReport(String reporter, String reportedPlayer, String reason, String serverName) {
        Configuration config = ConfigManager.getConfiguration();
        // matches() needs the whole URL to fit the pattern, not just a part of it.
        Matcher matcher = WEBHOOK_PATTERN.matcher(CDU.webHook());
        // The empty check comes first so that an empty URL gets its own message rather than the
        // "invalid" one.
        if (CDU.webHook().isEmpty()) {
            System.err.println("Cannot Send Report to Discord: The webhook in config.yml is empty");
        } else if (!matcher.matches()) {
            System.err.println("Cannot Send Report to Discord: The Webhook in config.yml is invalid");

        } else {
            WebhookClient webhookClient = null;
            try {

                WebhookClientBuilder builder = new WebhookClientBuilder(CDU.webHook());
                // Daemon threads let the JVM exit without waiting for the client's threads.
                builder.setDaemon(true);
                webhookClient = builder.build();

                // The title is read straight from the configuration and has no link.
                WebhookEmbed.EmbedTitle title = new WebhookEmbed.EmbedTitle(config.getString("DISCORD.Title"), null);

                WebhookEmbed embed = new WebhookEmbedBuilder()
                        .setDescription(CDU.messageDiscord(reportedPlayer, reporter, reason, serverName))
                        .setTitle(title)
                        .setColor(CDU.webHookMessageColor())
                        .setTimestamp(OffsetDateTime.now())
                        .build();

                WebhookMessageBuilder messageBuilder = new WebhookMessageBuilder();
                messageBuilder.setAvatarUrl(CDU.webHookImageUrl());
                messageBuilder.addEmbeds(embed);

                webhookClient.send(messageBuilder.build());

            } catch (NumberFormatException nfe) {
                System.err.println("Cannot Send Report to Discord: The Provided color is in incorrect Format.");
            } catch (Exception e) {
                System.err.println("Cannot Send Report to Discord: Please report the error in Discord(https://community.example/support)");
                e.printStackTrace();
            } finally {
                // Also closed when the colour or the embed fails after the client was built.
                if (webhookClient != null) {
                    webhookClient.close();
                }
            }
        }
    }

}
