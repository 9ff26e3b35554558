/*
 * Feeds Velocity player events into the shared SessionTracker and LoginGate. Post-login passes the
 * gate's login id and a wrapped player to the tracker. Backend connects, settings changes and
 * client brands update the tracked session. A disconnect first tells the gate the login ended,
 * then removes the session. Every handler is synchronous, runs LAST, does nothing once the core is
 * stopped, and logs an error instead of throwing it.
 */
package com.rallavel.plugin.velocity.listener;

import com.rallavel.plugin.common.KordonCore;
import com.rallavel.plugin.common.login.LoginGate;
import com.rallavel.plugin.common.session.SessionTracker;
import com.rallavel.plugin.common.util.ThrottledLog;
import com.rallavel.plugin.velocity.VelocityOnlinePlayer;
import com.rallavel.plugin.velocity.VelocityPlatform;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerClientBrandEvent;
import com.velocitypowered.api.event.player.PlayerSettingsChangedEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.proxy.Player;

/**
 * Maintains the player set: records who joins and where, and lets go again when the connection ends.
 * A player who is no longer active by PostLoginEvent is removed again right away.
 * ServerConnectedEvent records the backend the player landed on.
 */
public final class PlayerListener {

    private final KordonCore core;
    private final VelocityPlatform platform;
    private final ThrottledLog log;

    public PlayerListener(KordonCore core, VelocityPlatform platform, ThrottledLog log) {
        this.core = core;
        this.platform = platform;
        this.log = log;
    }

    @Subscribe(order = PostOrder.LAST, async = false)
    public void onPostLogin(PostLoginEvent event) {
        try {
            // Unlike the other handlers this also requires core.active(), so no session is opened
            // while the core is inactive, even though quit and backend updates still run then.
            if (core.stopped() || !core.active()) {
                return;
            }
            SessionTracker sessions = core.sessions();
            LoginGate gate = core.loginGate();
            if (sessions == null || gate == null) {
                return;
            }
            Player player = event.getPlayer();
            // Read before wrapping; a null id is passed to onJoin unchanged.
            Long loginId = gate.takeLoginId(player);
            VelocityOnlinePlayer online = platform.wrap(player);
            // wrap may return null, in which case no join is recorded but the quit check below
            // still runs.
            if (online != null) {
                sessions.onJoin(online, loginId);
            }
            // A player who left during the login must not stay in the set.
            if (!player.isActive()) {
                sessions.onQuit(player);
            }
        } catch (Throwable t) {
            failed("PostLoginEvent", t);
        }
    }

    @Subscribe(order = PostOrder.LAST, async = false)
    public void onServerConnected(ServerConnectedEvent event) {
        try {
            SessionTracker sessions = sessions();
            if (sessions == null) {
                return;
            }
            Player player = event.getPlayer();
            // Records the name of the backend the player connected to against that player's
            // session.
            sessions.onBackend(player, event.getServer().getServerInfo().getName());
            sessions.onClientInfoChanged(player); // refreshes the client info once on a backend
        } catch (Throwable t) {
            failed("ServerConnectedEvent", t);
        }
    }

    @Subscribe(order = PostOrder.LAST, async = false)
    public void onSettingsChanged(PlayerSettingsChangedEvent event) {
        try {
            SessionTracker sessions = sessions();
            if (sessions != null) {
                sessions.onClientInfoChanged(event.getPlayer());
            }
        } catch (Throwable t) {
            failed("PlayerSettingsChangedEvent", t);
        }
    }

    @Subscribe(order = PostOrder.LAST, async = false)
    public void onClientBrand(PlayerClientBrandEvent event) {
        try {
            SessionTracker sessions = sessions();
            if (sessions != null) {
                sessions.onBrand(event.getPlayer(), event.getBrand());
            }
        } catch (Throwable t) {
            failed("PlayerClientBrandEvent", t);
        }
    }

    @Subscribe(order = PostOrder.LAST, async = false)
    public void onDisconnect(DisconnectEvent event) {
        try {
            Player player = event.getPlayer();
            // Called on every disconnect, whether or not the login had already completed, and
            // before the session is dropped; once the core is stopped the gate is left alone too.
            LoginGate gate = core.stopped() ? null : core.loginGate();
            if (gate != null) {
                // Tells the gate the login of this player has ended.
                gate.onLoginAborted(player);
            }
            SessionTracker sessions = sessions();
            if (sessions != null) {
                sessions.onQuit(player);
            }
        } catch (Throwable t) {
            failed("DisconnectEvent", t);
        }
    }

    private SessionTracker sessions() {
        // Once the core is stopped, every handler using this helper skips its work; onPostLogin
        // checks stopped itself, together with active.
        return core.stopped() ? null : core.sessions();
    }

    private void failed(String eventName, Throwable t) {
        // The event name also forms the log key, so each event type is logged under its own key,
        // for example listener.DisconnectEvent.
        log.warn("listener." + eventName, "Kordon: " + eventName + " not tracked after an error: " + t);
    }
}
