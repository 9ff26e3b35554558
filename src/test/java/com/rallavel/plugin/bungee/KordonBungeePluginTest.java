/*
 * The plugin on BungeeCord, through KordonBungeePlugin as onEnable joins its listeners, command and
 * platform to bungeecord-api's own PluginManager and EventBus, driven by the host stand-in
 * (stubs/bungee) in this JVM against the panel stand-in: a login held by its intent and let in or
 * refused with the panel's text, staff told; a join, a backend switch, a brand and a quit reaching
 * the panel; a panel kick firing KordonRemoteKickEvent, disconnecting and going back as kicked;
 * /kordon with its permission check and tab completion; a Bedrock player seen through Floodgate.
 * What the host prints (players' messages, kicks, events) is read from its console output.
 */
package com.rallavel.plugin.bungee;

import com.rallavel.plugin.common.KordonCore;
import com.rallavel.plugin.common.KordonInfo;
import com.rallavel.plugin.common.platform.Platform;
import com.rallavel.plugin.common.text.Legacy;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;

import kordon.stubs.bungee.HostProxy;
import kordon.stubs.panel.PanelStub;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.rallavel.plugin.common.TestPlatform.KEY;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class KordonBungeePluginTest {

    @TempDir
    Path root;

    private final List<String> out = new CopyOnWriteArrayList<>();
    private PrintStream stdout;
    private PanelStub panel;
    private HostProxy host;
    private KordonBungeePlugin kordon;

    /** A linked Kordon and a Floodgate in the host, once the panel has answered Kordon's first heartbeat. */
    @BeforeEach
    void start() throws Exception {
        stdout = System.out;
        System.setOut(new PrintStream(lines(), true, StandardCharsets.UTF_8));
        panel = PanelStub.start(0, KEY, PanelStub.Options.DEFAULT);
        System.setProperty(KordonInfo.PANEL_URL_PROPERTY, "http://127.0.0.1:" + panel.port());
        host = new HostProxy(root.toFile());
        if (ProxyServer.getInstance() == null) {
            ProxyServer.setInstance(host);
        }
        Files.createDirectories(root.resolve("plugins/Kordon"));
        Files.writeString(root.resolve("plugins/Kordon/key.txt"), KEY);
        // Floodgate's API (stubs/floodgate) is on this class path, so a bare plugin stands for it.
        add("floodgate", Plugin.class);
        kordon = add("Kordon", KordonBungeePlugin.class);
        kordon.onEnable();
        await("the first heartbeat", () -> panel.lines(), "heartbeat");
    }

    @AfterEach
    void stop() {
        host.shutdown("Proxy stopping");
        panel.close();
        System.clearProperty(KordonInfo.PANEL_URL_PROPERTY);
        System.setOut(stdout);
    }

    @Test
    void aLoginIsHeldUntilThePanelLetsItInOrRefusesItWithItsText() throws Exception {
        host.console("join staff1 10.0.0.9 staff", "join alice 10.0.0.1", "kordon blacklist add carol");
        await("[to console] Added carol");
        host.console("join carol 10.0.0.3");
        assertTrue(out.contains("[host] alice logged in"), "alice let in");
        assertTrue(out.contains("[kick] carol refused at login: You are on this server's blacklist."), "carol refused");
        assertNull(host.getPlayer("carol"));
        await("[event] KordonLoginCheckedEvent{name=carol, blocked=true");
        await("[to staff1] [Kordon] carol was blocked: blacklist");
    }

    @Test
    void aJoinABackendSwitchABrandAndAQuitReachThePanel() throws Exception {
        host.console("join dave 10.0.0.4 brand=fabric", "server dave survival", "quit dave");
        await("dave's quit at the panel", () -> panel.lines(), "quit dave (quit)");
        host.console("kordon lookup dave");
        await(": dave from 10.0.0.4, proxy");
        await("server survival, brand fabric");
    }

    @Test
    void aPanelKickFiresTheEventDisconnectsAndGoesBackAsKicked() throws Exception {
        host.console("join alice 10.0.0.1");
        await("alice's join at the panel", () -> panel.lines(), "join alice");
        host.console("kordon blacklist add alice");
        await("[event] KordonRemoteKickEvent{player=alice, cause=BLACKLIST");
        await("[kick] alice: You are on this server's blacklist.");
        await("alice's quit at the panel", () -> panel.lines(), "quit alice (kicked)");
    }

    @Test
    void kordonChecksThePermissionAndCompletes() throws Exception {
        host.console("join eve 10.0.0.5", "join staff1 10.0.0.9 staff",
                "as eve kordon status", "as eve tab kordon ", "as staff1 tab kordon bl", "as staff1 kordon status");
        String denied = Legacy.strip(Messages.load().chat(MessageKey.CMD_NO_PERMISSION, "perm", "kordon.command"));
        assertTrue(out.contains("[to eve] " + denied), "eve refused");
        assertTrue(out.contains("[tab eve] \"kordon \" -> []"), "nothing offered to eve");
        assertTrue(out.contains("[tab staff1] \"kordon bl\" -> [blacklist]"), "blacklist offered to staff1");
        await("[to staff1] Kordon " + KordonInfo.version());
    }

    @Test
    void floodgateMarksBedrockPlayers() throws Exception {
        host.console("join bed 10.0.0.20 bedrock", "join java 10.0.0.21");
        Field core = KordonBungeePlugin.class.getDeclaredField("core");
        core.setAccessible(true);
        Platform platform = ((KordonCore) core.get(kordon)).platform();
        assertTrue(platform.player("bed").orElseThrow().bedrock());
        assertFalse(platform.player("java").orElseThrow().bedrock());
    }

    /**
     * A plugin put in the host's PluginManager as loading its jar would, but made without the
     * PluginClassloader its constructor insists on: this JVM's class path already holds its classes.
     */
    @SuppressWarnings("unchecked")
    private <T extends Plugin> T add(String name, Class<T> type) throws Exception {
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafe.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        T plugin = type.cast(unsafe.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), type));
        PluginDescription description = new PluginDescription();
        description.setName(name);
        description.setMain(type.getName());
        description.setVersion(KordonInfo.version());
        description.setFile(root.resolve("plugins/" + name + ".jar").toFile());
        Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
        init.setAccessible(true);
        init.invoke(plugin, host, description);
        Field plugins = PluginManager.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        ((Map<String, Plugin>) plugins.get(host.getPluginManager())).put(name, plugin);
        return plugin;
    }

    /** Stdout, kept a line at a time: the host prints everything through it. */
    private OutputStream lines() {
        return new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                if (b == '\n') {
                    out.add(line.toString(StandardCharsets.UTF_8).stripTrailing());
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        };
    }

    private void await(String part) {
        await(part, () -> out, part);
    }

    /** Waits up to 10 s for a line holding {@code part}; fails with the host's output. */
    private void await(String what, Supplier<List<String>> source, String part) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (source.get().stream().noneMatch(l -> l.contains(part))) {
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what + "; host:\n" + String.join("\n", out)
                        + "\npanel:\n" + String.join("\n", panel.lines()));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
    }
}
