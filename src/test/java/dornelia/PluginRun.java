package dornelia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Comparator;
import java.util.stream.Stream;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import stubs.proxy.StandInProxy;

/**
 * Starts the stand-in proxy with the built plug-in jar in target/it/<name>, as a server owner would:
 * the jar in the plugins folder. A proxy can be started once a JVM, so each test class starts one.
 */
final class PluginRun {

    static File folder;

    /**
     * With keys and values, the default config.yml is put in the data folder first, changed so.
     */
    static StandInProxy start(String name, Object... keysAndValues) throws IOException {
        Path path = Path.of("target/it", name);
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        folder = path.toFile();
        Files.createDirectories(path.resolve("plugins/Report"));
        Files.copy(Path.of("target/report.jar"), path.resolve("plugins/report.jar"));
        if (keysAndValues.length > 0) {
            Files.copy(Path.of("src/main/resources/config.yml"), path.resolve("plugins/Report/config.yml"));
            config(keysAndValues);
        }
        return StandInProxy.start(folder);
    }

    /**
     * Changes the plug-in's config.yml on disk; /report reload reads it.
     */
    static void config(Object... keysAndValues) throws IOException {
        File file = new File(folder, "plugins/Report/config.yml");
        ConfigurationProvider yaml = ConfigurationProvider.getProvider(YamlConfiguration.class);
        Configuration config = yaml.load(file);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        yaml.save(config, file);
    }

    /**
     * A connection of the plug-in's own H2 pool, reached through Main as the proxy loaded it.
     */
    static Connection database(StandInProxy proxy) throws ReflectiveOperationException {
        Plugin plugin = proxy.getPluginManager().getPlugin("Report");
        Object manager = plugin.getClass().getMethod("getSQLiteManager").invoke(plugin);
        return (Connection) manager.getClass().getMethod("getConnection").invoke(manager);
    }
}
