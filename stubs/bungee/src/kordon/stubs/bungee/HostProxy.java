/*
 * Stands in for the BungeeCord proxy itself (the BungeeCord class behind ProxyServer). It is
 * built on bungeecord-api's own classes: the real PluginManager loads the jars in plugins/ with
 * the real plugin class loader, the real EventBus delivers the real events, and commands go
 * through the real dispatchCommand. What the network would do is driven from the console: a
 * client connecting (LoginEvent with its intents, then PostLoginEvent), its brand and settings
 * arriving, backend switches (ServerConnectedEvent), quits and kicks (PlayerDisconnectEvent).
 * Events about one player run on one "network" thread, in order, as on a Netty event loop;
 * the console waits for each step so a script of lines runs in a fixed order.
 */
package kordon.stubs.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.SettingsChangedEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.protocol.ProtocolConstants;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.PropertyUtils;

import kordon.stubs.host.Console;
import kordon.stubs.host.Host;
import kordon.stubs.host.Join;

/**
 * The BungeeCord host stand-in.
 */
@SuppressWarnings("deprecation")
public final class HostProxy extends ProxyServer implements Host<CommandSender, HostPlayer, ServerInfo> {

    /** How long the console waits for a held login to be decided. */
    static final long LOGIN_WAIT_SECONDS = 10;

    /** The Floodgate API class, reached through the Floodgate plugin's own class loader. */
    private static final String FLOODGATE_API = "org.geysermc.floodgate.api.FloodgateApi";

    /** First port of the backends' addresses on 127.0.0.1 (nothing listens there). */
    private static final int FIRST_BACKEND_PORT = 25566;

    /** Lines of the proxy's own translations that the plugin manager asks for. */
    private static final Map<String, String> TRANSLATIONS =
            Map.of("no_permission", "You do not have permission to run this command.");

    private final Logger logger = Out.proxyLogger();
    private final File pluginsFolder;
    private final HostConfig config = new HostConfig();
    private final HostConsole console = new HostConsole();
    private final PluginManager plugins;
    private final Map<UUID, HostPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, HostServerInfo> servers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicInteger nextClientPort = new AtomicInteger(50000);
    private final String version;
    private final AtomicBoolean stopping = new AtomicBoolean();
    private volatile Thread netThread;
    private final ExecutorService net = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Netty Worker");
        t.setDaemon(true);
        netThread = t;
        return t;
    });

    /**
     * @param serverFolder the server folder; its plugins/ holds the jars to load
     */
    public HostProxy(File serverFolder) {
        this.pluginsFolder = new File(serverFolder, "plugins");
        this.version = "stand-in:bungeecord-api:" + apiVersion();
        // The plugin manager as BungeeCord builds it: YAML descriptions with unknown keys skipped.
        // No library loader: plugins here declare no libraries.
        Constructor yamlConstructor = new Constructor(new LoaderOptions());
        PropertyUtils properties = yamlConstructor.getPropertyUtils();
        properties.setSkipMissingProperties(true);
        yamlConstructor.setPropertyUtils(properties);
        this.plugins = new PluginManager(this, new Yaml(yamlConstructor), new HostEventBus(logger), null);
        server(DEFAULT_SERVER);
    }

    /** Detects, loads and enables the plugins in plugins/, as BungeeCord does at start. */
    void start() {
        ProxyServer.setInstance(this);
        pluginsFolder.mkdirs();
        plugins.detectPlugins(pluginsFolder);
        plugins.loadPlugins();
        plugins.enablePlugins();
        Out.host("ready: " + plugins.getPlugins().size() + " plugin(s) enabled; type help for the console lines");
    }

    /**
     * Runs console lines as if typed on the console, echoed (for tests that drive the host in
     * their own JVM); a "stop" line ends them without stopping the proxy.
     */
    public void console(String... lines) throws IOException {
        new Console<>(this, true).run(new BufferedReader(new StringReader(String.join("\n", lines))));
    }

    /**
     * A client connects: LoginEvent, whose callback lets it in (PostLoginEvent, its brand and
     * settings, the default backend) or shows why it was refused. Waits until that is done.
     */
    public void join(Join join) {
        if (getPlayer(join.name()) != null) {
            Out.host(join.name() + " is already connected");
            return;
        }
        // The UUID BungeeCord gives a name in offline mode; stable across runs.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + join.name()).getBytes(StandardCharsets.UTF_8));
        HostConnection connection = new HostConnection(this, join.name(), uuid,
                new InetSocketAddress(join.ip(), nextClientPort.getAndIncrement()),
                InetSocketAddress.createUnresolved(join.virtualHost(), 25577),
                join.protocol(), config.isOnlineMode());
        if (join.bedrock()) {
            // Floodgate knows a Bedrock player from the handshake on, before the login event.
            markBedrock(uuid, true);
        }
        Out.host(join.name() + " connecting from " + join.ip().getHostAddress() + " (uuid " + uuid
                + ", protocol " + join.protocol() + (join.bedrock() ? ", Bedrock" : "") + ")");
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The callback runs on whichever thread completes the last intent; BungeeCord goes back
        // to the connection's event loop, and so does the host.
        LoginEvent login = new LoginEvent(connection,
                (event, error) -> net.execute(() -> afterLogin(event, error, join, connection, done)));
        onNet(() -> plugins.callEvent(login));
        try {
            done.get(LOGIN_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            Out.host("login of " + join.name() + " still held after " + LOGIN_WAIT_SECONDS + " s");
        } catch (InterruptedException | ExecutionException e) {
            logger.log(Level.WARNING, "join " + join.name() + " failed", e);
        }
    }

    private void afterLogin(LoginEvent event, Throwable error, Join join, HostConnection connection,
                            CompletableFuture<Void> done) {
        try {
            if (error != null) {
                logger.log(Level.SEVERE, "login of " + join.name() + " failed", error);
                refuse(connection, join, "error during login");
                done.complete(null);
                return;
            }
            if (event.isCancelled()) {
                BaseComponent reason = event.getReason();
                refuse(connection, join, reason == null ? "" : Out.plain(reason));
                done.complete(null);
                return;
            }
            if (!connection.isConnected()) {
                // Disconnected while the login was held.
                done.complete(null);
                return;
            }
            HostPlayer player = new HostPlayer(this, connection, (int) join.ping());
            if (join.staff()) {
                for (String node : Join.STAFF_PERMISSIONS) {
                    player.setPermission(node, true);
                }
            }
            players.put(player.getUniqueId(), player);
            Out.host(join.name() + " logged in" + (join.staff() ? " with the staff permissions" : ""));
            // Its callback finishes the join (and completes done) once every intent is complete.
            PostLoginEvent post = new PostLoginEvent(player, servers.get(DEFAULT_SERVER),
                    (e, err) -> net.execute(() -> afterPostLogin(e, player, join, done)));
            plugins.callEvent(post);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "login of " + join.name() + " failed", t);
            done.complete(null);
        }
    }

    private void refuse(HostConnection connection, Join join, String reason) {
        if (connection.close()) {
            Out.line("[kick] " + join.name() + " refused at login: " + reason);
        }
        if (join.bedrock()) {
            markBedrock(connection.getUniqueId(), false);
        }
    }

    private void afterPostLogin(PostLoginEvent event, HostPlayer player, Join join, CompletableFuture<Void> done) {
        try {
            // What a client sends once in: its brand, then its settings; then it reaches a backend.
            if (join.brand() != null) {
                brand(player, join.brand());
            }
            settings(player, join.locale(), (byte) 10);
            ServerInfo target = event.getTarget() != null ? event.getTarget() : servers.get(DEFAULT_SERVER);
            connect(player, target);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "join of " + join.name() + " failed", t);
        } finally {
            done.complete(null);
        }
    }

    /** The client's brand: kept on the player and sent as a plugin message on the brand channel. */
    public void brand(HostPlayer player, String brand) {
        onNet(() -> {
            player.brand(brand);
            Out.host(player.getName() + " sent brand " + brand);
            String tag = player.getPendingConnection().getVersion() >= ProtocolConstants.MINECRAFT_1_13
                    ? "minecraft:brand" : "MC|Brand";
            plugins.callEvent(new PluginMessageEvent(player, player.getServer(), tag, brandPayload(brand)));
        });
    }

    /** The client's settings packet: locale ("en_US" or "en-US") and view distance. */
    public void settings(HostPlayer player, String locale, byte viewDistance) {
        onNet(() -> {
            player.settings(Locale.forLanguageTag(locale.replace('_', '-')), viewDistance);
            Out.host(player.getName() + " sent settings: locale " + locale + ", view distance " + viewDistance);
            plugins.callEvent(new SettingsChangedEvent(player));
        });
    }

    /** The player reaches a backend: ServerConnectedEvent, then the player is on it. */
    public void connect(HostPlayer player, ServerInfo target) {
        onNet(() -> {
            if (!player.isConnected()) {
                return;
            }
            if (player.getServer() != null && player.getServer().getInfo() == target) {
                Out.host(player.getName() + " is already on " + target.getName());
                return;
            }
            HostServer server = new HostServer((HostServerInfo) target);
            plugins.callEvent(new ServerConnectedEvent(player, server));
            player.server(server);
            Out.host(player.getName() + " is on " + target.getName());
        });
    }

    /** The client closes its connection. */
    public void quit(HostPlayer player) {
        if (player.connection().close()) {
            Out.host(player.getName() + " quit");
            onNet(() -> gone(player));
        }
    }

    /**
     * A disconnect the proxy or a plugin asked for: shows why, then the player is gone. Any
     * thread may call it; the event runs on the network thread.
     */
    void disconnect(HostConnection connection, String reason) {
        if (!connection.close()) {
            return;
        }
        Out.line("[kick] " + connection.getName() + ": " + reason);
        HostPlayer player = players.get(connection.getUniqueId());
        if (player != null && player.connection() == connection) {
            net.execute(() -> gone(player));
        }
    }

    private void gone(HostPlayer player) {
        plugins.callEvent(new PlayerDisconnectEvent(player));
        players.remove(player.getUniqueId(), player);
        markBedrock(player.getUniqueId(), false);
        Out.host(player.getName() + " left");
    }

    /** Runs a command line as the sender; {@code false} when no proxy command has that name. */
    public boolean dispatch(CommandSender sender, String line) {
        boolean[] handled = new boolean[1];
        if (sender instanceof HostPlayer) {
            // A player's command arrives on its connection's thread.
            onNet(() -> handled[0] = plugins.dispatchCommand(sender, line));
        } else {
            handled[0] = plugins.dispatchCommand(sender, line);
        }
        return handled[0];
    }

    /** Tab completion of a command line for the sender, as the proxy answers a client. */
    public List<String> complete(CommandSender sender, String line) {
        List<String> suggestions = Collections.synchronizedList(new ArrayList<>());
        if (sender instanceof HostPlayer) {
            onNet(() -> plugins.dispatchCommand(sender, line, suggestions));
        } else {
            plugins.dispatchCommand(sender, line, suggestions);
        }
        return List.copyOf(suggestions);
    }

    /** The backend of that name, made on first use. */
    public HostServerInfo server(String name) {
        synchronized (servers) {
            return servers.computeIfAbsent(name,
                    n -> new HostServerInfo(this, n, FIRST_BACKEND_PORT + servers.size()));
        }
    }

    @Override
    public CommandSender console() {
        return console;
    }

    @Override
    public HostPlayer player(String name) {
        return (HostPlayer) getPlayer(name);
    }

    @Override
    public Collection<HostPlayer> players() {
        return List.copyOf(players.values());
    }

    @Override
    public String name(CommandSender sender) {
        return sender.getName();
    }

    @Override
    public String describe(HostPlayer p) {
        return p.getName() + " " + p.getSocketAddress() + " on "
                + (p.getServer() == null ? "-" : p.getServer().getInfo().getName())
                + " locale " + p.getLocale() + " brand " + p.getClientBrand()
                + " nodes " + new TreeSet<>(p.getPermissions());
    }

    @Override
    public void permission(HostPlayer player, String node, boolean granted) {
        player.setPermission(node, granted);
    }

    /** The proxy's own, newest protocol. */
    @Override
    public int clientProtocol() {
        return getProtocolVersion();
    }

    @Override
    public long clientPing() {
        return 0;
    }

    /**
     * Stops as BungeeCord does: players are disconnected, then the plugins are disabled in the
     * reverse of their load order.
     */
    public void shutdown(String reason) {
        // Once: the console's stop and the JVM's shutdown hook (Ctrl-C) may both get here.
        if (!stopping.compareAndSet(false, true)) {
            return;
        }
        Out.host("stopping");
        for (HostPlayer player : players.values()) {
            player.disconnect(reason);
        }
        // Lets the disconnect events queued above run.
        onNet(() -> { });
        List<Plugin> loaded = new ArrayList<>(plugins.getPlugins());
        Collections.reverse(loaded);
        for (Plugin plugin : loaded) {
            try {
                plugin.onDisable();
                logger.log(Level.INFO, "Disabled plugin {0}", plugin.getDescription().getName());
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
            }
            plugins.unregisterListeners(plugin);
            plugins.unregisterCommands(plugin);
        }
        net.shutdown();
    }

    /** Marks or unmarks a player as Bedrock on the Floodgate stand-in, when it is loaded. */
    private void markBedrock(UUID uuid, boolean bedrock) {
        Plugin floodgate = plugins.getPlugin("floodgate");
        if (floodgate == null) {
            if (bedrock) {
                Out.host("no floodgate plugin loaded: the player is not seen as Bedrock");
            }
            return;
        }
        try {
            // Through Floodgate's own loader: the API class lives in its jar, not on the host's path.
            Class<?> api = Class.forName(FLOODGATE_API, true, floodgate.getClass().getClassLoader());
            Object instance = api.getMethod("getInstance").invoke(null);
            api.getMethod("setBedrock", UUID.class, boolean.class).invoke(instance, uuid, bedrock);
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.log(Level.WARNING, "could not reach the Floodgate stand-in", e);
        }
    }

    /**
     * Runs a task on the network thread: at once when already there, else queued and awaited.
     * Failures are logged.
     */
    private void onNet(Runnable task) {
        if (Thread.currentThread() == netThread) {
            task.run();
            return;
        }
        try {
            net.submit(task).get();
        } catch (ExecutionException e) {
            logger.log(Level.SEVERE, "network task failed", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A brand plugin message: VarInt length, then the UTF-8 bytes. */
    private static byte[] brandPayload(String brand) {
        byte[] text = brand.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[text.length + 5];
        int pos = 0;
        int value = text.length;
        while ((value & ~0x7F) != 0) {
            out[pos++] = (byte) ((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out[pos++] = (byte) value;
        System.arraycopy(text, 0, out, pos, text.length);
        return Arrays.copyOf(out, pos + text.length);
    }

    /** The version of the bungeecord-api jar on the class path. */
    private static String apiVersion() {
        try (InputStream in = ProxyServer.class.getResourceAsStream(
                "/META-INF/maven/net.md-5/bungeecord-api/pom.properties")) {
            Properties p = new Properties();
            if (in != null) {
                p.load(in);
            }
            return p.getProperty("version", "unknown");
        } catch (IOException e) {
            return "unknown";
        }
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getGameVersion() {
        List<String> versions = ProtocolConstants.SUPPORTED_VERSIONS;
        return versions.get(versions.size() - 1);
    }

    @Override
    public int getProtocolVersion() {
        List<Integer> ids = ProtocolConstants.SUPPORTED_VERSION_IDS;
        return ids.get(ids.size() - 1);
    }

    @Override
    public String getTranslation(String name, Object... args) {
        String text = TRANSLATIONS.getOrDefault(name, "<translation '" + name + "' missing>");
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        // Names are matched regardless of case, as on BungeeCord.
        for (HostPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        synchronized (servers) {
            return Map.copyOf(servers);
        }
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return config.getDisabledCommands();
    }

    @Override
    public void stop() {
        stop("Proxy stopping");
    }

    @Override
    public void stop(String reason) {
        shutdown(reason);
        System.exit(0);
    }

    // Not called by the plugin or the plugin manager.
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { }
    @Override public void registerChannel(String channel) { }
    @Override public void unregisterChannel(String channel) { }
    @Override public Collection<String> getChannels() { return List.of(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    @Override public TaskScheduler getScheduler() { return null; }
    @Override public void broadcast(String message) { }
    @Override public void broadcast(BaseComponent... message) { }
    @Override public void broadcast(BaseComponent message) { }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { return List.of(); }
    @Override public Title createTitle() { return null; }
    @Override public Unsafe unsafe() { return null; }
}
