/*
 * Gates each login that is still uncancelled. It builds a LoginAttempt from the connection (name,
 * UUID, IP, protocol version, skin, Bedrock flag, join host) and passes it, with a per-login
 * Target, to the shared gate. A registered intent holds the event open. The Target later either
 * cancels it with a reason or completes the intent. A resume on another thread first waits, for at
 * most one second, for the event's post call. Every failure is logged rather than thrown out of
 * the handler.
 */
package com.rallavel.plugin.bungee.listener;

import com.rallavel.plugin.bungee.compat.AsyncEvents;
import com.rallavel.plugin.bungee.compat.BungeeChannels;
import com.rallavel.plugin.bungee.compat.SkinReader;
import com.rallavel.plugin.bungee.text.BungeeText;
import com.rallavel.plugin.common.KordonCore;
import com.rallavel.plugin.common.compat.FloodgateHook;
import com.rallavel.plugin.common.login.HeldLogin;
import com.rallavel.plugin.common.login.LoginAttempt;
import com.rallavel.plugin.common.login.Skin;
import com.rallavel.plugin.common.platform.Platform;
import com.rallavel.plugin.common.platform.PlayerFacts;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.util.ThrottledLog;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/**
 * Gates connections at login.
 *
 * All shared flow lives in {@link HeldLogin}; this class owns only the Bungee specifics: the
 * event API, the deny reason, the cross-thread wait, Floodgate detection, and registering the
 * work as a login intent with the proxy. The skin is read here in the event thread.
 */
public final class LoginListener implements Listener {

    /**
     * Upper bound for {@link AsyncEvents#awaitPostCall} when a login resumes off the thread
     * that fired the event.
     */
    static final long POST_CALL_WAIT_NANOS = TimeUnit.SECONDS.toNanos(1);

    private final Plugin plugin;
    private final HeldLogin.Core core;
    private final SkinReader skins;
    private final FloodgateHook floodgate;
    private final ThrottledLog log;
    private final Messages messages;
    /**
     * Flips to true at most once, so the non-inet warning appears once per listener instance
     * however many such logins arrive.
     */
    private final AtomicBoolean notInetLogged = new AtomicBoolean();

    public LoginListener(Plugin plugin, KordonCore core, Platform platform,
                         SkinReader skins, FloodgateHook floodgate) {
        // Adapts KordonCore into HeldLogin.Core; each verdict is reported through
        // platform.fireLoginChecked, and the deadline argument is ignored.
        this(plugin, HeldLogin.coreOf(core, (key, verdict, deadline) -> platform.fireLoginChecked(key, verdict)),
                skins, floodgate, core.log(), core.messages());
    }

    /**
     * Takes a ready-made HeldLogin.Core, log and messages directly, so no KordonCore is needed.
     */
    LoginListener(Plugin plugin, HeldLogin.Core core, SkinReader skins,
                  FloodgateHook floodgate, ThrottledLog log, Messages messages) {
        this.plugin = plugin;
        this.core = core;
        this.skins = skins;
        this.floodgate = floodgate;
        this.log = log;
        this.messages = messages;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onLogin(LoginEvent event) {
        try {
            check(event);
        } catch (Throwable t) {
            log.warn("listener.login", "Kordon: login check skipped after an error: " + t);
        }
    }

    private void check(LoginEvent event) {
        // An already cancelled login is left alone and never gets an intent.
        if (event.isCancelled()) {
            return;
        }
        HeldLogin.Gate gate = core.gate();
        // With no gate, the login proceeds unchecked and no intent is registered.
        if (gate == null) {
            return;
        }
        PendingConnection connection = event.getConnection();
        // Connections that BungeeChannels reports as fake pass through without a check.
        if (BungeeChannels.isFake(connection)) {
            return;
        }
        String name = connection.getName();
        String ip = PlayerFacts.ipOf(connection.getSocketAddress());
        if (ip == null) {
            if (notInetLogged.compareAndSet(false, true)) {
                // Logged once; such logins go on unchecked.
                log.warn(messages.console(MessageKey.LOG_NOT_INET, "name", Messages.literal(name)));
            }
            return;
        }
        UUID uuid = connection.getUniqueId();
        boolean bedrock = floodgate.isBedrock(uuid);
        // Skins are not read for Bedrock players.
        Skin skin = bedrock ? null : skins.read(connection);
        LoginAttempt attempt = new LoginAttempt(connection, name, uuid, ip,
                connection.getVersion(), skin, bedrock, PlayerFacts.joinHost(connection.getVirtualHost()));
        // The Target is built here, on the event thread, so its dispatcher field records the
        // thread that fired the event.
        Target target = new Target(event, attempt, gate);

        // Register an intent so the proxy holds the login open until the held login completes it.
        event.registerIntent(plugin);
        // Once the intent is registered, a throwable from hold goes to the Target's fail path
        // instead of the outer catch, which would only log it.
        try {
            gate.hold(attempt, target);
        } catch (Throwable t) {
            target.fail(t);
        }
    }

    /**
     * Per-login bridge between HeldLogin and one LoginEvent. deny cancels that event, and resume
     * completes the intent registered for it.
     */
    private final class Target extends HeldLogin {

        private final LoginEvent event;
        /**
         * The thread that fired this login event, captured at construction. A resume from any
         * other thread first waits for the event's post call ({@link #resume}).
         */
        private final Thread dispatcher = Thread.currentThread();

        Target(LoginEvent event, LoginAttempt attempt, HeldLogin.Gate gate) {
            super(attempt, gate, LoginListener.this.core, LoginListener.this.log);
            this.event = event;
        }

        @Override
        protected void deny(String kickMessage) {
            // denyLogin always cancels and sets the reason only on a best-effort basis; completing
            // the intent is left to resume.
            BungeeText.denyLogin(event, kickMessage);
        }

        @Override
        protected void resume() {
            // On the dispatcher thread, completeIntent runs directly. From any other thread it
            // waits up to POST_CALL_WAIT_NANOS for the post call before completing.
            if (Thread.currentThread() != dispatcher) {
                AsyncEvents.awaitPostCall(event, POST_CALL_WAIT_NANOS);
            }
            event.completeIntent(plugin);
        }
    }
}
