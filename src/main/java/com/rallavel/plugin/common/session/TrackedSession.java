/*
 * A mutable record of one tracked connection that SessionTracker reads and writes under its lock.
 * It holds the identity fields fixed at join, the current client info, and the baselines last
 * sent, which info dedup compares against. It also keeps the pending timer handles so the whole
 * session can be torn down with one call.
 */
package com.rallavel.plugin.common.session;

import com.rallavel.plugin.common.api.dto.ClientSettings;
import com.rallavel.plugin.common.platform.OnlinePlayer;
import com.rallavel.plugin.common.util.Scheduler;

import java.util.UUID;

/**
 * The reporter's view of one connection. It keeps the platform handle so client info can be re
 * read on demand and the baselines already sent, which is what makes dedup possible.
 */
public final class TrackedSession {
    /**
     * The opaque connection handle of this session, unique per live connection.
     */
    final Object key;

    /**
     * Kept so a later re-read can query the same connection without going back through the
     * platform listing.
     */
    final OnlinePlayer player;
    final UUID uuid;
    final String name;
    final String ip;
    final int protocol;
    final boolean bedrock;

    /**
     * Mutable because resync replaces it with a fresh UUID string when the receiver reports the
     * sid closed.
     */
    String sid;
    /**
     * Reset together with sid by resync; sweepGhosts measures a session's age from it.
     */
    long joinNanos;
    /**
     * Null until known; onJoin fills it in on a later join for the same handle but never replaces
     * a non-null id.
     */
    Long loginId;
    /**
     * backend: the backend name the proxy reports.
     * brand / locale: the reported client info, settings the client's settings report, null while
     * never heard.
     * brandHint: a brand heard outside the metadata read (a side channel or the Geyser guess);
     * used whenever that read comes back without a brand.
     */
    String backend;

    String brand;
    String locale;
    ClientSettings settings;
    String brandHint;
    /** The baselines that were actually sent, dedup compares against exactly these. */
    String sentBackend;

    String sentBrand;
    String sentLocale;
    ClientSettings sentSettings;

    /**
     * The latency samples taken for this session.
     */
    final PingSamples ping = new PingSamples();

    /**
     * When the session was last marked kicked, 0 if never. A quit within the kick window after it
     * is reported as kicked.
     */
    long kickedAtNanos;

    /**
     * Whether the session is absent from the player listing, and since when; cleared the moment
     * it is seen again.
     */
    boolean missing;

    /**
     * Valid only while missing is true; sweepGhosts sets it on the first missed listing and
     * compares the grace against it.
     */
    long missingSinceNanos;

    /**
     * Non-null while a debounced metadata flush is pending; debounce and onQuit test exactly this.
     */
    Scheduler.Cancellable infoFlush;
    Scheduler.Cancellable geyserCheck;
    /** The pending latency sampling round. */
    Scheduler.Cancellable pingSample;

    TrackedSession(
            Object key,
            OnlinePlayer player,
            UUID uuid,
            String name,
            String ip,
            int protocol,
            boolean bedrock,
            String sid,
            long joinNanos,
            Long loginId) {
        this.key = key;
        this.player = player;
        this.uuid = uuid;
        this.name = name;
        this.ip = ip;
        this.protocol = protocol;
        this.bedrock = bedrock;
        this.sid = sid;
        this.joinNanos = joinNanos;
        this.loginId = loginId;
    }

    public String sid() {
        return sid;
    }

    public OnlinePlayer player() {
        return player;
    }

    /**
     * Builds the join event over this session's current fields and records them as the sent
     * baselines, so no info event repeats what the join already carries.
     */
    SessionEvent.Join joinEvent(long atNanos) {
        sentBackend = backend;
        sentBrand = brand;
        sentLocale = locale;
        sentSettings = settings;
        return new SessionEvent.Join(
                sid, atNanos, uuid, name, ip, loginId, protocol, backend, bedrock, brand, locale, settings);
    }

    /**
     * Each handle is nulled after cancelling, so a later schedule starts fresh and a repeated call
     * does nothing.
     */
    void cancelTimers() {
        if (infoFlush != null) {
            infoFlush.cancel();
        }
        if (geyserCheck != null) {
            geyserCheck.cancel();
        }
        if (pingSample != null) {
            pingSample.cancel();
        }
        infoFlush = null;
        geyserCheck = null;
        pingSample = null;
    }
}
