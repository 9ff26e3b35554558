/*
 * Routes proxy lifecycle events to the session tracker, always keyed by the player's pending
 * connection. A join carries the login id recorded by the gate, a backend connect reports the
 * server name and a client-info refresh, a settings change reports a refresh, and a disconnect
 * reports a quit. A disconnect also drops the cached brand. Each handler fetches the tracker fresh
 * and skips tracking when the core is stopped or has no tracker.
 */
package com.rallavel.plugin.bungee.listener;

import com.rallavel.plugin.bungee.BungeeOnlinePlayer;
import com.rallavel.plugin.bungee.BungeePlatform;
import com.rallavel.plugin.bungee.compat.BrandCache;
import com.rallavel.plugin.common.KordonCore;
import com.rallavel.plugin.common.login.LoginGate;
import com.rallavel.plugin.common.session.SessionTracker;
import com.rallavel.plugin.common.util.ThrottledLog;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.SettingsChangedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/**
 * Reports the rest of the lifecycle: sessions, backend changes, client-info snapshots and
 * disconnects. Login gating is {@link LoginListener}'s job; brand capture is
 * {@link BrandListener}'s.
 *
 * Every handler is guarded: a tracking failure is logged, never thrown.
 */
public final class PlayerListener implements Listener {

    private final KordonCore core;
    private final BungeePlatform platform;
    private final BrandCache brands;
    private final ThrottledLog log;

    public PlayerListener(KordonCore core, BungeePlatform platform,
                          BrandCache brands, ThrottledLog log) {
        this.core = core;
        this.platform = platform;
        this.brands = brands;
        this.log = log;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPostLogin(PostLoginEvent event) {
        try {
            // Only the join handler also requires core.active(); the others check stopped alone.
            if (core.stopped() || !core.active()) {
                return;
            }
            SessionTracker sessions = core.sessions();
            LoginGate gate = core.loginGate();
            if (sessions == null || gate == null) {
                return;
            }
            ProxiedPlayer player = event.getPlayer();
            // null when the gate recorded no login id for this connection.
            Long loginId = gate.takeLoginId(player.getPendingConnection());
            BungeeOnlinePlayer online = platform.wrap(player);
            // If wrap returns null, no join is recorded, yet later events for this connection
            // still reach the tracker.
            if (online != null) {
                sessions.onJoin(online, loginId);
            }
        } catch (Throwable t) {
            failed("PostLoginEvent", t);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerConnected(ServerConnectedEvent event) {
        try {
            SessionTracker sessions = sessions();
            if (sessions == null) {
                return;
            }
            Object key = event.getPlayer().getPendingConnection();
            Server server = event.getServer();
            // A missing server or ServerInfo skips only the backend report; the client-info
            // refresh below still runs.
            ServerInfo info = server == null ? null : server.getInfo();
            if (info != null) {
                sessions.onBackend(key, info.getName());
            }
            // Client info is re-read after every backend connection.
            sessions.onClientInfoChanged(key);
        } catch (Throwable t) {
            failed("ServerConnectedEvent", t);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSettingsChanged(SettingsChangedEvent event) {
        try {
            SessionTracker sessions = sessions();
            if (sessions == null) {
                return;
            }
            sessions.onClientInfoChanged(event.getPlayer().getPendingConnection());
        } catch (Throwable t) {
            failed("SettingsChangedEvent", t);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDisconnect(PlayerDisconnectEvent event) {
        try {
            Object key = event.getPlayer().getPendingConnection();
            // The brand is forgotten before the tracker check, so the cache entry is dropped even
            // when the core is stopped.
            brands.forget(key);
            SessionTracker sessions = sessions();
            if (sessions != null) {
                sessions.onQuit(key);
            }
        } catch (Throwable t) {
            failed("PlayerDisconnectEvent", t);
        }
    }

    private SessionTracker sessions() {
        // Returns null when stopped, otherwise whatever core.sessions() gives, which callers still
        // null-check.
        return core.stopped() ? null : core.sessions();
    }

    private void failed(String eventName, Throwable t) {
        // For example, failed("ServerConnectedEvent", t) warns under
        // "listener.ServerConnectedEvent" with "Kordon: ServerConnectedEvent not tracked after an
        // error: " followed by t.
        log.warn("listener." + eventName, "Kordon: " + eventName + " not tracked after an error: " + t);
    }
}
