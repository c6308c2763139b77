/*
 * Runs /reportlist <player> [page]. It reads up to ten of the newest reports against a player from
 * the database that the config selects, renders each one through the LIST.Message line template
 * and prints one page of them. The fetch methods return null when the database can't be read and
 * an empty list when no report matches, and execute tells these cases apart. The paging in
 * sendReports works over the fetched list, so it never covers more than those ten rows.
 */
package dornelia.Commands;

import dornelia.Main;
import dornelia.Manager.ConfigManager;
import dornelia.Utils.CDU;
import dornelia.Utils.Msg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class ReportListCommand extends Command implements TabExecutor {

    public ReportListCommand() {
        super("reportlist");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender.hasPermission("report.list")) {
            // Exactly one or two arguments are accepted. Anything else gets the usage message.
            if (args.length >= 1 && args.length <= 2) {
                String reportedPlayer = args[0];
                List<String> reports;

                if (CDU.enableMySQL()) {
                    reports = fetchReportsMySQL(reportedPlayer);
                } else {
                    reports = fetchReportsSQLite(reportedPlayer);
                }

                // The fetch methods give null when the connection or the query fails.
                if (reports == null) {
                    Msg.sendCS(sender, "&cFailed to read the reports from the database.");
                } else if (reports.isEmpty()) {
                    Msg.sendCS(sender, CDU.noReport(reportedPlayer));
                } else {
                    // The page defaults to 1. A page that isn't a number gets the invalid-page
                    // message, while a number out of range is caught in sendReports.
                    int page = 1;
                    if (args.length == 2) {
                        try {
                            page = Integer.parseInt(args[1]);
                        } catch (NumberFormatException e) {
                            Msg.sendCS(sender, CDU.invalidPage());
                            return;
                        }
                    }
                    sendReports(sender, reportedPlayer, reports, page);
                }
            } else {
            	 Msg.sendCS(sender, CDU.usageList());
            }
        } else {
            Msg.sendCS(sender, CDU.noPermission());
        }
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        // Completes online player names by prefix, ignoring case, for the first argument only.
        List<String> suggestions = new ArrayList<>();
        if (args.length == 1) {
            for (ProxiedPlayer player : Main.getInstance().getProxy().getPlayers()) {
                String playerName = player.getName();
                if (playerName.toLowerCase().startsWith(args[0].toLowerCase())) {
                    suggestions.add(playerName);
                }
            }
        }
        return suggestions;
    }

    /**
     * Parses the stored text in the JVM default time zone and splits the elapsed time into whole
     * days, the hours left after the days, and the minutes left after the hours. Parts that are
     * zero are left out. For example, 26h05m gives days 1, hours 26-24=2 and minutes 1565-1560=5,
     * so "1 <day>, 2 <hour>, 5 <minute> ago".
     */
    private String formatTimeAgo(String timestamp) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date parsedDate = dateFormat.parse(timestamp);

            long currentTime = System.currentTimeMillis();
            long timeDifference = currentTime - parsedDate.getTime();

            long days = TimeUnit.MILLISECONDS.toDays(timeDifference);
            long hours = TimeUnit.MILLISECONDS.toHours(timeDifference) - TimeUnit.DAYS.toHours(days);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(timeDifference) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeDifference));

            StringBuilder formattedTime = new StringBuilder();
            if (days > 0) {
                formattedTime.append(days).append(" " + CDU.timeDay() + ", ");
            }
            if (hours > 0) {
                formattedTime.append(hours).append(" " + CDU.timeHour() + ", ");
            }
            if (minutes > 0) {
                formattedTime.append(minutes).append(" " + CDU.timeMinute());
            }

            return formattedTime + " ago";
        } catch (Exception e) {
            e.printStackTrace();
            return "Invalid timestamp";
        }
    }

    /**
     * Re-renders the stored "yyyy-MM-dd HH:mm:ss" text in the configured pattern. A bad configured
     * pattern makes the SimpleDateFormat constructor throw IllegalArgumentException, which is
     * caught here as well.
     */
    private String formatTime(String timestamp, String dateFormat) {
        try {
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat outputDateFormat = new SimpleDateFormat(dateFormat);
            Date parsedDate = inputDateFormat.parse(timestamp);
            return outputDateFormat.format(parsedDate);
        } catch (Exception e) {
            e.printStackTrace();
            return "Invalid timestamp";
        }
    }

    /**
     * Returns null when the manager gives no connection or an SQLException occurs. The
     * try-with-resources closes the connection on every path, while the statement and the result
     * set are closed after the loop.
     */
    private List<String> fetchReportsSQLite(String playerName) {
        List<String> reports = new ArrayList<>();
        try (Connection connection = Main.getInstance().getSQLiteManager().getConnection()) {
            if (connection != null) {
                // The player name is bound as a parameter, so it reaches the database as a value,
                // not as SQL text. Rows come newest first, capped at ten.
                String query = "SELECT * FROM reports WHERE reported_player = ? ORDER BY timestamp DESC LIMIT 10";
                PreparedStatement statement = connection.prepareStatement(query);
                statement.setString(1, playerName);

                ResultSet resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    String reporter = resultSet.getString("reporter");
                    String reason = resultSet.getString("reason");
                    String server = resultSet.getString("server");
                    String timestamp = resultSet.getString("timestamp");

                    String formattedReport = formatReport(reporter, reason, server, timestamp);
                    reports.add(formattedReport);
                }

                resultSet.close();
                statement.close();
            } else {
                return null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return reports;
    }

    /**
     * Runs the same query and applies the same null rules as the SQLite version, but all three
     * resources are opened in try-with-resources.
     */
    private List<String> fetchReportsMySQL(String playerName) {
        List<String> reports = new ArrayList<>();
        try (Connection connection = Main.getInstance().getMySQLManager().getConnection()) {
            if (connection != null) {
                String query = "SELECT * FROM reports WHERE reported_player = ? ORDER BY timestamp DESC LIMIT 10";
                try (PreparedStatement statement = connection.prepareStatement(query)) {
                    statement.setString(1, playerName);

                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            String reporter = resultSet.getString("reporter");
                            String reason = resultSet.getString("reason");
                            String server = resultSet.getString("server");
                            String timestamp = resultSet.getString("timestamp");

                            String formattedReport = formatReport(reporter, reason, server, timestamp);
                            reports.add(formattedReport);
                        }
                    }
                }
            } else {
                return null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return reports;
    }

    /**
     * Reads the template on every call, so a reload takes effect on the next listing. Each line
     * has its placeholders replaced, and the lines are joined with newlines so one report is one
     * list entry.
     */
    private String formatReport(String reporter, String reason, String server, String timestamp) {
        List<String> formatLines = ConfigManager.getConfiguration().getStringList("LIST.Message");

        List<String> replacedLines = new ArrayList<>();

        for (String line : formatLines) {
            String formattedLine = line
                    .replace("%reporter%", reporter)
                    .replace("%reason%", reason)
                    .replace("%server%", server)
                    .replace("%time%", formatTimeAgo(timestamp))
                    .replace("%date%", formatTime(timestamp, CDU.dateFormate()));

            replacedLines.add(formattedLine);
        }

        return String.join("\n", replacedLines);
    }

    /**
     * totalPages is ceil(size / perPage). With 10 reports at 3 per page that is 4 pages, and page
     * 4 covers startIndex 9 to endIndex min(12, 10) = 10, so one report.
     */
    private void sendReports(CommandSender sender, String reportedPlayer, List<String> reports, int page) {
        int reportsPerPage = CDU.reportPerPage();
        int totalReports = reports.size();
        int totalPages = (int) Math.ceil((double) totalReports / reportsPerPage);

        // Page 0, a negative page or one past the last page gets the usage message instead of an
        // empty page.
        if (page < 1 || page > totalPages) {
            Msg.sendCS(sender, CDU.usageList());
            return;
        }

        int startIndex = (page - 1) * reportsPerPage;
        int endIndex = Math.min(startIndex + reportsPerPage, totalReports);

        if (sender.hasPermission("report.list")) {
        	Msg.sendCS(sender, CDU.header(totalPages, page, reportedPlayer));

            for (int i = startIndex; i < endIndex; i++) {
            	Msg.sendCS(sender, reports.get(i));
            }
        } else {
        	Msg.sendCS(sender, CDU.noPermission());
        }
    }
}
