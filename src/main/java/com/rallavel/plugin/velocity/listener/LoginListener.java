/*
 * Holds each Velocity login that other plugins allowed until the shared HeldLogin gate decides it,
 * pausing the event with a continuation-based EventTask. check lets through refused logins, logins
 * with no gate yet, fake channels and players without an internet address. Any other login becomes
 * a LoginAttempt that is handed to the gate together with a VelocityHeldLogin. That inner class
 * turns a deny into a denied result on the same event and resumes the continuation. An error
 * before the hold lets the login through with a warning; an error while holding goes to the held
 * login's fail.
 */
package com.rallavel.plugin.velocity.listener;

import com.rallavel.plugin.common.compat.FloodgateHook;
import com.rallavel.plugin.common.login.HeldLogin;
import com.rallavel.plugin.common.login.LoginAttempt;
import com.rallavel.plugin.common.login.Skin;
import com.rallavel.plugin.common.platform.PlayerFacts;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.util.ThrottledLog;
import com.rallavel.plugin.velocity.VelocitySkins;
import com.rallavel.plugin.velocity.compat.VelocityChannels;
import com.rallavel.plugin.velocity.text.VelocityText;
import com.velocitypowered.api.event.Continuation;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.kyori.adventure.text.Component;

public final class LoginListener {

    private final HeldLogin.Core core;
    private final FloodgateHook floodgate;
    private final ThrottledLog log;
    private final Messages messages;
    /**
     * Turns a kick message into a component; the public constructor uses VelocityText::of, and the
     * package-private one accepts any function.
     */
    private final Function<String, Component> text;
    private final VelocitySkins skins;
    // Set first on a deny, so the login stays refused if building the real kick text throws.
    private final ResultedEvent.ComponentResult fallbackDenial;

    /**
     * Limits the missing-address warning to a single line for the listener's lifetime.
     */
    private final AtomicBoolean notInetLogged = new AtomicBoolean();

    public LoginListener(
            HeldLogin.Core core, FloodgateHook floodgate, ThrottledLog log, Messages messages) {
        this(core, floodgate, log, messages, VelocityText::of);
    }

    LoginListener(
            HeldLogin.Core core,
            FloodgateHook floodgate,
            ThrottledLog log,
            Messages messages,
            Function<String, Component> text) {
        this.core = core;
        this.floodgate = floodgate;
        this.log = log;
        this.messages = messages;
        this.text = text;
        this.skins = new VelocitySkins(log);
        // Built once and shared by every denial, since it carries only empty text.
        this.fallbackDenial = ResultedEvent.ComponentResult.denied(Component.text(""));
    }

    @Subscribe(order = PostOrder.LATE)
    public EventTask onLogin(LoginEvent event) {
        try {
            return check(event);
        } catch (Throwable t) {
            log.warn("listener.login", "Kordon: login check skipped after an error: " + t);
            // Returning null means no EventTask is attached, so the login continues with whatever
            // result the event already has.
            return null;
        }
    }

    private EventTask check(LoginEvent event) {
        if (!event.getResult().isAllowed()) {
            return null; // another plugin already refused it, there is nothing to hold on
        }
        HeldLogin.Gate gate = core.gate();
        if (gate == null) {
            return null; // no gate yet, the login goes through
        }
        Player player = event.getPlayer();
        if (VelocityChannels.isFake(player)) {
            return null; // a fake channel, not checked
        }
        String ip = PlayerFacts.ipOf(player.getRemoteAddress());
        if (ip == null) {
            if (notInetLogged.compareAndSet(false, true)) { // one line, then silence, not one per join
                log.warn(messages.console(MessageKey.LOG_NOT_INET, "name", Messages.literal(player.getUsername())));
            }
            return null; // no address means nothing to query, the join goes through
        }
        UUID uuid = player.getUniqueId();
        boolean bedrock = floodgate.isBedrock(uuid);
        Skin skin = bedrock ? null : skins.read(player); // no skin is read for a Bedrock player
        LoginAttempt attempt = new LoginAttempt(
                player,
                player.getUsername(),
                uuid,
                ip,
                player.getProtocolVersion().getProtocol(),
                skin,
                bedrock,
                PlayerFacts.joinHost(player.getVirtualHost().orElse(null)));

        // One held login per event; it keeps the event so a deny can set that event's result
        // directly.
        VelocityHeldLogin held = new VelocityHeldLogin(event, attempt, gate);
        // The login is paused until the held login resumes the continuation.
        return EventTask.withContinuation(continuation -> {
            try {
                held.attach(continuation); // before hold, so a deny that wins the race still resumes
                gate.hold(attempt, held);
            } catch (Throwable t) {
                // If attaching or holding throws, the error is handed to the held login's fail.
                held.fail(t);
            }
        });
    }

    // Denies through the event already in flight rather than kicking the player.
    final class VelocityHeldLogin extends HeldLogin {
        private final LoginEvent event;
        /**
         * Volatile so the value written by attach is seen by resume on whichever thread calls it.
         */
        private volatile Continuation continuation;

        VelocityHeldLogin(LoginEvent event, LoginAttempt attempt, HeldLogin.Gate gate) {
            super(attempt, gate, LoginListener.this.core, LoginListener.this.log);
            this.event = event;
        }

        void attach(Continuation continuation) {
            this.continuation = continuation;
        }

        @Override
        protected void deny(String kickMessage) {
            event.setResult(fallbackDenial); // the login is refused whatever else throws below
            try {
                // Replaces the fallback only if text.apply and denied both succeed.
                event.setResult(ResultedEvent.ComponentResult.denied(text.apply(kickMessage)));
            } catch (Throwable t) {
                // The fallback denial without text stays in place.
                log.warn("listener.login.text", "Kordon: kick text not built, the login is still refused: " + t);
            }
        }

        @Override
        protected void resume() {
            // Read once into a local so the null check and the call use the same value. Before
            // attach it is null, and resume then does nothing.
            Continuation c = continuation;
            if (c != null) {
                c.resume();
            }
        }
    }
}
