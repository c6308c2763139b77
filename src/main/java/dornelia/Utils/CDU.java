/*
 * Reads every plugin setting and message from the Configuration supplied by ConfigManager. Each
 * method reads its key at the moment it is called, so nothing is cached here. Message methods
 * replace the placeholders %player%, %reporter%, %reason% and %server%, and some list methods also
 * join lines. Title timings are multiplied by 20, and the embed color is turned into one packed
 * RGB integer. MySQLManager, CoolDownManager and DiscordUtils all get their settings from here.
 */
package dornelia.Utils;

import dornelia.Manager.ConfigManager;

import java.awt.Color;
import java.util.List;

import net.md_5.bungee.config.Configuration;

public class CDU {

    private static Configuration getConfig() {
        // Called again by every method, so each value reflects whatever configuration
        // ConfigManager holds at that moment.
        return ConfigManager.getConfiguration();
    }

    public static String staffHelp() {
        List<String> helpLines = getConfig().getStringList("REPORT.Help.Staff");
        StringBuilder help = new StringBuilder();
        // Lines are joined with "\n" between them and none after the last. For example, ["A","B"]
        // gives "A\nB", and an empty list gives "".
        for (int i = 0; i < helpLines.size(); i++) {
            String line = helpLines.get(i);
            help.append(line);
            if (i < helpLines.size() - 1) {
                help.append("\n");
            }
        }
        return help.toString();
    }

    public static String playerHelp() {
        return getConfig().getString("REPORT.Help.Player");
    }

    public static String reportSucess(String reportedPlayer, String reporter, String reason, String serverName) {
        // String.replace swaps every literal match, with no regex. A null argument throws
        // NullPointerException.
        return getConfig().getString("REPORT.Success-Message")
                .replace("%player%", reportedPlayer)
                .replace("%reporter%", reporter)
                .replace("%reason%", reason)
                .replace("%server%", serverName);
    }

    public static String reportYourself() {
        return getConfig().getString("REPORT.Report-Yourself");
    }

    public static String noReason() {
        return getConfig().getString("REPORT.NO-Reason");
    }

    public static int coolDownTime() {
        // Read as a whole number. The unit depends on the caller.
        return getConfig().getInt("REPORT.CoolDown");
    }

    public static String exemptReportedPlayer() {
        return getConfig().getString("REPORT.Exempt-Report");
    }


    public static boolean enableMySQL(){
        return getConfig().getBoolean("MySQL.Enable");
    }

    public static String hostMySQL(){
        return getConfig().getString("MySQL.Host");
    }

    public static String portMySQL(){
        // The port is read as text because MySQLManager only joins it into the JDBC URL.
        return getConfig().getString("MySQL.Port");
    }

    public static String dbMySQL(){
        return getConfig().getString("MySQL.Database");
    }

    public static String userMySQL(){
        return getConfig().getString("MySQL.Username");
    }

    public static String passMySQL(){
        return getConfig().getString("MySQL.Password");
    }


    public static String staffAlertM(String reportedplayer, String reporter, String reason, String server) {
        // The lines are joined first and the placeholders replaced afterwards, so one pass fills
        // every line. The result has no trailing newline.
        List<String> alert = getConfig().getStringList("ALERTS.Staff-Message");
        StringBuilder staff_message = new StringBuilder();
        for (int i = 0; i < alert.size(); i++) {
            String line = alert.get(i);
            staff_message.append(line);
            if (i < alert.size() - 1) {
                staff_message.append("\n");
            }
        }
        return staff_message.toString()
                .replace("%player%", reportedplayer)
                .replace("%reporter%", reporter)
                .replace("%reason%", reason)
                .replace("%server%", server);
    }

    public static String toggleenableAlertMessage() {
        return getConfig().getString("ALERTS.Toggle.Enabled");
    }

    public static String toggledisableAlertMessage() {
        return getConfig().getString("ALERTS.Toggle.Disabled");
    }

    public static String consoleAlertM(String reportedplayer, String reporter, String reason, String server) {
        // Uses the same join-then-replace steps as staffAlertM, but reads ALERTS.Console-Message.
        List<String> alert = getConfig().getStringList("ALERTS.Console-Message");
        StringBuilder console_message = new StringBuilder();
        for (int i = 0; i < alert.size(); i++) {
            String line = alert.get(i);
            console_message.append(line);
            if (i < alert.size() - 1) {
                console_message.append("\n");
            }
        }
        return console_message.toString()
                .replace("%player%", reportedplayer)
                .replace("%reporter%", reporter)
                .replace("%reason%", reason)
                .replace("%server%", server);
    }

    public static boolean enableConsoleAlert() {
        return getConfig().getBoolean("ALERTS.Console-Enable");
    }

    public static String serverAnother(String reportedplayer, String reporter, String reason, String server) {
        // Differs from serverSame only in the key it reads.
        return getConfig().getString("ALERTS.Teleport.Another-Server")
                .replace("%player%", reportedplayer)
                .replace("%reporter%", reporter)
                .replace("%reason%", reason)
                .replace("%server%", server);
    }

    public static String serverSame(String reportedplayer, String reporter, String reason, String server) {
        return getConfig().getString("ALERTS.Teleport.Same-Server")
                .replace("%player%", reportedplayer)
                .replace("%reporter%", reporter)
                .replace("%reason%", reason)
                .replace("%server%", server);
    }

    //title

    public static Boolean titleAlertEnable() {
        // Returned as a boxed Boolean.
        return getConfig().getBoolean("ALERTS.Title.Enable");
    }

    public static String title(String reportedplayer, String reporter, String reason, String server) {
        return getConfig().getString("ALERTS.Title.Title")
                .replace("%player%", reportedplayer)
                .replace("%reporter%", reporter)
                .replace("%reason%", reason)
                .replace("%server%", server);
    }

    public static String subTitle(String reportedplayer, String reporter, String reason, String server) {
        return getConfig().getString("ALERTS.Title.SubTitle")
                .replace("%player%", reportedplayer)
                .replace("%reporter%", reporter)
                .replace("%reason%", reason)
                .replace("%server%", server);
    }

    public static Integer fadeIn() {
        // Multiplies the setting by 20. For example, a FadeIn of 2 returns 40.
        return getConfig().getInt("ALERTS.Title.FadeIn") * 20;
    }

    public static Integer stay() {
        // Stay is multiplied by 20 in the same way. For example, 3 returns 60.
        return getConfig().getInt("ALERTS.Title.Stay") * 20;
    }

    public static Integer fadeOut() {
        return getConfig().getInt("ALERTS.Title.FadeOut") * 20;
    }

    public static String usageList() {
        return getConfig().getString("LIST.Usage");
    }

    public static String header(int totalPages, int page, String reportedplayer) {
        // Page numbers are turned into text first. For example, header(5, 2, "Steve") turns
        // "%page%/%maxpage%" into "2/5".
        return getConfig().getString("LIST.Header").replace("%maxpage%", String.valueOf(totalPages)).replace("%page%", String.valueOf(page)).replace("%player%", reportedplayer);
    }

    public static Integer reportPerPage() {
        return getConfig().getInt("LIST.Report-Per-Page");
    }

    public static String invalidPage() {
        // This key sits at the top level, not under LIST.
        return getConfig().getString("Invalid-Page-Number");
    }

    public static String dateFormate() {
        return getConfig().getString("LIST.Date-Format");
    }

    public static String noReport(String reportedplayer) {
        return getConfig().getString("LIST.No-Reportlist").replace("%player%", reportedplayer);
    }

    public static String console() {
        return getConfig().getString("OTHERS.Console");
    }

    public static String noPermission() {
        return getConfig().getString("OTHERS.NO-Permission");
    }

    public static String timeSecond() {
        return getConfig().getString("OTHERS.Time-Format.Second");
    }

    public static String timeMinute() {
        return getConfig().getString("OTHERS.Time-Format.Minute");
    }

    public static String timeHour() {
        return getConfig().getString("OTHERS.Time-Format.Hour");
    }

    public static String timeDay() {
        return getConfig().getString("OTHERS.Time-Format.Day");
    }

    public static String coolDown(String cooldown) {
        // Puts the caller's formatted time text where %cooldown% stands.
        return getConfig().getString("OTHERS.CoolDown").replace("%cooldown%", cooldown).replace("%cooldown% ", cooldown);
    }

    public static Boolean discordEnable() {
        // Returns false when DISCORD.Enable is missing.
        return getConfig().getBoolean("DISCORD.Enable", false);
    }

    public static String webHook(){
        return getConfig().getString("DISCORD.Webhook");
    }

    public static String webHookImageUrl(){
        return getConfig().getString("DISCORD.Image-Url");
    }

    public static int webHookMessageColor() {
        // Falls back to "#00FFFF" when the key is missing. Color.decode reads text such as
        // "#RRGGBB" or "0xRRGGBB" and throws NumberFormatException on text it cannot read, which
        // DiscordUtils catches.
        String colorString = getConfig().getString("DISCORD.Embed-Color", "#00FFFF");
        // Parse the color string into a Color object
        Color awtColor = Color.decode(colorString);

        // Convert the Color object to an integer RGB value
        int r = awtColor.getRed();
        int g = awtColor.getGreen();
        int b = awtColor.getBlue();

        // Combine the RGB components into a single integer value
        return (r << 16) | (g << 8) | b;
    }


    public static String messageDiscord(String player, String reporter, String reason, String server) {
        List<String> messageLines = getConfig().getStringList("DISCORD.Message");

        StringBuilder message = new StringBuilder();
        // Each line has its placeholders replaced on its own and then gets "\n", including the
        // last line. An empty list gives "".
        for (String line : messageLines) {
            message.append(line
                    .replace("%player%", player)
                    .replace("%reporter%", reporter)
                    .replace("%reason%", reason)
                    .replace("%server%", server)
            );
            message.append("\n");
        }
        return message.toString();
    }

}
