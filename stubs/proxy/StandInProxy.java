/*
 * Stand-in proxy: a plain replacement for the proxy server that hosts the plug-in, which no registry
 * serves. It does the host's part only: it loads the plug-in jars in <folder>/plugins through the
 * API's own PluginManager, puts stand-in players online on named backend servers and runs typed lines
 * (see the README) as the console or as those players. Everything a player or the console is sent is
 * printed as "[name] text". It is no proxy: nothing listens on the network.
 */
package stubs.proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    private final File pluginsFolder;
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PluginManager pluginManager;
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final CommandSender console;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());

    private StandInProxy(File folder) {
        pluginsFolder = new File(folder, "plugins");
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                print(record.getLevel() + ":", new SimpleFormatter().formatMessage(record) + thrown);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        console = sender(CommandSender.class, "CONSOLE", permission -> true, null);
        pluginManager = new PluginManager(this);
    }

    /**
     * Sets this proxy as the API's instance (once a JVM), then detects, loads and enables the plug-in
     * jars in folder/plugins. bStats is switched off through its own config before any plug-in runs.
     */
    public static StandInProxy start(File folder) throws IOException {
        StandInProxy proxy = new StandInProxy(folder);
        File bStats = new File(proxy.pluginsFolder, "bStats/config.yml");
        if (!bStats.exists()) {
            bStats.getParentFile().mkdirs();
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        return proxy;
    }

    public static void main(String[] args) throws IOException {
        StandInProxy proxy = start(new File(args.length > 0 ? args[0] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                proxy.type(line);
            }
        }
        proxy.stop();
        System.exit(0);
    }

    /**
     * Runs one typed line and returns what was printed while it ran.
     */
    public synchronized List<String> type(String line) {
        int from = output.size();
        String[] words = line.trim().split(" +");
        int slash = line.indexOf('/');
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1), null);
        } else if (words[0].equals("join") && words.length >= 3) {
            join(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
        } else if (words[0].equals("quit") && words.length == 2) {
            players.remove(words[1].toLowerCase());
        } else if (slash > 0 && getPlayer(words[0]) == null) {
            print("proxy", words[0] + " is not online");
        } else if (words.length > 2 && words[1].equals("tab") && slash > 0) {
            List<String> completions = new ArrayList<>();
            dispatch(getPlayer(words[0]), line.substring(slash + 1), completions);
            print(words[0], "tab: " + String.join(", ", completions));
        } else if (words.length > 1 && words[1].startsWith("/")) {
            dispatch(getPlayer(words[0]), line.substring(slash + 1), null);
        } else {
            print("proxy", "unknown line; see the README for join, quit, /command, <name> /command, <name> tab /command, stop");
        }
        return new ArrayList<>(output.subList(from, output.size()));
    }

    /**
     * Everything printed since the start.
     */
    public List<String> printed() {
        return new ArrayList<>(output);
    }

    private void dispatch(CommandSender sender, String commandLine, List<String> completions) {
        if (!pluginManager.dispatchCommand(sender, commandLine, completions)) {
            print(sender.getName(), "Unknown command: " + commandLine);
        }
    }

    private void join(String name, String serverName, String[] permissions) {
        ServerInfo server = servers.computeIfAbsent(serverName, n -> sender(ServerInfo.class, n, null, null));
        Set<String> held = Set.of(permissions);
        ProxiedPlayer player = sender(ProxiedPlayer.class, name, held::contains, server);
        players.put(name.toLowerCase(), player);
        pluginManager.callEvent(new PostLoginEvent(player, server, (event, error) -> { }));
        print("proxy", name + " joined " + serverName);
    }

    /**
     * Prints each line as "[name] line" in plain text: colour codes are removed once translated, so an
     * untranslated '&c' shows.
     */
    private void print(String name, String text) {
        for (String line : ChatColor.stripColor(text).split("\n", -1)) {
            String printed = (name.endsWith(":") ? name + " " : "[" + name + "] ") + line;
            output.add(printed);
            System.out.println(printed);
        }
    }

    private static String text(BaseComponent... components) {
        StringBuilder text = new StringBuilder(BaseComponent.toPlainText(components));
        for (BaseComponent component : components) {
            if (component.getHoverEvent() != null) {
                for (Object content : component.getHoverEvent().getContents()) {
                    Object value = ((Text) content).getValue();
                    text.append(" {hover: ").append(value instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) value) : value).append("}");
                }
            }
            if (component.getClickEvent() != null) {
                text.append(" {click: ").append(component.getClickEvent().getValue()).append("}");
            }
        }
        return text.toString();
    }

    /**
     * A stand-in of a sender, player or server named name: it answers the members the plug-in calls.
     * A player has a server connection object of its own, whose getInfo() is the shared ServerInfo.
     */
    private <T> T sender(Class<T> type, String name, Predicate<String> permissions, ServerInfo server) {
        Server[] connection = {server == null ? null : connection(server)};
        InvocationHandler handler = (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                case "hasPermission":
                    return permissions.test((String) args[0]);
                case "sendMessage":
                    print(name, args[0] instanceof String ? (String) args[0]
                            : args[0] instanceof BaseComponent ? text((BaseComponent) args[0]) : text((BaseComponent[]) args[0]));
                    return null;
                case "getServer":
                    return connection[0];
                case "connect":
                    connection[0] = connection((ServerInfo) args[0]);
                    print(name, "connect: moved to " + ((ServerInfo) args[0]).getName());
                    return null;
                case "sendTitle":
                    print(name, "title: " + args[0]);
                    return null;
                default:
                    throw new UnsupportedOperationException("stand-in " + type.getSimpleName() + ": " + method);
            }
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    private static Server connection(ServerInfo info) {
        return (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[]{Server.class}, (self, method, args) -> {
            switch (method.getName()) {
                case "getInfo":
                    return info;
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                case "toString":
                    return "connection to " + info.getName();
                default:
                    throw new UnsupportedOperationException("stand-in Server: " + method);
            }
        });
    }

    /**
     * A stand-in title: it keeps what it is given and prints as
     * "title | subtitle (fadeIn/stay/fadeOut ticks)".
     */
    @Override
    public Title createTitle() {
        Object[] parts = {"", "", 0, 0, 0};
        List<String> names = List.of("title", "subTitle", "fadeIn", "stay", "fadeOut");
        return (Title) Proxy.newProxyInstance(Title.class.getClassLoader(), new Class<?>[]{Title.class}, (self, method, args) -> {
            int part = names.indexOf(method.getName());
            if (part >= 0) {
                parts[part] = args[0] instanceof BaseComponent ? text((BaseComponent) args[0])
                        : args[0] instanceof BaseComponent[] ? text((BaseComponent[]) args[0]) : args[0];
                return self;
            }
            if (method.getName().equals("toString")) {
                return parts[0] + " | " + parts[1] + " (" + parts[2] + "/" + parts[3] + "/" + parts[4] + " ticks)";
            }
            throw new UnsupportedOperationException("stand-in Title: " + method);
        });
    }

    @Override
    public String getName() {
        return "StandInProxy (a stand-in, not a real proxy)";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return List.of();
    }

    /**
     * A proxy config that does not log the commands players run.
     */
    @Override
    public ProxyConfig getConfig() {
        return (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[]{ProxyConfig.class}, (self, method, args) -> {
            if (method.getName().equals("isLogCommands")) {
                return false;
            }
            throw new UnsupportedOperationException("stand-in ProxyConfig: " + method);
        });
    }

    /**
     * Disables every plug-in, as a proxy does when it stops.
     */
    @Override
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        print("proxy", "stopped");
    }

    @Override
    public void stop(String reason) {
        stop();
    }

    // The members below are not used by the plug-in; the stand-in does not have them.

    @Override
    public String getTranslation(String name, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskScheduler getScheduler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }



    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
