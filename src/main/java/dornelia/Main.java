/*
 * Serves as the plugin entry point. On enable it loads the config, creates and connects one of the
 * two database managers according to the config switch, logs a startup banner, registers both
 * commands and the report listener, and starts bStats metrics. On disable it disconnects whichever
 * manager was created. Other classes reach the managers through the static instance set at the
 * start of onEnable.
 */
package dornelia;

import dornelia.Commands.ReportCommand;
import dornelia.Commands.ReportListCommand;
import dornelia.Manager.ConfigManager;
import dornelia.Manager.MySQLManager;
import dornelia.Manager.SQLiteManager;
import dornelia.Utils.CDU;
import org.bstats.bungeecord.Metrics;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public class Main extends Plugin {

    /**
     * Null until onEnable runs.
     */
    private static Main instance;
    private ReportCommand reportCommand;
    private SQLiteManager sqlManager;
    private MySQLManager mySQLManager;
    /**
     * The label shown in the banner. It stays null when connect throws.
     */
    private String DataBase;

    private static String getServerSoftware() {
        return ProxyServer.getInstance().getName();
    }

    @Override
    public void onEnable() {
        // Assigned first, so code that runs during enable can already reach the plugin through
        // getInstance.
        instance = this;
        // The config is loaded before the ReportCommand constructor below reads the cooldown
        // value.
        ConfigManager.loadConfig();
        reportCommand = new ReportCommand();

        // Only one manager is created, so the getter for the other returns null for the whole
        // session.
        if (CDU.enableMySQL()) {
            mySQLManager = new MySQLManager(this);
            try {
                mySQLManager.connect();
                DataBase = "MySQL";
            } catch (RuntimeException e) {
                getLogger().severe("Failed to initialize the database connection: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            sqlManager = new SQLiteManager(this);
            try {
                sqlManager.connect();
                DataBase = "SQLite";
            } catch (RuntimeException e) {
                getLogger().severe("Failed to initialize the database connection: " + e.getMessage());
                e.printStackTrace();
            }
        }

        String ServerSoftware = getServerSoftware();

        getLogger().info(" ");
        getLogger().info(ChatColor.translateAlternateColorCodes('&', "&c\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2591\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591  &3Advance Report &6v3.0.2"));
        getLogger().info(ChatColor.translateAlternateColorCodes('&', "&c\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2591\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557  &aUsing Database - " + DataBase));
        getLogger().info(ChatColor.translateAlternateColorCodes('&', "&c\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d  &7Running on Bungeecord - " + ServerSoftware));
        getLogger().info(ChatColor.translateAlternateColorCodes('&', "&c\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u255a\u2550\u2550\u2550\u2550\u255d\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557  "));
        getLogger().info(ChatColor.translateAlternateColorCodes('&', "&c\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551  &eDeveloped and Maintained by Example-Studio!"));
        getLogger().info(ChatColor.translateAlternateColorCodes('&', "&c\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d  &7Discord: &9https://invite.example/example-studio"));
        getLogger().info(" ");

        // The same ReportCommand instance is registered as both command and listener, so onJoin
        // clears the toggle map that execute writes.
        getProxy().getPluginManager().registerCommand(this, reportCommand);
        getProxy().getPluginManager().registerListener(this, reportCommand);
        getProxy().getPluginManager().registerCommand(this, new ReportListCommand());
        
        int pluginId = 19923;
		// Starts bStats metrics under the fixed plugin id above.
		new Metrics(this, pluginId);
    }

    @Override
    public void onDisable() {
        // Both fields are null-checked because onEnable creates only one of the managers.
        if (sqlManager != null) {
            sqlManager.disconnect();
        }
        if (mySQLManager != null) {
        	mySQLManager.disconnect();
        }
    }

    public static Main getInstance() {
        return instance;
    }

    public SQLiteManager getSQLiteManager() {
        return sqlManager;
    }

    public MySQLManager getMySQLManager() {
        return mySQLManager;
    }
}
