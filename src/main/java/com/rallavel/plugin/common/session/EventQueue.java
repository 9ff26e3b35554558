/*
 * A flush reads the head with peek, marks those entries with hold, and after sending either
 * removes exactly them with commit or clears the mark with release. Offers may arrive between
 * these steps. hold, release, lock and snapshotTaken are package-private, so the flushing side
 * sits in this package and can synchronize on lock() to make peek and hold one atomic step. An
 * overflow raises needsSnapshot until snapshotTaken clears it.
 */
package com.rallavel.plugin.common.session;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Thread-safe, bounded pending-event buffer for one sync session.
 *
 * <p>Flush marks a snapshot of the head in flight and commits it only on ack
 * ({@link #hold} then {@link #commit}); non-delivery releases the mark without
 * dropping anything. A full buffer evicts the oldest entry that is not in
 * flight, Info first, and requests a recovery snapshot.
 */
public final class EventQueue {

    public static final int CAPACITY = 10_000;

    private final Object lock = new Object();
    private final int capacity;
    private final ArrayDeque<SessionEvent> events = new ArrayDeque<>();
    /**
     * Number of Info entries in the deque. add, commit, dropOldest and clear keep it in step, so
     * the Info-first eviction can skip its scan when none exist.
     */
    private int infos;
    /**
     * Count of head entries held for the current flush. Eviction never touches them, and commit
     * removes at most this many.
     */
    private int inFlight;
    private boolean needsSnapshot;
    /**
     * Counts every overflowing offer, including one whose new event could not be stored.
     */
    private long dropped;

    public EventQueue(int capacity) {
        // A capacity below one could never hold an event, so it is rejected at construction.
        if (capacity < 1) throw new IllegalArgumentException("capacity " + capacity);
        this.capacity = capacity;
    }

    /** The monitor guarding the buffer; lets a caller pair a read with {@link #hold} atomically. */
    Object lock() {
        return lock;
    }

    /**
     * Buffers {@code event}, overflowing from oldest when full: Info first,
     * then the oldest Join/Quit, never an in-flight entry.
     *
     * @return whether an overflow was recorded
     */
    public boolean offer(SessionEvent event) {
        synchronized (lock) {
            if (events.size() < capacity) {
                add(event);
                return false;
            }
            needsSnapshot = true;
            dropped++;
            // Evicts the oldest non-held Info first, otherwise the oldest non-held entry of any
            // kind. If every entry is held, the new event is discarded instead, yet the offer
            // still reports an overflow.
            if (dropOldest(true) || dropOldest(false)) {
                add(event);
            }
            return true;
        }
    }

    /** Up to {@code max} events from the head without removing them, older first. */
    public List<SessionEvent> peek(int max) {
        synchronized (lock) {
            // A negative max is treated as zero and a max beyond the size is clipped, e.g. peek(5)
            // on a 3-entry queue returns 3 events.
            int n = Math.min(Math.max(0, max), events.size());
            List<SessionEvent> out = new ArrayList<>(n);
            Iterator<SessionEvent> it = events.iterator();
            for (int i = 0; i < n; i++) out.add(it.next());
            return out;
        }
    }

    /** Marks the leading {@code n} entries in flight; concurrent offers still append. */
    void hold(int n) {
        synchronized (lock) {
            // Clipped to the current size so the mark never covers entries that do not exist, e.g.
            // hold(50) on 20 entries marks 20.
            inFlight = Math.max(0, Math.min(n, events.size()));
        }
    }

    /** Clears an in-flight mark after a non-delivery; queued events stay for the next flush. */
    void release() {
        synchronized (lock) {
            inFlight = 0;
        }
    }

    /** Drops the leading {@code n} in-flight entries after a successful update; ends the mark. */
    public void commit(int n) {
        synchronized (lock) {
            // Only held entries are removed: commit(10) after hold(4) drops 4, and events appended
            // since the hold stay queued.
            int remove = Math.min(Math.max(0, n), inFlight);
            for (int i = 0; i < remove; i++) {
                // Each removed Info decrements infos so the counter keeps matching the deque.
                if (events.pollFirst() instanceof SessionEvent.Info) infos--;
            }
            inFlight = 0;
        }
    }

    /** Discards every buffered event. */
    public void clear() {
        synchronized (lock) {
            // Clearing leaves needsSnapshot and the dropped total untouched.
            events.clear();
            infos = 0;
            inFlight = 0;
        }
    }

    public int size() {
        synchronized (lock) {
            return events.size();
        }
    }

    public boolean needsSnapshot() {
        synchronized (lock) {
            return needsSnapshot;
        }
    }

    public void requestSnapshot() {
        synchronized (lock) {
            needsSnapshot = true;
        }
    }

    void snapshotTaken() {
        synchronized (lock) {
            needsSnapshot = false;
        }
    }

    /** Total overflows recorded since creation. */
    public long dropped() {
        synchronized (lock) {
            return dropped;
        }
    }

    /** SIDs that have a Join still in the buffer. */
    Set<String> queuedJoinSids() {
        synchronized (lock) {
            // A fresh set is built under the lock, so the caller can use it after the lock is
            // released.
            Set<String> sids = new HashSet<>();
            for (SessionEvent e : events) {
                if (e instanceof SessionEvent.Join j) sids.add(j.sid());
            }
            return sids;
        }
    }

    private void add(SessionEvent event) {
        events.addLast(event);
        if (event instanceof SessionEvent.Info) infos++;
    }

    private boolean dropOldest(boolean infoOnly) {
        // Skips the Info pass entirely when no Info is buffered, avoiding a full scan.
        if (infoOnly && infos == 0) return false;
        Iterator<SessionEvent> it = events.iterator();
        for (int i = 0; it.hasNext(); i++) {
            SessionEvent e = it.next();
            // Indices below inFlight are the held head. They are never evicted, because commit
            // later removes them by count from the front.
            if (i < inFlight) continue;
            if (infoOnly && !(e instanceof SessionEvent.Info)) continue;
            it.remove();
            if (e instanceof SessionEvent.Info) infos--;
            return true;
        }
        return false;
    }
}
