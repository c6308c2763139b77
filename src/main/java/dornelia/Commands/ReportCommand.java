/*
 * Runs the /report command on the proxy. It handles the subcommands for help, config reload, alert
 * toggling and jumping to a reported server; any other first argument files a report against that
 * player. A report must pass the exempt, self-report and cooldown checks. It is then saved through
 * the MySQL or SQLite manager, depending on the config switch, and may also go to Discord, to
 * online staff and to the console. The toggle map is flipped by execute, read by the alert loop
 * and cleared by onJoin at login. The clickable alert sent to staff on another server runs this
 * same command's reportedserver branch.
 */
package dornelia.Commands;

import dornelia.Main;
import dornelia.Manager.ConfigManager;
import dornelia.Manager.CoolDownManager;
import dornelia.Manager.MySQLManager;
import dornelia.Manager.SQLiteManager;
import dornelia.Utils.CDU;
import dornelia.Utils.DiscordUtils;
import dornelia.Utils.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.event.EventHandler;

public class ReportCommand extends Command implements TabExecutor, Listener {

    /**
     * Keyed by player name. A missing entry means alerts are on, and onJoin removes the entry
     * again, so a toggle lasts one session. Commands and logins arrive on several network threads.
     */
    private final Map<String, Boolean> toggleStates = new ConcurrentHashMap<>();
    /**
     * One tracker for all senders, keyed by the reporter's name plus the fixed label "report", so
     * it limits how often a player reports, whoever the target is.
     */
    private final CoolDownManager cooldownManager;

    /**
     * A name with no entry counts as alerts on.
     */
    private boolean getToggleState(String playerName) {
        return toggleStates.getOrDefault(playerName, true);
    }

    private void setToggleState(String playerName, boolean newState) {
        toggleStates.put(playerName, newState);
    }

    public ReportCommand() {
        super("report");
        // The configured value is multiplied by 1000L, so the product is computed as a long and a
        // large setting cannot overflow int.
        this.cooldownManager = new CoolDownManager(CDU.coolDownTime() * 1000L);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        // Subcommand words are matched before anything else, so "help", "reload", "reportedserver"
        // or "toggle" as the first argument never files a report. No arguments, or "help", shows
        // the player help to senders without report.help and the staff help to the rest.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
        	if (!sender.hasPermission("report.help")) {
        		 Msg.sendCS(sender, CDU.playerHelp());
        		 return;
        	}
            Msg.sendCS(sender, CDU.staffHelp());
        } else if (args[0].equalsIgnoreCase("reload")) {
        	if (!sender.hasPermission("report.reload")) {
        		Msg.sendCS(sender, CDU.noPermission());
        	} else {
                ConfigManager.reloadConfig();
                Msg.sendCS(sender, "&aConfig has been reloaded sucessfully");
        	}
        } else if (args[0].equalsIgnoreCase("reportedserver")) {
            // Without report.alert, without a server name, or with an unknown server name, this
            // branch returns silently. Only a player can be connected.
            if (sender.hasPermission("report.alert")) {
                if (args.length < 2) {
                    return;
                }
                String targetServer = args[1];
                if (!(sender instanceof ProxiedPlayer)) {
                    Msg.sendCS(sender, CDU.console());
                    return;
                }
                ProxiedPlayer player = (ProxiedPlayer) sender;
                // getServerInfo gives null for a name the proxy doesn't know, so it is checked
                // before connect.
                if (Main.getInstance().getProxy().getServerInfo(targetServer) == null) {
                    return;
                }
                player.connect(Main.getInstance().getProxy().getServerInfo(targetServer));
            }
        } else if (args[0].equalsIgnoreCase("toggle")) {
            if (sender.hasPermission("report.toggle")) {
                if (sender instanceof ProxiedPlayer) {
                    String playerName = sender.getName();

                    // For a player with no entry, the first toggle reads the default true and
                    // stores false, which turns alerts off. The next toggle stores true again.
                    boolean newState = !getToggleState(playerName);
                    setToggleState(playerName, newState);

                    if (newState) {
                        Msg.sendCS(sender, CDU.toggleenableAlertMessage());
                    } else {
                        Msg.sendCS(sender, CDU.toggledisableAlertMessage());
                    }
                } else {
                    Msg.sendCS(sender, CDU.console()); 
                }
            } else {
                Msg.sendCS(sender, CDU.noPermission());
            }
        } else if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) sender;
            SQLiteManager sqlManager = Main.getInstance().getSQLiteManager();
            MySQLManager mysqlManager = Main.getInstance().getMySQLManager();

            // A name alone has no reason, so nothing is saved and no cooldown starts.
            if (args.length == 1) {
                Msg.send(player, CDU.noReason());
            } else {
                String reportedPlayer = args[0];
                // getPlayer gives null when nobody of that name is online. The exempt check below
                // then passes, so an offline player can always be reported.
                ProxiedPlayer reportedOnlinePlayer = Main.getInstance().getProxy().getPlayer(reportedPlayer);
                // For example, "/report Steve spam in chat" gives the args [Steve, spam, in, chat]
                // and the reason "spam in chat".
                String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                // "Unknown" when the reporter has no backend server. This name is stored, alerted
                // and compared against staff servers below.
                String serverName = player.getServer() != null ? player.getServer().getInfo().getName() : "Unknown";

                if (reportedOnlinePlayer != null && reportedOnlinePlayer.hasPermission("report.exempt")) {
                    Msg.sendCS(sender, CDU.exemptReportedPlayer());
                    return;
                }

                // The names are compared ignoring case, so "steve" reporting "Steve" is refused.
                if (!(player.getName().equalsIgnoreCase(reportedPlayer))) {
                    // The cooldown is set only after a report goes through, so exempt, self or
                    // reasonless attempts don't start it.
                    if (!cooldownManager.isOnCooldown(player.getName(), "report")) {
                        Msg.send(player, CDU.reportSucess(reportedPlayer, player.getName(), reason, serverName));

                        // The same switch Main used at enable decides which of the two managers
                        // was created there. The getter for the other manager returns null.
                        if (CDU.enableMySQL()) {
                            mysqlManager.saveReportToDatabase(player.getName(), reportedPlayer, reason, serverName, sender);
                        } else if (!CDU.enableMySQL()) {
                            sqlManager.saveReportToDatabase(player.getName(), reportedPlayer, reason, serverName, sender);
                        }
                        cooldownManager.setCooldown(player.getName(), "report");
                        
                       
    					if (CDU.discordEnable()) {
                        DiscordUtils.sendReport(player.getName(), reportedPlayer, reason, serverName);   
    					}

                        // Every online player with report.alert and alerts on is notified,
                        // including the reporter if they hold that permission.
                        for (ProxiedPlayer staff : Main.getInstance().getProxy().getPlayers()) {
                            if (staff.hasPermission("report.alert") && getToggleState(staff.getName())) {
                                // Each player has a server connection of its own, so servers are
                                // compared by name. "Unknown" when staff are on no server.
                                String staffServerName = staff.getServer() != null ? staff.getServer().getInfo().getName() : "Unknown";
                                // Staff with report.tp who share the reporter's server get a hover
                                // message. Staff on another server get a clickable one that
                                // connects them there.
                                if (staff.hasPermission("report.tp")) {
                                    if (serverName.equals(staffServerName)) {
                                        String message = CDU.staffAlertM(reportedPlayer, player.getName(), reason, serverName);
                                        String hoverMessage = CDU.serverSame(reportedPlayer, player.getName(), reason, serverName);
                                        Msg.sendHoverMessage(staff, message, hoverMessage);
                                    } else {
                                        // A click runs the reportedserver branch above, which
                                        // again needs report.alert and a known server name.
                                        String command = "/report reportedserver " + serverName;
                                        String message = CDU.staffAlertM(reportedPlayer, player.getName(), reason, serverName);
                                        String hoverMessage = CDU.serverAnother(reportedPlayer, player.getName(), reason, serverName);
                                        Msg.sendClickableMessage(staff, message, command, hoverMessage);
                                    }

                                    if (CDU.titleAlertEnable()) {
                                        Msg.sendTitle(staff, CDU.title(reportedPlayer, player.getName(), reason, serverName), CDU.subTitle(reportedPlayer, player.getName(), reason, serverName), CDU.fadeIn(), CDU.stay(), CDU.fadeOut());
                                    }
                                } else {
                                    // Staff without report.tp get plain text with no hover or
                                    // click, whatever server they are on.
                                    if (serverName.equals(staffServerName)) {
                                        Msg.send(staff, CDU.staffAlertM(reportedPlayer, player.getName(), reason, serverName));
                                    } else {
                                        Msg.send(staff, CDU.staffAlertM(reportedPlayer, player.getName(), reason, serverName));
                                    }

                                    if (CDU.titleAlertEnable()) {
                                        Msg.sendTitle(staff, CDU.title(reportedPlayer, player.getName(), reason, serverName), CDU.subTitle(reportedPlayer, player.getName(), reason, serverName), CDU.fadeIn(), CDU.stay(), CDU.fadeOut());
                                    }
                                }
                            }
                        }

                        // The & colour codes are translated before the text goes to the proxy log.
                        if (CDU.enableConsoleAlert()) {
                            Main.getInstance().getLogger().info(ChatColor.translateAlternateColorCodes('&', (CDU.consoleAlertM(reportedPlayer, player.getName(), reason, serverName))));
                        }
                    } else {
                        // The remaining time text is trimmed before it is put into the cooldown
                        // message.
                        String cooldown = cooldownManager.getRemainingCooldown(player.getName(), "report").trim();
                        Msg.send(player, CDU.coolDown(cooldown));
                    }
                } else {
                    Msg.send(player, CDU.reportYourself());
                }
            }
        } else {
        	Msg.sendCS(sender, CDU.console());
        }
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        // Only the first argument is completed: online player names that start with the typed
        // text, ignoring case. Subcommand names are never suggested, and later arguments get an
        // empty list.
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

    @EventHandler
    public void onJoin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        String playerName = player.getName();

        // Removing the entry at login resets staff who turned alerts off back to alerts on for the
        // new session.
        if (toggleStates.containsKey(playerName)) {
            toggleStates.remove(playerName);
        }
    }
}
