package dornelia.Manager;

import dornelia.Main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Holds the loaded config.yml of the plugin data folder. The default file is copied from the jar on
 * the first start.
 */
public class ConfigManager {

    private static Configuration configuration;

    public static void loadConfig() {
        Main plugin = Main.getInstance();
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        try {
            if (!configFile.exists()) {
                plugin.getDataFolder().mkdirs();
                try (InputStream in = plugin.getResourceAsStream("config.yml")) {
                    Files.copy(in, configFile.toPath());
                }
            }
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load config.yml", e);
        }
    }

    /**
     * Reads config.yml again, so edits made since the start take effect.
     */
    public static void reloadConfig() {
        loadConfig();
    }

    public static Configuration getConfiguration() {
        return configuration;
    }
}
