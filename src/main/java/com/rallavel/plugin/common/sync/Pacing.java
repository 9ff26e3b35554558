/*
 * Keeps the adaptive sync tempo and snapshot bookkeeping, and turns them into fetch delays. A
 * caller applies pacing from settings, asks nudgeDelayMillis when an event is queued and
 * afterSuccessMillis after each tick, and uses snapshotDue, snapshotSent and resetSnapshot to
 * schedule full snapshots. The fields have no synchronization, so calls from several threads need
 * outside coordination.
 */
package com.rallavel.plugin.common.sync;

import com.rallavel.plugin.common.session.SessionEvent;
import com.rallavel.plugin.common.state.ServerSettings;

/**
 * Pure decisions of the adaptive sync: tempo, nudges, snapshot due-ness.
 * No I/O, no clocks outside the passed nanos.
 */
final class Pacing {
    /** Delay before a fetch after a JOIN event. */
    static final long JOIN_NUDGE_MS = 1_000L;
    /** Delay cap after kicks were executed. */
    static final long AFTER_KICKS_MS = 500L;
    /** Delay cap while a snapshot is pending. */
    static final long SNAPSHOT_RETRY_MS = 1_000L;
    /** Queue size at which a nudge asks for an immediate fetch. */
    static final int NUDGE_NOW_QUEUE = 200;

    private ServerSettings.SyncPacing current = ServerSettings.SyncPacing.DEFAULT;
    private boolean snapshotSent;
    private long lastSnapshotNanos;

    ServerSettings.SyncPacing current() {
        return current;
    }

    /** Apply merged pacing (already clamped by the record; null = keep). */
    void apply(ServerSettings.SyncPacing pacing) {
        if (pacing != null) {
            current = pacing;
        }
    }

    /** Apply nullable fields directly: null keeps the current value. */
    void apply(Integer intervalSec, Integer idleIntervalSec, Integer snapshotSec) {
        // Event and byte limits are passed as null, so they keep their current values; the record
        // clamps the merged result again.
        this.current = ServerSettings.SyncPacing.of(this.current,
                intervalSec, idleIntervalSec, snapshotSec, null, null);
    }

    long intervalMillis() {
        return current.intervalSec() * 1000L;
    }

    long idleIntervalMillis() {
        return current.idleIntervalSec() * 1000L;
    }

    /** Nudge delay for one enqueued event: 0 = ask now when the queue is large;
        JOIN is short; other kinds wait for the normal interval. */
    long nudgeDelayMillis(SessionEvent.Kind kind, int queued) {
        // The queue threshold is checked first, so even a JOIN waits 0 ms once 200 or more events
        // are queued.
        if (queued >= NUDGE_NOW_QUEUE) return 0L;
        return kind == SessionEvent.Kind.JOIN ? JOIN_NUDGE_MS : intervalMillis();
    }

    /** Next fetch delay after a completed tick: backlog → now; otherwise the active or idle
        interval, capped by a pending snapshot, executed kicks and a pending nudge (negative = none). */
    long afterSuccessMillis(boolean backlog, boolean snapshotPending, boolean kicksExecuted,
                            boolean active, long nudgeMillis) {
        if (backlog) return 0;
        // Example: idle 30 s with a pending snapshot and executed kicks gives min(30000, 1000,
        // 500) = 500 ms, and a nudge of 0 would make it 0.
        long delay = active ? intervalMillis() : idleIntervalMillis();
        if (snapshotPending) delay = Math.min(delay, SNAPSHOT_RETRY_MS);
        if (kicksExecuted) delay = Math.min(delay, AFTER_KICKS_MS);
        if (nudgeMillis >= 0) delay = Math.min(delay, nudgeMillis);
        return delay;
    }

    /** Due when none was sent yet or the snapshot interval has elapsed. */
    boolean snapshotDue(long nowNanos) {
        // Before the first snapshotSent call, this is true whatever the time is; subtracting
        // rather than comparing the raw values keeps the check valid if the nano values wrap.
        return !snapshotSent || nowNanos - lastSnapshotNanos >= current.snapshotSec() * 1_000_000_000L;
    }

    void snapshotSent(long nowNanos) {
        this.snapshotSent = true;
        this.lastSnapshotNanos = nowNanos;
    }

    void resetSnapshot() {
        // Only the flag is cleared, so the next snapshotDue returns true whatever
        // lastSnapshotNanos holds.
        this.snapshotSent = false;
    }
}
