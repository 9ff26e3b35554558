/*
 * Maps a connection object, by identity, to the login id decided for it, so a later stage can
 * retrieve it once with take or takeEntry. Each call to put, takeEntry or remove also runs
 * maybePrune, which sweeps out entries whose connection was collected or whose age has reached the
 * TTL. There is no background thread, so cleanup happens only as a side effect of these calls. An
 * expired entry is still removed on take but reported as absent.
 */
package com.rallavel.plugin.common.login;

import com.rallavel.plugin.common.util.Clock;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Handoff buffer between the login decision and the later stage of the connection that takes it.
 *
 * <p>Entries expire after {@link #TTL_MILLIS}. Connection identity is held weakly, so an entry
 * never keeps a dead connection reachable.</p>
 */
public final class PendingLogins {

    /** How long a recorded login stays available to {@link #take}. */
    public static final long TTL_MILLIS = 60_000L;

    /** Regular prune interval. */
    private static final long PRUNE_EVERY_NANOS = TimeUnit.SECONDS.toNanos(10);

    /** Map size above which pruning may run more often. */
    static final int PRUNE_SIZE = 4_096;

    /** Minimum interval between prunes while the map is above {@link #PRUNE_SIZE}. */
    private static final long PRUNE_BUSY_NANOS = TimeUnit.SECONDS.toNanos(1);

    private final Clock clock;

    /** A recorded login; {@code key} is set when it came from a reused allow. */
    record Entry(Long loginId, RecentAllows.Key key, long atNanos) {
    }

    /**
     * Each call builds a fresh Identity wrapper; lookups still work because equality compares the
     * wrapped connections, not the wrappers.
     */
    private final ConcurrentHashMap<Identity, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Volatile so concurrent callers see the latest prune time; two threads may still both decide
     * to prune, which only repeats the sweep.
     */
    private volatile long lastPruneNanos;

    public PendingLogins(final Clock clock) {
        this.clock = clock;
        this.lastPruneNanos = clock.nanos();
    }

    /** Records the login id for this connection. */
    public void put(final Object connectionKey, final Long loginId) {
        put(connectionKey, loginId, null);
    }

    /** Records the login id together with the key of a reused allow. */
    void put(final Object connectionKey, final Long loginId, final RecentAllows.Key carriedKey) {
        // A null connection cannot be keyed by identity, so it is ignored.
        if (connectionKey == null) return;
        final long now = clock.nanos();
        // A second put for the same connection replaces the earlier entry and restarts its TTL.
        entries.put(new Identity(connectionKey), new Entry(loginId, carriedKey, now));
        maybePrune(now);
    }

    /** Removes and returns the login recorded for this connection, or null when none (or expired). */
    public Long take(final Object connectionKey) {
        final Entry e = takeEntry(connectionKey);
        return e == null ? null : e.loginId();
    }

    Entry takeEntry(final Object connectionKey) {
        if (connectionKey == null) return null;
        final long now = clock.nanos();
        // Remove first, then check expiry: an expired entry is discarded either way, so each
        // recorded login can be taken at most once.
        final Entry e = entries.remove(new Identity(connectionKey));
        maybePrune(now);
        return (e == null || expired(e, now)) ? null : e;
    }

    /** Drops the connection's pending entry. */
    public void remove(final Object connectionKey) {
        if (connectionKey == null) return;
        entries.remove(new Identity(connectionKey));
        // Keep pruning even when only removals happen.
        maybePrune(clock.nanos());
    }

    public void clear() {
        entries.clear();
    }

    // ---- internals ----

    int size() {
        return entries.size();
    }

    /** Prunes every {@link #PRUNE_EVERY_NANOS}, or every {@link #PRUNE_BUSY_NANOS} while the map is larger than {@link #PRUNE_SIZE}. */
    private void maybePrune(final long now) {
        final long since = now - lastPruneNanos;
        // Example: 5,000 entries with 2 seconds since the last prune triggers a prune; with 100
        // entries, nothing happens until 10 seconds have passed.
        if (since >= PRUNE_EVERY_NANOS || (entries.size() > PRUNE_SIZE && since >= PRUNE_BUSY_NANOS)) prune(now);
    }

    void prune(final long now) {
        lastPruneNanos = now;
        // A cleared key equals only itself, so take can no longer find it, and this sweep is the
        // only thing that removes it.
        entries.entrySet().removeIf(e -> e.getKey().cleared() || expired(e.getValue(), now));
    }

    private static boolean expired(final Entry e, final long now) {
        // An age exactly equal to the TTL already counts as expired.
        return now - e.atNanos() >= TimeUnit.MILLISECONDS.toNanos(TTL_MILLIS);
    }

    /** A map key for a connection: object identity, held through a weak reference. A cleared key equals only itself. */
    static final class Identity {
        private final WeakReference<Object> ref;
        private final int hash;

        Identity(final Object connection) {
            this.ref = new WeakReference<>(connection);
            // The hash is fixed at construction from the identity hash, so the key stays in the
            // same bucket after its connection is collected.
            this.hash = System.identityHashCode(connection);
        }

        boolean cleared() {
            return ref.get() == null;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof final Identity that) || that.hash != hash) return false;
            final Object mine = ref.get();
            // The mine != null check makes two distinct cleared keys unequal even when their
            // stored hashes match.
            return mine != null && mine == that.ref.get();
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
