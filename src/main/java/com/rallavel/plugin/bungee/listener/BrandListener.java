/*
 * Takes the client brand from player plugin messages on a brand channel and decodes the payload to
 * a string. It stores the brand in the brand cache, keyed by the player's pending connection, and
 * passes it to the session tracker while the core is running. Any throwable is caught and logged,
 * so the event itself is never disturbed or cancelled.
 */
package com.rallavel.plugin.bungee.listener;

import com.rallavel.plugin.bungee.compat.BrandCache;
import com.rallavel.plugin.bungee.compat.BrandDecoder;
import com.rallavel.plugin.common.KordonCore;
import com.rallavel.plugin.common.session.SessionTracker;
import com.rallavel.plugin.common.util.ThrottledLog;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/**
 * Captures the client brand from the brand plugin messages a player sends, caches it and
 * hands it to the session tracker.
 */
public final class BrandListener implements Listener {

    private final KordonCore core;
    private final BrandCache brands;
    private final ThrottledLog log;

    public BrandListener(KordonCore core, BrandCache brands, ThrottledLog log) {
        this.core = core;
        this.brands = brands;
        this.log = log;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPluginMessage(PluginMessageEvent event) {
        try {
            // Messages from non-player senders, such as backends, and messages on other channels
            // are ignored and pass through untouched.
            if (!(event.getSender() instanceof ProxiedPlayer player)
                    || !BrandDecoder.isBrandChannel(event.getTag())) {
                return;
            }
            String brand = BrandDecoder.decode(event.getData());
            // A null decode means the payload gave no brand, so nothing is cached or reported.
            if (brand == null) {
                return;
            }
            // The pending connection is the key, the same object PlayerListener passes to
            // brands.forget on disconnect.
            PendingConnection key = player.getPendingConnection();
            brands.put(key, brand);

            // The cache write above happens even when the core is stopped; only the hand-off to
            // the tracker depends on the core.
            SessionTracker sessions = core.stopped() ? null : core.sessions();
            if (sessions != null) sessions.onBrand(key, brand);
        } catch (Throwable t) {
            log.warn("listener.PluginMessageEvent",
                    "Kordon: client brand not read after an error: " + t);
        }
    }
}
