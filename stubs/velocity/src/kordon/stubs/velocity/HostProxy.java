/*
 * Stands in for the Velocity proxy itself (VelocityServer behind ProxyServer). At start it loads
 * the plugins in plugins/ (HostPluginManager), registers each main instance for events and fires
 * ProxyInitializeEvent; at stop it disconnects everyone and fires ProxyShutdownEvent. What the
 * network would do is driven from the console: a client logging in (LoginEvent, then, allowed,
 * PostLoginEvent, its brand, its settings and the first backend; refused, the reason shown and
 * DisconnectEvent), its brand and settings arriving (PlayerClientBrandEvent,
 * PlayerSettingsChangedEvent), backend switches (ServerConnectedEvent), quits and kicks
 * (DisconnectEvent). Events run on the event manager's threads; the console waits for each step,
 * so a script of lines runs in a fixed order. Bedrock players are marked on the Floodgate
 * stand-in, reached through the class loader of the plugin named floodgate.
 */
package kordon.stubs.velocity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerClientBrandEvent;
import com.velocitypowered.api.event.player.PlayerSettingsChangedEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.util.ProxyVersion;

import net.kyori.adventure.text.Component;

import kordon.stubs.host.Host;
import kordon.stubs.host.Join;

/**
 * The Velocity host stand-in.
 */
final class HostProxy implements ProxyServer, Host<CommandSource, HostPlayer, HostServer> {

    /** How long the console waits for a held login, or any other event, to be done. */
    static final long EVENT_WAIT_SECONDS = 10;

    /** What players are shown when the proxy stops. */
    static final String SHUTDOWN_REASON = "Proxy shutting down.";

    /** The Floodgate API class, reached through the Floodgate plugin's own class loader. */
    private static final String FLOODGATE_API = "org.geysermc.floodgate.api.FloodgateApi";

    private final Logger logger = Out.proxyLogger();
    private final Path pluginsFolder;
    /** Online mode is on, as in a fresh velocity.toml. */
    private final boolean onlineMode = true;
    /** The proxy's configuration, of which the plugin reads the online-mode flag. */
    private final ProxyConfig config = () -> onlineMode;
    private final ProxyVersion version = new ProxyVersion("stand-in:velocity-api");
    private final HostConsole console = new HostConsole();
    private final HostPluginManager plugins = new HostPluginManager(logger);
    private final HostEventManager events = new HostEventManager(logger, plugins);
    private final HostCommandManager commands = new HostCommandManager(logger);
    private final Map<UUID, HostPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, HostServer> servers = new ConcurrentHashMap<>();
    /** DisconnectEvents still running, so the stop waits for them. */
    private final Set<CompletableFuture<?>> leaving = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextClientPort = new AtomicInteger(50000);
    private final AtomicBoolean stopping = new AtomicBoolean();

    /**
     * @param serverFolder the server folder; its plugins/ holds the jars to load
     */
    HostProxy(Path serverFolder) {
        this.pluginsFolder = serverFolder.resolve("plugins");
        server(DEFAULT_SERVER);
    }

    /**
     * Loads the plugins, registers each main instance for events and fires ProxyInitializeEvent,
     * as Velocity does at start.
     */
    void start() throws IOException {
        plugins.loadPlugins(pluginsFolder, this);
        for (HostPluginManager.Container c : plugins.containers()) {
            c.getInstance().ifPresent(instance -> events.register(instance, instance));
        }
        await(events.fire(new ProxyInitializeEvent()), "ProxyInitializeEvent");
        Out.host("ready: " + plugins.containers().size() + " plugin(s) loaded; type help for the console lines");
    }

    /**
     * A client logs in: LoginEvent; allowed, it joins (PostLoginEvent, its brand and settings, the
     * default backend); refused, the reason is shown and it disconnects. Waits until that is done.
     */
    public void join(Join join) {
        if (getPlayer(join.name()).isPresent()) {
            Out.host(join.name() + " is already connected");
            return;
        }
        // The UUID an offline-mode proxy gives a name; stable across runs (no Mojang here).
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + join.name()).getBytes(StandardCharsets.UTF_8));
        HostPlayer player = new HostPlayer(this, join.name(), uuid,
                new InetSocketAddress(join.ip(), nextClientPort.getAndIncrement()),
                InetSocketAddress.createUnresolved(join.virtualHost(), 25577),
                join.protocol(), onlineMode, join.ping());
        if (join.bedrock()) {
            // Floodgate knows a Bedrock player from the handshake on, before the login event.
            markBedrock(uuid, true);
        }
        Out.host(join.name() + " connecting from " + join.ip().getHostAddress() + " (uuid " + uuid
                + ", protocol " + join.protocol() + (join.bedrock() ? ", Bedrock" : "") + ")");
        LoginEvent login = await(events.fire(new LoginEvent(player)), "login of " + join.name());
        if (login == null) {
            // Still held (or failed): the client gives up and goes.
            if (player.close()) {
                Out.line("[kick] " + join.name() + " gave up waiting at login");
                gone(player, false);
            }
            return;
        }
        ResultedEvent.ComponentResult result = login.getResult();
        if (!result.isAllowed()) {
            if (player.close()) {
                Out.line("[kick] " + join.name() + " refused at login: "
                        + result.getReasonComponent().map(Out::plain).orElse(""));
                gone(player, false);
            }
            return;
        }
        if (!player.isActive()) {
            // Disconnected while the login was held.
            return;
        }
        if (join.staff()) {
            for (String node : Join.STAFF_PERMISSIONS) {
                player.permission(node, true);
            }
        }
        players.put(uuid, player);
        Out.host(join.name() + " logged in" + (join.staff() ? " with the staff permissions" : ""));
        await(events.fire(new PostLoginEvent(player)), "PostLoginEvent of " + join.name());
        // What a client sends once in: its brand, then its settings; then it reaches a backend.
        if (join.brand() != null) {
            brand(player, join.brand());
        }
        settings(player, join.locale(), (byte) 10);
        connect(player, server(DEFAULT_SERVER));
    }

    /** The client's brand, as Velocity reads it from the brand channel. */
    public void brand(HostPlayer player, String brand) {
        player.brand(brand);
        Out.host(player.getUsername() + " sent brand " + brand);
        await(events.fire(new PlayerClientBrandEvent(player, brand)), "PlayerClientBrandEvent");
    }

    /** The client's settings packet: locale ("en_US" or "en-US") and view distance. */
    public void settings(HostPlayer player, String locale, byte viewDistance) {
        player.settings(Locale.forLanguageTag(locale.replace('_', '-')), viewDistance);
        Out.host(player.getUsername() + " sent settings: locale " + locale + ", view distance " + viewDistance);
        await(events.fire(new PlayerSettingsChangedEvent(player)), "PlayerSettingsChangedEvent");
    }

    /** The player reaches a backend: ServerConnectedEvent, then the player is on it. */
    public void connect(HostPlayer player, HostServer target) {
        if (!player.isActive()) {
            return;
        }
        Optional<String> currentServer = player.getCurrentServer().map(s -> s.getServerInfo().getName());
        if (currentServer.isPresent() && currentServer.get().equals(target.getServerInfo().getName())) {
            Out.host(player.getUsername() + " is already on " + currentServer.get());
            return;
        }
        await(events.fire(new ServerConnectedEvent(player, target)), "ServerConnectedEvent");
        player.server(new HostServerConnection(target));
        Out.host(player.getUsername() + " is on " + target.getServerInfo().getName());
    }

    /** The client closes its connection. */
    public void quit(HostPlayer player) {
        if (player.close()) {
            Out.host(player.getUsername() + " quit");
            gone(player, true);
        }
    }

    /**
     * A disconnect the proxy or a plugin asked for: shows why, then the player is gone. Any thread
     * may call it; the disconnect event runs without the caller waiting for it.
     */
    void disconnect(HostPlayer player, String reason) {
        if (!player.close()) {
            return;
        }
        Out.line("[kick] " + player.getUsername() + ": " + reason);
        if (players.get(player.getUniqueId()) == player) {
            CompletableFuture<?> left = events.fire(new DisconnectEvent(player))
                    .whenComplete((e, error) -> left(player));
            leaving.add(left);
            left.whenComplete((e, error) -> leaving.remove(left));
        }
    }

    /** DisconnectEvent for a player whose connection closed, awaited; {@code joined} when past login. */
    private void gone(HostPlayer player, boolean joined) {
        await(events.fire(new DisconnectEvent(player)), "DisconnectEvent");
        if (joined) {
            left(player);
        } else {
            markBedrock(player.getUniqueId(), false);
        }
    }

    private void left(HostPlayer player) {
        players.remove(player.getUniqueId(), player);
        markBedrock(player.getUniqueId(), false);
        Out.host(player.getUsername() + " left");
    }

    /** Runs a command line as the source; {@code false} when no proxy command has that name. */
    public boolean dispatch(CommandSource source, String line) {
        return commands.execute(source, line);
    }

    /** Tab completion of a command line for the source, as the proxy answers a client. */
    public List<String> complete(CommandSource source, String line) {
        return commands.suggest(source, line);
    }

    /** The backend of that name, made on first use. */
    public HostServer server(String name) {
        return servers.computeIfAbsent(name, HostServer::new);
    }

    /** The console as a command source. */
    public HostConsole console() {
        return console;
    }

    /** The online players as the host's own type. */
    public Collection<HostPlayer> players() {
        return List.copyOf(players.values());
    }

    /** The host's logger. */
    public Logger getLogger() {
        return logger;
    }

    @Override
    public HostPlayer player(String name) {
        return (HostPlayer) getPlayer(name).orElse(null);
    }

    @Override
    public String name(CommandSource source) {
        return source instanceof HostPlayer p ? p.getUsername() : "CONSOLE";
    }

    @Override
    public String describe(HostPlayer p) {
        return p.getUsername() + " " + p.getRemoteAddress() + " on "
                + p.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse("-")
                + " locale " + p.getEffectiveLocale() + " brand " + p.getClientBrand()
                + " nodes " + new TreeSet<>(p.permissions());
    }

    @Override
    public void permission(HostPlayer player, String node, boolean granted) {
        player.permission(node, granted);
    }

    /** Minecraft 1.21.7/1.21.8. */
    @Override
    public int clientProtocol() {
        return 772;
    }

    /** Velocity answers -1 until the first keep-alive has measured it. */
    @Override
    public long clientPing() {
        return -1;
    }

    /**
     * Stops as Velocity does: players are disconnected, then ProxyShutdownEvent runs and the
     * plugins' listeners and the event threads go.
     */
    void shutdown() {
        // Once: the console's stop and the JVM's shutdown hook (Ctrl-C) may both get here.
        if (!stopping.compareAndSet(false, true)) {
            return;
        }
        Out.host("stopping");
        for (HostPlayer player : players()) {
            player.disconnect(Component.text(SHUTDOWN_REASON));
        }
        for (CompletableFuture<?> left : List.copyOf(leaving)) {
            await(left, "DisconnectEvent");
        }
        await(events.fire(new ProxyShutdownEvent()), "ProxyShutdownEvent");
        for (PluginContainer c : plugins.containers()) {
            c.getInstance().ifPresent(events::unregisterListeners);
        }
        events.shutdown();
        Out.host("stopped");
    }

    /** Marks or unmarks a player as Bedrock on the Floodgate stand-in, when it is loaded. */
    private void markBedrock(UUID uuid, boolean bedrock) {
        Optional<?> floodgate = plugins.getPlugin("floodgate").flatMap(PluginContainer::getInstance);
        if (floodgate.isEmpty()) {
            if (bedrock) {
                Out.host("no floodgate plugin loaded: the player is not seen as Bedrock");
            }
            return;
        }
        try {
            // Through Floodgate's own loader: the API class lives in its jar, not on the host's path.
            Class<?> api = Class.forName(FLOODGATE_API, true, floodgate.get().getClass().getClassLoader());
            Object instance = api.getMethod("getInstance").invoke(null);
            api.getMethod("setBedrock", UUID.class, boolean.class).invoke(instance, uuid, bedrock);
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.log(Level.WARNING, "could not reach the Floodgate stand-in", e);
        }
    }

    /** Waits for an event to be done; null (after saying why) when it is not in time or failed. */
    private <T> T await(CompletableFuture<T> future, String what) {
        try {
            return future.get(EVENT_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            Out.host(what + " still not done after " + EVENT_WAIT_SECONDS + " s");
        } catch (ExecutionException e) {
            logger.log(Level.SEVERE, what + " failed", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return Optional.ofNullable(players.get(uuid));
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        // Names are matched regardless of case, as on Velocity.
        for (HostPlayer player : players.values()) {
            if (player.getUsername().equalsIgnoreCase(username)) {
                return Optional.of(player);
            }
        }
        return Optional.empty();
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public ProxyConfig getConfiguration() {
        return config;
    }

    @Override
    public ProxyVersion getVersion() {
        return version;
    }

    @Override
    public EventManager getEventManager() {
        return events;
    }

    @Override
    public CommandManager getCommandManager() {
        return commands;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }
}
