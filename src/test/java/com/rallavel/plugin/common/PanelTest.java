/*
 * The parts that talk to the panel, through KordonCore as wire joins them, against the panel
 * stand-in on 127.0.0.1: the first heartbeat connects and applies the panel's settings; a login
 * held the way the proxies hold it is let in, or refused with the panel's text once blacklisted;
 * with the panel gone a login follows the fail-open or fail-closed setting the panel sent; a kick
 * in a sync answer disconnects the player and its quit goes back as kicked; /kordon link checks
 * the key with the panel, and only an accepted key is saved and run.
 */
package com.rallavel.plugin.common;

import com.rallavel.plugin.common.TestPlatform.TestSender;
import com.rallavel.plugin.common.api.dto.Actor;
import com.rallavel.plugin.common.api.dto.ListsRequest;
import com.rallavel.plugin.common.install.KeyFile;
import com.rallavel.plugin.common.install.KeySource;
import com.rallavel.plugin.common.json.Json;
import com.rallavel.plugin.common.login.HeldLogin;
import com.rallavel.plugin.common.login.LoginAttempt;
import com.rallavel.plugin.common.state.ConnectionState;
import com.rallavel.plugin.common.text.Legacy;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.util.ThrottledLog;

import kordon.stubs.panel.PanelStub;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.rallavel.plugin.common.TestPlatform.KEY;
import static com.rallavel.plugin.common.TestPlatform.OTHER_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PanelTest {

    /** The panel's blacklist text as the player sees it. */
    static final String BLACKLISTED = "§cYou are on this server's blacklist.";

    @TempDir
    Path root;

    private TestPlatform host;

    @BeforeEach
    void host() throws Exception {
        host = new TestPlatform(root, "bungeecord");
    }

    @AfterEach
    void stop() {
        host.close();
    }

    /** A panel stand-in accepting {@link TestPlatform#KEY}, with the plugin pointed at it. */
    private PanelStub panel(PanelStub.Options options) throws Exception {
        PanelStub panel = host.own(PanelStub.start(0, KEY, options));
        host.panelUrl("http://127.0.0.1:" + panel.port());
        return panel;
    }

    /** A core started with the key in key.txt, once its first heartbeat has been answered. */
    private KordonCore connected() throws Exception {
        Files.createDirectories(host.dataFolder());
        Files.writeString(host.dataFolder().resolve(KeyFile.NAME), KEY);
        KordonCore core = host.startCore();
        host.await("the first heartbeat", () -> core.connectionState() == ConnectionState.OK);
        return core;
    }

    @Test
    void firstHeartbeatConnectsAndAppliesThePanelSettings() throws Exception {
        PanelStub panel = panel(new PanelStub.Options("monitor", false, null));
        KordonCore core = connected();

        Messages en = core.messages().english();
        String line = host.line("stand-in panel on 127.0.0.1:" + panel.port());
        assertNotNull(line, "the connected line names the panel's server: " + host.lines());
        assertTrue(line.contains(en.get(MessageKey.MODE_MONITOR)) && line.contains(en.get(MessageKey.FAILOPEN_FALSE)),
                "the panel's mode and fail-closed setting are applied: " + line);
    }

    @Test
    void heldLoginIsAllowedOrRefusedWithThePanelsMessage() throws Exception {
        panel(PanelStub.Options.DEFAULT);
        KordonCore core = connected();
        TestSender console = TestSender.ofConsole();
        core.commands().execute(console, new String[] {"blacklist", "add", "Griefer"});
        host.await("the blacklist answer", () -> console.received().stream().anyMatch(l -> l.contains("Added Griefer")));

        Held steve = hold(core, "Steve");
        assertNull(steve.denied, "a clean login is let in");
        assertNotNull(core.loginGate().takeLoginId(steve.attempt().connectionKey()), "its login id is kept for the join");

        Held griefer = hold(core, "Griefer");
        assertEquals(BLACKLISTED, griefer.denied);
    }

    @ParameterizedTest(name = "failOpen={0}")
    @ValueSource(booleans = {true, false})
    void panelDownFollowsTheFailModeThePanelSent(boolean failOpen) throws Exception {
        PanelStub panel = panel(new PanelStub.Options("protect", failOpen, null));
        KordonCore core = connected();
        panel.close();

        Held steve = hold(core, "Steve");
        if (failOpen) {
            assertNull(steve.denied, "fail-open lets the login in");
        } else {
            assertEquals("§cYour connection could not be checked, Steve. Try again in a minute.", steve.denied,
                    "fail-closed refuses with the panel's check-failed text, filled in");
        }
    }

    @Test
    void kickInASyncAnswerDisconnectsAndTheQuitGoesBackAsKicked() throws Exception {
        PanelStub panel = panel(PanelStub.Options.DEFAULT);
        KordonCore core = connected();
        // The host's quit event, as the listeners pass it on.
        host.onQuit(p -> core.sessions().onQuit(p.connectionKey()));
        TestPlatform.Player steve = host.connect("Steve", "203.0.113.7");
        core.sessions().onJoin(steve, core.loginGate().takeLoginId(steve.connectionKey()));
        host.await("the join to reach the panel", () -> panel.lines().stream().anyMatch(l -> l.contains("join Steve")));

        // Blacklisted from another proxy: the panel owes this one the kick, on its next sync answer.
        String body = Json.toJson(new ListsRequest(ListsRequest.ADD, ListsRequest.BLACKLIST, "Steve", "name",
                null, null, Actor.console(), "another-proxy"));
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + panel.port() + "/api/v1/mc/lists"))
                .header("Authorization", "Bearer " + KEY)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(answer.body().contains("another proxy"), answer.body());

        host.await("the kick", () -> steve.disconnectedWith() != null);
        assertEquals(BLACKLISTED, steve.disconnectedWith());
        assertEquals("BLACKLIST " + BLACKLISTED, host.remoteKicks().get(0));
        host.await("the quit to reach the panel", () -> panel.lines().stream().anyMatch(l -> l.contains("quit Steve (kicked)")));
    }

    @Test
    void linkChecksTheKeyWithThePanelAndOnlyAnAcceptedOneIsSavedAndRun() throws Exception {
        PanelStub panel = panel(PanelStub.Options.DEFAULT);
        KordonCore core = host.startCore();
        assertEquals(ConnectionState.NOT_CONFIGURED, core.connectionState());
        Messages texts = core.messages();
        Path keyFile = host.dataFolder().resolve(KeyFile.NAME);

        TestSender refused = TestSender.ofConsole();
        core.commands().execute(refused, new String[] {"link", OTHER_KEY});
        String no = Legacy.translate(texts.get(MessageKey.CMD_PREFIX)
                + texts.get(MessageKey.CMD_LINK_KEY_REFUSED, "tokenPrefix", "kdn_fedc"));
        host.await("the refusal", () -> refused.received().contains(no));
        assertFalse(Files.exists(keyFile), "a refused key is not saved");
        assertEquals(ConnectionState.NOT_CONFIGURED, core.connectionState());
        assertNull(core.credentials().token());
        // The refusal reaches the sender a moment before the link slot is freed.
        Thread.sleep(100);

        TestSender linker = TestSender.ofConsole();
        core.commands().execute(linker, new String[] {"link", KEY});
        host.await("the link answer", () -> linker.received().size() >= 2);
        assertEquals(KEY, Files.readString(keyFile).strip());
        assertEquals(KeySource.LINK, core.credentials().source());
        assertEquals(ConnectionState.OK, core.connectionState(), "the validating answer connects");
        // The loops run under the new key: a sync reaches the panel without any player.
        host.await("a sync after the link", () -> panel.lines().stream().anyMatch(l -> l.startsWith("[panel] sync")));
    }

    // ── A login held as the proxies hold it ─────────────────────────────────

    private static LoginAttempt attempt(String name) {
        return new LoginAttempt(new Object(), name, UUID.nameUUIDFromBytes(name.getBytes()), "203.0.113.7", 767, null, false);
    }

    /** Holds a login through the core's gate as the login listeners do, and waits for its release. */
    private Held hold(KordonCore core, String name) throws InterruptedException {
        HeldLogin.Core held = HeldLogin.coreOf(core, (key, verdict, deadline) -> host.fireLoginChecked(key, verdict));
        HeldLogin.Gate gate = held.gate();
        assertNotNull(gate, "a running core with a key gates logins");
        LoginAttempt attempt = attempt(name);
        Held target = new Held(attempt, gate, held, core.log());
        gate.hold(attempt, target);
        assertTrue(target.released.await(5, TimeUnit.SECONDS), "the held login is released");
        return target;
    }

    /** The platform side of one held login: what it was refused with, and its release. */
    private static final class Held extends HeldLogin {
        final CountDownLatch released = new CountDownLatch(1);
        volatile String denied;

        Held(LoginAttempt attempt, Gate gate, Core core, ThrottledLog log) {
            super(attempt, gate, core, log);
        }

        @Override protected void deny(String message) { denied = message; }

        @Override protected void resume() { released.countDown(); }
    }
}
