/*
 * The plugin on Velocity, through KordonVelocityPlugin as the Velocity host stand-in (stubs/velocity)
 * loads it from plugins/Kordon.jar, run in this JVM against the panel stand-in on 127.0.0.1:
 * ProxyInitializeEvent starts it with its listeners and /kordon, ProxyShutdownEvent stops it (the
 * last sync sent) and takes them away again; with no key it starts not configured and says where
 * to link; a login is held on its LoginEvent until the panel answers, then let in, or refused with
 * the panel's text, KordonLoginCheckedEvent firing for each; join, backend switch, brand and quit
 * reach the panel; a kick from the panel fires KordonRemoteKickEvent and disconnects, the
 * quit going back as kicked; /kordon refuses a player without kordon.command and completes online
 * names for one with it; a Bedrock player is seen through the Floodgate stand-in. What the host
 * prints (its console) is read back.
 */
package com.rallavel.plugin.velocity;

import com.google.inject.Inject;
import com.rallavel.plugin.common.TestPlatform;
import com.rallavel.plugin.common.api.dto.Actor;
import com.rallavel.plugin.common.api.dto.LookupRequest;
import com.rallavel.plugin.common.install.KeyFile;
import com.rallavel.plugin.common.json.Json;
import com.rallavel.plugin.velocity.api.KordonLoginCheckedEvent;
import com.rallavel.plugin.velocity.api.KordonRemoteKickEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import kordon.stubs.panel.PanelStub;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.spi.ToolProvider;

import static com.rallavel.plugin.common.TestPlatform.KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KordonVelocityPluginTest {

    /** The panel's blacklist text as the host shows it. */
    static final String BLACKLISTED = "You are on this server's blacklist.";

    @TempDir
    Path root;

    /** Owns the panel and the host, and sets -Dkordon.panelUrl; its Platform side is not used. */
    private TestPlatform test;
    private PanelStub panel;
    private final Seen seen = new Seen();
    /** How many syncs the panel had answered at the last {@link #lookupAfterSync}. */
    private long syncsAsked;
    /** Every line printed while a test runs: the host's console, the plugin's log, the panel. */
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private PrintStream stdout;

    @BeforeEach
    void setUp() throws Exception {
        stdout = System.out;
        System.setOut(new PrintStream(stdout, true, StandardCharsets.UTF_8) {
            @Override
            public void println(String line) {
                printed.add(line);
                super.println(line);
            }
        });
        test = new TestPlatform(root, "velocity");
    }

    @AfterEach
    void tearDown() {
        test.close();
        System.setOut(stdout);
    }

    @Test
    void startsOnProxyInitializeAndUndoesItOnShutdown() throws Exception {
        Host host = start(true, false);
        Object kordon = host.api().getPluginManager().getPlugin("kordon").flatMap(PluginContainer::getInstance).orElseThrow();
        assertEquals(Set.of("KordonVelocityPlugin", "LoginListener", "PlayerListener"), host.listeners(kordon));
        assertTrue(host.run(host.console(), "kordon status"), "/kordon is registered");

        host.api().getEventManager().fire(new ProxyShutdownEvent()).get(10, TimeUnit.SECONDS);
        assertTrue(panel.lines().stream().anyMatch(l -> l.startsWith("[panel] sync") && l.contains("stopping")),
                "the last sync goes out within the shutdown budget: " + panel.lines());
        assertEquals(Set.of(), host.listeners(kordon));
        assertFalse(host.run(host.console(), "kordon status"), "/kordon is unregistered");
    }

    @Test
    void startsNotConfiguredWithoutAKeyAndSaysWhereToLink() throws Exception {
        Host host = start(false, false);
        assertTrue(printed("WARNING: [kordon]", "/kordon link <key>"), "the reminder: " + printed);
        assertTrue(host.run(host.console(), "kordon status"), "/kordon is there to link with");
    }

    @Test
    void loginIsHeldUntilThePanelAnswersThenLetInOrRefusedWithItsText() throws Exception {
        Host host = start(true, false);
        host.run(host.console(), "kordon blacklist add Griefer");
        test.await("the blacklist answer", () -> printed("[to console]", "Added Griefer"));

        host.join("Steve", false, false, "vanilla");
        host.join("Griefer", false, false, "vanilla");

        assertTrue(host.api().getPlayer("Steve").isPresent(), "a clean login is let in: " + printed);
        assertTrue(host.api().getPlayer("Griefer").isEmpty());
        assertTrue(printed.contains("[kick] Griefer refused at login: " + BLACKLISTED), "refused with the panel's text: " + printed);
        assertEquals(List.of("checked Steve allowed", "checked Griefer blocked"), seen.events);
    }

    @Test
    void joinSwitchBrandAndQuitReachThePanel() throws Exception {
        Host host = start(true, false);
        host.join("Steve", false, false, "vanilla");
        Player steve = host.api().getPlayer("Steve").orElseThrow();
        // Each step waits for the panel, so no re-read still pending from the step before carries it.
        test.await("the join at the panel", () -> lookupAfterSync("Steve").contains("server lobby"));

        host.call("connect", steve, host.call("server", "survival"));
        test.await("the switch at the panel", () -> lookupAfterSync("Steve").contains("server survival"));

        host.call("brand", steve, "fabric");
        test.await("the brand at the panel", () -> lookupAfterSync("Steve").contains("brand fabric"));

        host.call("quit", steve);
        test.await("the quit at the panel", () -> panel.lines().stream().anyMatch(l -> l.contains("quit Steve (quit)")));
    }

    @Test
    void kickFromThePanelFiresTheEventAndDisconnectsTheQuitGoingBackAsKicked() throws Exception {
        Host host = start(true, false);
        host.join("Steve", false, false, "vanilla");
        test.await("the join at the panel", () -> panel.lines().stream().anyMatch(l -> l.contains("join Steve")));

        // The panel answers a blacklist add with a kick for the session it knows online here.
        host.run(host.console(), "kordon blacklist add Steve");

        test.await("the kick", () -> printed.contains("[kick] Steve: " + BLACKLISTED));
        assertEquals(List.of("checked Steve allowed", "kick Steve BLACKLIST §c" + BLACKLISTED), seen.events);
        test.await("the quit as kicked", () -> panel.lines().stream().anyMatch(l -> l.contains("quit Steve (kicked)")));
    }

    @Test
    void kordonRefusesAPlayerWithoutThePermissionAndCompletesForOneWithIt() throws Exception {
        Host host = start(true, false);
        host.join("Steve", false, false, "vanilla");
        host.join("Mod", false, true, "vanilla");
        Player steve = host.api().getPlayer("Steve").orElseThrow();
        Player mod = host.api().getPlayer("Mod").orElseThrow();

        assertTrue(host.run(steve, "kordon status"));
        assertTrue(printed("[to Steve]", "kordon.command"), "the no-permission line: " + printed);
        assertEquals(List.of(), host.complete(steve, "kordon "));

        assertEquals(List.of("Steve"), host.complete(mod, "kordon lookup St"), "online names, from the proxy");
        assertTrue(host.run(mod, "kordon status"));
        assertTrue(printed("[to Mod]") && !printed("[to Mod]", "kordon.command"), "the status, not a refusal: " + printed);
    }

    @Test
    void bedrockPlayerIsSeenThroughFloodgate() throws Exception {
        Host host = start(true, true);
        host.join("Alex", true, false, null);
        // A Bedrock session that sends no brand is given Geyser's; a Java one is not.
        test.await("Alex's session marked Bedrock at the panel", () -> lookupAfterSync("Alex").contains("brand Geyser"));
    }

    // ── The host ────────────────────────────────────────────────────────────

    /**
     * Starts the panel stand-in and the host over {@code root}, with plugins/Kordon.jar (the
     * build's velocity-plugin.json; its classes come from the test class path), the key in
     * plugins/kordon when {@code key}, and plugins/floodgate.jar when {@code floodgate}. With a key
     * it returns once the plugin has connected.
     */
    private Host start(boolean key, boolean floodgate) throws Exception {
        panel = test.own(PanelStub.start(0, KEY, PanelStub.Options.DEFAULT));
        test.panelUrl("http://127.0.0.1:" + panel.port());
        Path plugins = root.resolve("plugins");
        try (var descriptor = getClass().getResourceAsStream("/velocity-plugin.json")) {
            TestPlatform.jar(plugins.resolve("Kordon.jar"), "velocity-plugin.json",
                    new String(descriptor.readAllBytes(), StandardCharsets.UTF_8));
        }
        if (floodgate) {
            floodgateJar(plugins.resolve("floodgate.jar"));
        }
        if (key) {
            Files.writeString(Files.createDirectories(plugins.resolve("kordon")).resolve(KeyFile.NAME), KEY);
        }
        Host host = test.own(new Host(root));
        host.api().getEventManager().register(seen, seen);
        if (key) {
            test.await("the connected line", () -> printed("stand-in panel on 127.0.0.1:" + panel.port()));
        }
        return host;
    }

    /** The Floodgate stand-in as a Velocity plugin jar, built as stubs/velocity/run builds it. */
    private void floodgateJar(Path jar) throws Exception {
        Path classes = Files.createDirectories(root.resolve("floodgate-classes"));
        String classPath = location(Inject.class) + File.pathSeparator + location(Subscribe.class);
        assertEquals(0, ToolProvider.findFirst("javac").orElseThrow().run(System.out, System.err,
                "--release", "21", "-proc:none", "-nowarn", "-d", classes.toString(), "-cp", classPath,
                "stubs/floodgate/src/org/geysermc/floodgate/api/FloodgateApi.java",
                "stubs/floodgate/velocity/src/kordon/stubs/floodgate/FloodgateVelocityPlugin.java"));
        Files.copy(Path.of("stubs/floodgate/velocity/velocity-plugin.json"), classes.resolve("velocity-plugin.json"));
        assertEquals(0, ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err,
                "cf", jar.toString(), "-C", classes.toString(), "."));
    }

    private static String location(Class<?> type) throws Exception {
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    /** Whether a printed line holds every part. */
    private boolean printed(String... parts) {
        return printed.stream().anyMatch(l -> List.of(parts).stream().allMatch(l::contains));
    }

    /** What the panel tells of a name, asked again only once another sync has reached it ("" till then). */
    private String lookupAfterSync(String name) {
        long syncs = panel.lines().stream().filter(l -> l.startsWith("[panel] sync")).count();
        if (syncs == syncsAsked) {
            return "";
        }
        syncsAsked = syncs;
        try {
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create("http://127.0.0.1:" + panel.port() + "/api/v1/mc/lookup"))
                    .header("Authorization", "Bearer " + KEY)
                    .POST(HttpRequest.BodyPublishers.ofString(Json.toJson(new LookupRequest(name, false, Actor.console()))))
                    .build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Kordon's public events as another plugin on the proxy sees them. */
    public static final class Seen {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onLoginChecked(KordonLoginCheckedEvent e) {
            events.add("checked " + e.getPlayer().getUsername() + (e.isBlocked() ? " blocked" : " allowed"));
        }

        @Subscribe
        public void onRemoteKick(KordonRemoteKickEvent e) {
            events.add("kick " + e.getPlayer().getUsername() + " " + e.getCause() + " " + e.getMessage());
        }
    }

    /**
     * The Velocity host stand-in, started in this JVM and driven as its console lines drive it,
     * through its package-private members.
     */
    private static final class Host implements AutoCloseable {
        private static final String TYPE = "kordon.stubs.velocity.HostProxy";
        private final Object proxy;

        /** Loads plugins/ under {@code folder} and fires ProxyInitializeEvent. */
        Host(Path folder) throws Exception {
            Constructor<?> c = Class.forName(TYPE).getDeclaredConstructor(Path.class);
            c.setAccessible(true);
            proxy = c.newInstance(folder);
            call("start");
        }

        ProxyServer api() {
            return (ProxyServer) proxy;
        }

        Object call(String method, Object... args) throws Exception {
            for (Method m : proxy.getClass().getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(proxy, args);
                }
            }
            throw new NoSuchMethodException(method);
        }

        /** A client logs in from 203.0.113.7 and, let in, sends its brand and settings and reaches the lobby. */
        void join(String name, boolean bedrock, boolean staff, String brand) throws Exception {
            Constructor<?> c = Class.forName("kordon.stubs.host.Join").getDeclaredConstructors()[0];
            c.setAccessible(true);
            call("join", c.newInstance(name, InetAddress.getByName("203.0.113.7"), bedrock, staff, "en_US",
                    brand, 772, "localhost", -1L));
        }

        Object console() throws Exception {
            return call("console");
        }

        /** Runs a command line; false when the proxy has no such command. */
        boolean run(Object source, String line) throws Exception {
            return (Boolean) call("dispatch", source, line);
        }

        @SuppressWarnings("unchecked")
        List<String> complete(Object source, String line) throws Exception {
            return (List<String>) call("complete", source, line);
        }

        /** The classes of the listeners the event manager holds for {@code plugin}. */
        Set<String> listeners(Object plugin) throws Exception {
            Object events = api().getEventManager();
            Field handlers = events.getClass().getDeclaredField("handlers");
            handlers.setAccessible(true);
            Set<String> out = new TreeSet<>();
            for (Object h : (List<?>) handlers.get(events)) {
                if (member(h, "plugin") == plugin) {
                    out.add(member(h, "listener").getClass().getSimpleName());
                }
            }
            return out;
        }

        private static Object member(Object record, String name) throws Exception {
            Method m = record.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(record);
        }

        @Override
        public void close() throws Exception {
            call("shutdown");
        }
    }
}
