/*
 * Converts connection callbacks into an ordered stream of session events and keeps the live
 * sessions indexed by connection handle, sid and player uuid. Joins, client-info changes, kicks
 * and quits update a TrackedSession and offer events to the shared EventQueue. Delayed work
 * (metadata debounce, the Bedrock brand re-read, latency sampling, the ghost recheck) runs on
 * worker timers. Each of these timer callbacks re-checks under the lock that its session is still
 * indexed. Platform reads happen outside the lock, so every handler takes the lock, reads, then
 * re-takes it and checks identity before queuing. The caller drains events through takeBatch and
 * then commits or releases them.
 */
package com.rallavel.plugin.common.session;

import com.rallavel.plugin.common.api.dto.ClientSettings;
import com.rallavel.plugin.common.platform.OnlinePlayer;
import com.rallavel.plugin.common.platform.Platform;
import com.rallavel.plugin.common.util.Clock;
import com.rallavel.plugin.common.util.Scheduler;
import com.rallavel.plugin.common.util.ThrottledLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Turns join/quit callbacks into session events. It mints the sids, debounces client-info
 * changes, guesses a brand for Bedrock sessions that report none, gives a grace period to
 * sessions that went missing from the player listing, and buffers it all into an
 * {@link EventQueue}.
 *
 * <p>It only sees OnlinePlayer handles, never a concrete server.
 *
 * <p>One monitor (the queue's) serializes everything. It owns no threads: callbacks arrive on the
 * server event threads, the timers fire on the worker scheduler, and batches are taken by the
 * caller's thread.
 */
public final class SessionTracker {

    /** Coalescing window for client-info changes before one metadata event goes out. */
    static final Duration INFO_DEBOUNCE = Duration.ofSeconds(2);

    /** Delay before re-reading the client info of a Bedrock join that has no brand yet. */
    static final Duration GEYSER_DELAY = Duration.ofMillis(1500);

    /** The brand hint assumed for a Bedrock session that still reports no brand. */
    static final String GEYSER_BRAND = "Geyser";

    /**
     * A tracked session must have been present this long before a listing that omits it
     * counts as a missing sighting.
     */
    static final Duration GHOST_MIN_AGE = Duration.ofSeconds(10);

    /**
     * How long a session can be missing from the listing before the sweeper treats it as gone.
     */
    static final Duration GHOST_GRACE = Duration.ofSeconds(10);

    /**
     * How soon after a kick a close is read as a kick rather than an ordinary quit.
     */
    static final Duration KICKED_WINDOW = Duration.ofSeconds(10);

    /**
     * Length caps in chars, applied through truncate; MAX_LOCALE instead rejects longer values
     * outright in cleanLocale.
     */
    static final int MAX_BRAND = 64;
    static final int MAX_BACKEND = 64;
    static final int MAX_LOCALE = 16;

    private final Platform platform;
    private final EventQueue queue;
    /**
     * The queue's own monitor, so the tracker's maps and the queue change together under one lock
     * and a batch never sees half an update.
     */
    private final Object lock;
    private final Clock clock;
    private final Scheduler worker;
    private final ThrottledLog log;
    /**
     * Always invoked after the lock is released, once per handler call that queued something; a
     * null consumer becomes a no-op.
     */
    private final Consumer<SessionEvent.Kind> onEnqueue;
    /**
     * Volatile because it is set from one thread and read in onJoin on the server event threads;
     * sessions already registered are not armed retroactively.
     */
    private volatile boolean pingSampling;

    /**
     * Identity map: connection handles are matched by reference, so two handles that happen to be
     * equal stay separate sessions.
     */
    private final Map<Object, TrackedSession> byKey = new IdentityHashMap<>();
    /**
     * Re-keyed by resync when a closed sid is replaced; must always hold the same sessions as
     * byKey.
     */
    private final Map<String, TrackedSession> bySid = new HashMap<>();
    /**
     * One uuid can own several live connections; an emptied set is removed, so presence here means
     * at least one tracked key.
     */
    private final Map<UUID, Set<Object>> byUuid = new HashMap<>();
    /**
     * At most one pending recheck; null while none is armed, which is what sweepGhosts tests
     * before scheduling another.
     */
    private Scheduler.Cancellable ghostRecheck;

    /** Rough envelope cost reserved out of each flush, so the plan stays a safe overestimate. */
    static final int ENVELOPE_BYTES = 256;

    public SessionTracker(
            Platform platform,
            EventQueue queue,
            Clock clock,
            Scheduler worker,
            ThrottledLog log,
            Consumer<SessionEvent.Kind> onEnqueue) {
        this.platform = Objects.requireNonNull(platform, "platform");
        this.queue = Objects.requireNonNull(queue, "queue");
        this.lock = queue.lock();
        this.clock = Objects.requireNonNull(clock, "clock");
        this.worker = Objects.requireNonNull(worker, "worker");
        this.log = Objects.requireNonNull(log, "log");
        this.onEnqueue = onEnqueue != null ? onEnqueue : kind -> {};
    }

    /**
     * Registers a new connection under a fresh sid and queues its join. A connection already
     * tracked is not joined again; only a missing loginId is filled in, never erased.
     */
    public void onJoin(OnlinePlayer p, Long loginId) {
        if (p == null) {
            return;
        }
        Object key = p.connectionKey();
        UUID uuid = p.uuid();
        String ip = p.ip();
        if (key == null || uuid == null || ip == null) {
            return; // nothing to key on
        }
        // Everything, including the platform reads below, is prepared before taking the lock so no
        // platform call runs under it; on a duplicate join this object and its freshly minted sid
        // are simply discarded.
        TrackedSession s = new TrackedSession(key, p, uuid, p.name(), ip, p.protocol(),
                p.bedrock(), UUID.randomUUID().toString(), clock.nanos(), loginId);
        s.backend = cleanBackend(p.backend());
        s.brand = cleanBrand(p.clientBrand());
        s.locale = cleanLocale(p.locale());
        s.settings = readSettings(p);
        synchronized (lock) {
            TrackedSession tracked = byKey.get(key);
            if (tracked != null) {
                if (tracked.loginId == null) {
                    tracked.loginId = loginId; // fill a gap, never erase a real id
                }
                return;
            }
            index(s);
            // joinEvent also records the sent baselines, so an info flush right after the join
            // queues nothing unless a value really changed.
            queue.offer(s.joinEvent(s.joinNanos));
            // A Bedrock join that arrived without a brand gets one delayed re-read; geyserCheck
            // may then supply the GEYSER_BRAND hint.
            if (s.bedrock && s.brand == null) {
                s.geyserCheck = worker.schedule(
                        () -> geyserCheck(s), GEYSER_DELAY.toMillis(), TimeUnit.MILLISECONDS);
            }
            if (pingSampling && !s.bedrock) {
                schedulePing(s, PingSamples.FIRST_SAMPLE);
            }
        }
        // Not reached for a duplicate join, because that path returns inside the synchronized
        // block without queuing anything.
        onEnqueue.accept(SessionEvent.Kind.JOIN);
    }

    /** Arms latency sampling for sessions registered after this call. */
    public void startPingSampling() {
        this.pingSampling = true;
    }

    /** The player moved to another backend. The client info is re-read after the debounce. */
    public void onBackend(Object connectionKey, String backend) {
        // Cleaned outside the lock; a null or blank name keeps the previous backend, but a re-read
        // is still debounced.
        String cleaned = cleanBackend(backend);
        synchronized (lock) {
            TrackedSession s = byKey.get(connectionKey);
            if (s == null) {
                return; // switch raced a quit
            }
            if (cleaned != null) {
                s.backend = cleaned;
            }
            debounce(s);
        }
    }

    /** Client metadata changed (locale, view distance, ...). Coalesced, the brand is re read. */
    public void onClientInfoChanged(Object connectionKey) {
        synchronized (lock) {
            TrackedSession s = byKey.get(connectionKey);
            if (s != null) {
                debounce(s);
            }
        }
    }

    /**
     * A brand arrived independently of any metadata read. Recorded as a brand hint, then rides
     * the usual debounce, it never bypasses it.
     */
    public void onBrand(Object connectionKey, String brand) {
        // A blank or null brand is dropped before locking, so it can never clear a known brand or
        // hint.
        String cleaned = cleanBrand(brand);
        if (cleaned == null) {
            return;
        }
        synchronized (lock) {
            TrackedSession s = byKey.get(connectionKey);
            if (s == null) {
                return; // session not tracked
            }
            // Only a hint: queueInfoIfChanged uses it when the fresh read reports no brand, and a
            // brand from the read wins.
            s.brandHint = cleaned;
            debounce(s);
        }
    }

    /**
     * The connection closed. When a debounced metadata flush is still pending, the client info is
     * read now so a change seen moments before leaving is not lost; the close then goes out in
     * order after it. A close within KICKED_WINDOW of a kick is reported as kicked.
     */
    public void onQuit(Object connectionKey) {
        TrackedSession s;
        boolean flushPending;
        synchronized (lock) {
            s = byKey.get(connectionKey);
            if (s == null) {
                return; // not tracked or already quit
            }
            flushPending = s.infoFlush != null; // checked under the lock, the flush may fire any moment
        }
        // read outside the lock, a platform call must not hold up the whole tracker
        ClientInfo fresh = flushPending ? ClientInfo.read(s.player) : null;
        boolean info = false;
        synchronized (lock) {
            if (byKey.get(connectionKey) != s) {
                return; // removed while read, its quit is already queued
            }
            long now = clock.nanos();
            if (fresh != null) {
                // Queued before the Quit below, so a change made just before leaving reaches the
                // receiver ahead of the close.
                info = queueInfoIfChanged(s, fresh, now);
            }
            unindex(s); // unindexing kills the pending flush
            // A kickedAtNanos of 0 means never kicked. Kicked at 100 s and closed at 105 s gives 5
            // s ≤ 10 s, so "kicked"; closed at 111 s gives "quit".
            boolean kicked = s.kickedAtNanos != 0
                    && now - s.kickedAtNanos <= KICKED_WINDOW.toNanos();
            queue.offer(new SessionEvent.Quit(
                    s.sid, now, kicked ? "kicked" : "quit"));
        }
        if (info) {
            onEnqueue.accept(SessionEvent.Kind.INFO);
        }
        onEnqueue.accept(SessionEvent.Kind.QUIT);
    }

    /**
     * Registers everyone already connected, for a tracker started while players were online.
     * A handle already disconnected is closed at once; a failure on one player is logged and
     * skipped.
     */
    public void registerOnlineAtStart() {
        Collection<OnlinePlayer> online = platform.onlinePlayers();
        if (online == null) {
            return;
        }
        for (OnlinePlayer p : online) {
            try {
                // Passing null leaves loginId unset; a handle already tracked is left alone, and a
                // null handle or key is ignored by onJoin.
                onJoin(p, null);
                // A player who left during startup was still joined above, so this emits the
                // matching close immediately.
                if (p != null && p.connectionKey() != null && !p.connected()) {
                    onQuit(p.connectionKey());
                }
            } catch (RuntimeException e) {
                // One failing handle only skips that player; the loop goes on with the rest.
                log.debug(() -> "Kordon: could not register an online player: " + e);
            }
        }
    }

    /**
     * The live player a tracked session refers to, looked up by its sid.
     */
    public Optional<OnlinePlayer> playerOf(String sid) {
        synchronized (lock) {
            TrackedSession s = bySid.get(sid);
            return s == null ? Optional.empty() : Optional.of(s.player);
        }
    }

    /** Notes that a session was just kicked, so its close reads as kicked rather than quit. */
    public void markKicked(String sid) {
        synchronized (lock) {
            TrackedSession s = bySid.get(sid);
            if (s != null) {
                // A later kick overwrites the earlier time, so the window always runs from the
                // most recent kick.
                s.kickedAtNanos = clock.nanos();
            }
        }
    }

    /**
     * Reports a sid that is not tracked as gone. A tracked session is left untouched.
     *
     * @return whether a synthetic close was reported
     */
    public boolean reportGone(String sid) {
        if (sid == null) {
            return false;
        }
        synchronized (lock) {
            // Only sids the tracker no longer knows get a synthetic close; a live session must end
            // through onQuit or the ghost sweep.
            if (bySid.containsKey(sid)) {
                return false;
            }
            queue.offer(new SessionEvent.Quit(sid, clock.nanos(), "gone"));
        }
        onEnqueue.accept(SessionEvent.Kind.QUIT);
        return true;
    }

    /**
     * Takes the next batch from the head of the queue, within maxEvents and maxBytes less the
     * envelope (at least one event is always taken). The online listing is attached only when a
     * snapshot is due, the whole queue fits in the batch and the listing fits the remaining
     * budget. The taken events are held until committed or released.
     *
     * @param snapshotDue whether a listing is asked for this round
     */
    public SyncBatch takeBatch(int maxEvents, int maxBytes, boolean snapshotDue) {
        synchronized (lock) {
            // Events are counted until the byte budget would be exceeded, but the first is always
            // taken, even when it alone is over budget or maxEvents is 0. Example: maxBytes 1000
            // leaves 744; events of 400, 300 and 100 bytes give 400, then 700, then 800 > 744, so
            // n = 2.
            List<SessionEvent> head = queue.peek(Math.max(1, maxEvents));
            int budget = maxBytes - ENVELOPE_BYTES;
            int bytes = 0;
            int n = 0;
            for (SessionEvent e : head) {
                int b = e.estimatedBytes();
                if (n > 0 && bytes + b > budget) {
                    break;
                }
                bytes += b;
                n++;
            }
            // Copied so the batch does not change when the queue is modified later.
            List<SessionEvent> events = List.copyOf(head.subList(0, n));
            List<String> sids = null;
            // A listing is attached only when the batch drains the whole queue, so no queued event
            // is left to arrive after it. With 10 sids the listing costs 32 + 390 = 422 bytes on
            // top of the events; an empty batch attaches it whatever the budget.
            if (snapshotDue
                    && n == queue.size()
                    && (n == 0 || bytes + snapshotBytes(bySid.size()) <= budget)) {
                sids = List.copyOf(bySid.keySet());
                queue.snapshotTaken();
            }
            // The n events stay in the queue until commit or release; the counts must match what
            // the batch reports as drained.
            queue.hold(n);
            return new SyncBatch(events, sids, n);
        }
    }

    public void commit(int n) {
        queue.commit(n);
    }

    public void release() {
        queue.release();
    }

    /** Drops queued events, keeps the tracked sessions. */
    public void clearQueue() {
        queue.clear();
    }

    /**
     * Forgets every tracked session and queued event and arms a fresh snapshot.
     */
    public void clear() {
        // Pending timers are cancelled first so no stale callback queues an event for a forgotten
        // session; the next batch must then carry a full listing.
        synchronized (lock) {
            for (TrackedSession s : byKey.values()) {
                s.cancelTimers();
            }
            byKey.clear();
            bySid.clear();
            byUuid.clear();
            if (ghostRecheck != null) {
                ghostRecheck.cancel();
            }
            ghostRecheck = null;
            queue.clear();
            queue.requestSnapshot();
        }
    }

    /** Arms a full listing for the next batch. */
    public void requestSnapshot() {
        queue.requestSnapshot();
    }

    public boolean snapshotRequested() {
        return queue.needsSnapshot();
    }

    public long droppedEvents() {
        return queue.dropped();
    }

    /**
     * Closes tracked sessions that are missing from the given listing: a session older than
     * GHOST_MIN_AGE that has been absent for GHOST_GRACE gets a "gone" quit. Sessions present in
     * the listing leave the suspect state, so the grace only runs for a contiguous absence.
     *
     * <p>While suspects are still within their grace, a recheck is scheduled after GHOST_GRACE.
     *
     * @return how many sessions were closed
     */
    public int sweepGhosts(Collection<OnlinePlayer> online) {
        // Identity set, matching byKey, so a listed handle counts only if it is the very object
        // being tracked.
        Set<Object> live = Collections.newSetFromMap(new IdentityHashMap<>());
        if (online != null) {
            for (OnlinePlayer p : online) {
                Object key = p == null ? null : p.connectionKey();
                if (key != null) {
                    live.add(key);
                }
            }
        }
        List<String> swept = new ArrayList<>();
        synchronized (lock) {
            long now = clock.nanos();
            long minAge = GHOST_MIN_AGE.toNanos();
            long grace = GHOST_GRACE.toNanos();
            boolean waiting = false;
            // Iterates over a copy because unindex removes entries from byKey inside the loop.
            for (TrackedSession s : List.copyOf(byKey.values())) {
                if (live.contains(s.key)) {
                    s.missing = false;
                    continue;
                }
                // A session joined less than GHOST_MIN_AGE ago is skipped without being marked,
                // since a fresh join may not show up in the listing yet.
                if (now - s.joinNanos <= minAge) {
                    continue; // too young to judge
                }
                if (!s.missing) {
                    s.missing = true;
                    s.missingSinceNanos = now;
                }
                // Example: first missed at 15 s and still missing at 20 s is 5 s < 10 s, so it
                // waits; the recheck at about 30 s gives 15 s ≥ 10 s and closes it.
                if (now - s.missingSinceNanos >= grace) {
                    unindex(s);
                    queue.offer(new SessionEvent.Quit(s.sid, now, "gone"));
                    swept.add(s.name);
                } else {
                    waiting = true;
                }
            }
            // Only one recheck is ever pending, however many suspects are waiting.
            if (waiting && ghostRecheck == null) {
                ghostRecheck = worker.schedule(this::recheckGhosts, GHOST_GRACE.toMillis(), TimeUnit.MILLISECONDS);
            }
        }
        // One callback for any number of closed sessions, and none when nothing was swept.
        if (!swept.isEmpty()) {
            log.debug(() -> "Kordon: " + swept.size() + " session(s) no longer on the proxy, closed: " + swept);
            onEnqueue.accept(SessionEvent.Kind.QUIT);
        }
        return swept.size();
    }

    /**
     * Lists the online players again once GHOST_GRACE elapsed and sweeps with that listing, so
     * sessions still missing are closed. Only armed while suspects exist.
     */
    private void recheckGhosts() {
        synchronized (lock) {
            // Cleared before listing, so the sweep this recheck runs can arm the next one if
            // suspects remain.
            ghostRecheck = null;
        }
        Collection<OnlinePlayer> online;
        try {
            online = platform.onlinePlayers();
        } catch (RuntimeException e) {
            log.debug(() -> "Kordon: could not list the online players: " + e);
            return;
        }
        if (online != null) {
            sweepGhosts(online);
        }
    }

    /**
     * Reconciles the tracker with the sids the backend reported. An unknown sid that is still
     * tracked gets its join queued again, unless a join for it is already queued. A closed sid
     * that is still tracked gets a new sid and is joined again under it. Joins go through the
     * queue directly, never onJoin.
     */
    public void resync(List<String> unknown, List<String> closed) {
        int joins = 0;
        synchronized (lock) {
            long now = clock.nanos();
            if (unknown != null && !unknown.isEmpty()) {
                // Taken once before the loop, so a sid queued in this pass is not in the set.
                Set<String> queuedJoins = queue.queuedJoinSids();
                for (String sid : unknown) {
                    TrackedSession s = sid == null ? null : bySid.get(sid);
                    if (s == null || queuedJoins.contains(sid)) {
                        continue;
                    }
                    s.ping.resend();
                    // Re-sent with the original join time; joinEvent resets the sent baselines to
                    // the current values.
                    queue.offer(s.joinEvent(s.joinNanos));
                    joins++;
                }
            }
            if (closed != null) {
                for (String sid : closed) {
                    TrackedSession s = sid == null ? null : bySid.get(sid);
                    if (s == null) {
                        continue; // not tracked
                    }
                    // The old sid is unmapped, and the session gets a new sid and join time, so
                    // the receiver sees a brand-new session for the same connection.
                    bySid.remove(sid);
                    s.sid = UUID.randomUUID().toString();
                    s.joinNanos = now;
                    s.ping.resend();
                    bySid.put(s.sid, s);
                    queue.offer(s.joinEvent(now));
                    joins++;
                }
            }
        }
        if (joins > 0) {
            onEnqueue.accept(SessionEvent.Kind.JOIN);
        }
    }

    public int size() {
        synchronized (lock) {
            return byKey.size();
        }
    }

    public int queued() {
        return queue.size();
    }

    /** All live sids for a uuid (empty if untracked). */
    List<String> sidsOf(UUID uuid) {
        // Every key in byUuid is also in byKey, because index and unindex always update both maps
        // together.
        synchronized (lock) {
            Set<Object> keys = byUuid.get(uuid);
            if (keys == null) {
                return List.of();
            }
            List<String> sids = new ArrayList<>();
            for (Object key : keys) {
                sids.add(byKey.get(key).sid);
            }
            return sids;
        }
    }

    /** The sid for a connection key, null if untracked. */
    String sidOf(Object connectionKey) {
        synchronized (lock) {
            TrackedSession s = byKey.get(connectionKey);
            return s == null ? null : s.sid;
        }
    }

    /** Estimated size of a snapshot listing of this many sids. */
    static int snapshotBytes(int sids) {
        // Every sid the tracker mints is a 36-char UUID string; 36 plus two quotes and a separator
        // is 39, so 5 sids estimate 32 + 195 = 227 bytes.
        return 32 + 39 * sids; // field names / opening plus one quoted sid per entry
    }

    private void index(TrackedSession s) {
        byKey.put(s.key, s);
        bySid.put(s.sid, s);
        // Keys share the identity semantics of byKey, so two equal handles for one uuid stay
        // separate entries.
        byUuid.computeIfAbsent(s.uuid, u -> Collections.newSetFromMap(new IdentityHashMap<>())).add(s.key);
    }

    private void unindex(TrackedSession s) {
        byKey.remove(s.key);
        bySid.remove(s.sid);
        Set<Object> keys = byUuid.get(s.uuid);
        if (keys != null) {
            keys.remove(s.key);
            if (keys.isEmpty()) {
                byUuid.remove(s.uuid);
            }
        }
        // Cancelling timers here is what kills any pending flush, Bedrock re-read or ping round;
        // callbacks already running are caught by their identity check.
        s.cancelTimers();
    }

    private void debounce(TrackedSession s) {
        // The first change in a burst arms one flush INFO_DEBOUNCE later; later changes before it
        // fires are absorbed by that same flush.
        if (s.infoFlush != null) {
            return; // a flush for this burst is already pending
        }
        s.infoFlush = worker.schedule(
                () -> flush(s), INFO_DEBOUNCE.toMillis(), TimeUnit.MILLISECONDS);
    }

    private void flush(TrackedSession s) {
        synchronized (lock) {
            if (byKey.get(s.key) != s) {
                return; // the session left in the meantime
            }
            // Cleared before the read, so a change arriving during the read arms a new flush
            // rather than being lost.
            s.infoFlush = null; // cleared under the lock, it is our own handle
        }
        // read outside the lock, a proxy call must not hold up the whole tracker
        ClientInfo fresh = ClientInfo.read(s.player);
        boolean queued;
        synchronized (lock) {
            if (byKey.get(s.key) != s) {
                return; // the session left while reading
            }
            // Runs only if this exact session object is still indexed; a session that quit and
            // rejoined has a new object and is skipped.
            queued = queueInfoIfChanged(s, fresh, clock.nanos());
        }
        if (queued) {
            onEnqueue.accept(SessionEvent.Kind.INFO);
        }
    }

    private void schedulePing(TrackedSession s, Duration delay) {
        // The handle is stored so unindex can cancel the round; each round re-arms the next one,
        // so sampling continues until the session is removed.
        s.pingSample =
                worker.schedule(() -> samplePing(s), delay.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Takes one latency sample for s and schedules the next. The probe runs outside the lock, so
     * a slow platform call does not hold up the tracker. An info event is queued only when the
     * samples decide a value is to be sent.
     */
    private void samplePing(TrackedSession s) {
        synchronized (lock) {
            if (byKey.get(s.key) != s) {
                return; // the session left in the meantime, no re arm
            }
            // Nothing to cancel now, since this round is already running.
            s.pingSample = null; // this round has fired, nothing left to cancel
        }
        int ping = readPing(s.player);
        boolean queued = false;
        synchronized (lock) {
            if (byKey.get(s.key) != s) {
                return; // left while the round ran, nothing to report
            }
            long now = clock.nanos();
            // offer returns NONE when nothing should be sent this round, otherwise the value to
            // report.
            int send = s.ping.offer(ping, now);
            if (send != PingSamples.NONE) {
                queue.offer(SessionEvent.Info.ping(s.sid, now, send));
                queued = true;
            }
            // Re-armed only while the session is still indexed, so sampling stops as soon as the
            // session is removed.
            schedulePing(s, PingSamples.SAMPLE_INTERVAL);
        }
        if (queued) {
            onEnqueue.accept(SessionEvent.Kind.INFO);
        }
    }

    /**
     * The player's ping, or -1 when the probe fails. LinkageError is caught too, so a platform
     * API without the probe cannot take a scheduler thread down.
     */
    static int readPing(OnlinePlayer p) {
        try {
            return p.ping();
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    /**
     * Re-reads the client info of a Bedrock join that had no brand. When still no brand was
     * heard from any source, GEYSER_BRAND is used as the brand hint.
     */
    private void geyserCheck(TrackedSession s) {
        synchronized (lock) {
            if (byKey.get(s.key) != s) {
                return;
            }
            s.geyserCheck = null;
        }
        ClientInfo fresh = ClientInfo.read(s.player);
        boolean queued;
        synchronized (lock) {
            if (byKey.get(s.key) != s) {
                return;
            }
            // only when no brand was heard from the read, the join or a side channel
            if (fresh.brand == null && s.brand == null && s.brandHint == null) {
                s.brandHint = GEYSER_BRAND; // fills the gap, never overrides a real brand
            }
            queued = queueInfoIfChanged(s, fresh, clock.nanos());
        }
        if (queued) {
            onEnqueue.accept(SessionEvent.Kind.INFO);
        }
    }

    private boolean queueInfoIfChanged(TrackedSession s, ClientInfo fresh, long now) {
        // A fresh brand wins over the hint; when both are null the stored brand is kept.
        String brand = fresh.brand != null ? fresh.brand : s.brandHint;
        if (brand != null) {
            s.brand = brand; // brand once known is never dropped
        }
        if (fresh.locale != null) {
            s.locale = fresh.locale;
        }
        // only fills a backend that is still unknown
        if (s.backend == null && fresh.backend != null) {
            s.backend = fresh.backend;
        }
        if (fresh.settings != null) {
            s.settings = fresh.settings; // a failed read keeps the last report, as with the brand
        }
        // Settings are compared with equals against the last sent ones; an unchanged report is
        // left out of the event below.
        boolean settingsChanged = s.settings != null && !s.settings.equals(s.sentSettings);
        // differs ignores a null current value, so a value that was never known or failed to read
        // never triggers an event.
        boolean changed = differs(s.brand, s.sentBrand)
                || differs(s.locale, s.sentLocale)
                || differs(s.backend, s.sentBackend)
                || settingsChanged;
        if (!changed) {
            return false;
        }
        // The baselines are updated before queuing, so repeated calls with the same info yield
        // exactly one event.
        s.sentBrand = s.brand;
        s.sentLocale = s.locale;
        s.sentBackend = s.backend;
        s.sentSettings = s.settings;
        // Brand, locale and backend are always sent as current values; settings are sent only when
        // they changed, otherwise null.
        queue.offer(new SessionEvent.Info(s.sid, now, s.brand, s.locale, s.backend, settingsChanged ? s.settings : null));
        return true;
    }

    private static boolean differs(String current, String sent) {
        return current != null && !current.equals(sent);
    }

    /** The brand the client announced, stripped of control characters and capped, or null. */
    static String cleanBrand(String brand) {
        // Example: "  vanilla\n" becomes "vanilla"; a value left empty after stripping becomes
        // null through truncate.
        return brand == null ? null : truncate(withoutControlChars(brand).strip(), MAX_BRAND);
    }

    /** The player's locale in hyphenated form, or null if unset or unusable. */
    static String cleanLocale(String locale) {
        if (locale == null) {
            return null;
        }
        // Example: " en_US " becomes "en-US"; an empty result, anything longer than 16 chars, or
        // "und" in any case gives null.
        String l = locale.strip().replace('_', '-');
        // "und" marks an undetermined language, not a fact worth shipping
        if (l.isEmpty() || l.length() > MAX_LOCALE || l.equalsIgnoreCase("und")) {
            return null;
        }
        return l;
    }

    /** The backend name as the proxy knows it, stripped of control characters and capped, or null. */
    static String cleanBackend(String backend) {
        return backend == null ? null : truncate(withoutControlChars(backend).strip(), MAX_BACKEND);
    }

    private static String withoutControlChars(String s) {
        StringBuilder out = new StringBuilder(s.length());
        // Works by code point, so a surrogate pair is kept intact while ISO control characters are
        // removed.
        s.codePoints().filter(c -> !Character.isISOControl(c)).forEach(out::appendCodePoint);
        return out.toString();
    }

    private static String truncate(String s, int max) {
        if (s.isEmpty()) {
            return null;
        }
        if (s.length() <= max) {
            return s;
        }
        // When the last kept char would be a high surrogate, it is dropped too: a 70-char string
        // whose index 63 is a high surrogate is cut to 63 chars, not 64.
        int end = Character.isHighSurrogate(s.charAt(max - 1)) ? max - 1 : max; // never split a pair
        return s.substring(0, end);
    }

    /**
     * The client's settings with their tokens cleaned, or null when the platform has none or the
     * read fails.
     */
    static ClientSettings readSettings(OnlinePlayer p) {
        try {
            ClientSettings settings = p.clientSettings();
            if (settings == null) {
                return null;
            }
            // Numeric and boolean fields are copied as they are; only the three string tokens are
            // filtered, and an invalid token becomes null.
            return new ClientSettings(
                    settings.viewDistance(),
                    cleanToken(settings.chatMode()),
                    settings.chatColors(),
                    cleanToken(settings.mainHand()),
                    settings.skinParts(),
                    settings.listing(),
                    settings.filtering(),
                    cleanToken(settings.particles()));
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** A settings token of at most 16 lowercase letters or underscores, anything else is null. */
    static String cleanToken(String token) {
        // Example: "right" and "main_hand" pass; "Right", "left-hand" and "" become null.
        if (token == null || token.isEmpty() || token.length() > 16) {
            return null;
        }
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if ((c < 'a' || c > 'z') && c != '_') {
                return null;
            }
        }
        return token;
    }

    /**
     * One snapshot of the client info read outside the lock; a null field means not reported or
     * unreadable, and queueInfoIfChanged keeps the stored value in that case.
     */
    private record ClientInfo(String brand, String locale, String backend, ClientSettings settings) {
        static ClientInfo read(OnlinePlayer p) {
            try {
                return new ClientInfo(cleanBrand(p.clientBrand()), cleanLocale(p.locale()), cleanBackend(p.backend()), readSettings(p));
            } catch (RuntimeException e) {
                // Reading all nulls makes queueInfoIfChanged keep every stored value and queue
                // nothing for this read.
                return new ClientInfo(null, null, null, null); // a broken pipeline learns nothing
            }
        }
    }
}
