/*
 * Per-session ping smoother. offer stores valid raw samples in a five-slot ring and returns the
 * median only once two samples exist. After a first send, it also requires a minute since that
 * send and a large enough change; otherwise it returns NONE. resend clears the last-sent mark so a
 * failed delivery can go out on the next offer. The class has no locking of its own.
 */
package com.rallavel.plugin.common.session;

import java.time.Duration;
import java.util.Arrays;

/**
 * One session's ping smoothing state: keeps a small window of raw samples
 * and decides when the median is worth sending, relative to the last sent value.
 */
final class PingSamples {

    static final Duration FIRST_SAMPLE = Duration.ofSeconds(10);
    static final Duration SAMPLE_INTERVAL = Duration.ofSeconds(30);
    /** Minimum time between two sends. */
    static final Duration MIN_SEND_INTERVAL = Duration.ofSeconds(60);
    /** Number of raw samples kept. */
    static final int WINDOW = 5;
    /**
     * Fewest buffered samples before any median is returned.
     */
    static final int MIN_SAMPLES = 2;
    /** Largest raw ping accepted as a sample. */
    static final int MAX_PING_MS = 60_000;
    /** A new median must differ from the sent one by at least this many milliseconds. */
    static final int MIN_CHANGE_MS = 15;

    /** {@link #sent()} before the first send. */
    static final int NONE = -1;

    private final int[] samples = new int[WINDOW];
    private int count;
    private int next;
    private int sentMs = NONE;
    private long sentAtNanos;

    /**
     * Records a raw sample and, when one should be sent, returns the smoothed
     * ping to deliver. {@link #NONE} holds the send. The send instant is only
     * recorded when a value is returned.
     */
    int offer(int pingMs, long nowNanos) {
        // Zero, negative or over-limit pings are not stored, but the send check still runs on the
        // existing window.
        if (pingMs > 0 && pingMs <= MAX_PING_MS) {
            samples[next] = pingMs;
            // The index wraps so that, once five samples are held, each new sample overwrites the
            // oldest.
            next = (next + 1) % WINDOW;
            if (count < WINDOW) count++;
        }
        if (count < MIN_SAMPLES) return NONE;
        int median = median();
        if (sentMs != NONE) {
            if (nowNanos - sentAtNanos < MIN_SEND_INTERVAL.toNanos()) return NONE;
            // For example, with 100 sent, a median of 120 differs by 20, which passes the 15 ms
            // floor, but 20*4=80 is below 100 so it is held; a median of 126 gives 104 and is
            // sent.
            int diff = Math.abs(median - sentMs);
            // Require both an absolute change and at least a quarter of the sent value.
            if (diff < MIN_CHANGE_MS || diff * 4L < sentMs) return NONE;
        }
        sentMs = median;
        sentAtNanos = nowNanos;
        return median;
    }

    /** Integer median of the buffered window, rounding half up; {@link #NONE} while empty. */
    int median() {
        if (count == 0) return NONE;
        // Only the first count slots are copied. Before the ring fills these are exactly the
        // recorded samples, and afterwards count equals the window size.
        int[] sorted = Arrays.copyOf(samples, count);
        Arrays.sort(sorted);
        int mid = count / 2;
        // For an even count the two middle values are averaged, rounding half up, e.g. 40 and 45
        // give (40+45+1)/2 = 43.
        return count % 2 == 1 ? sorted[mid] : (sorted[mid - 1] + sorted[mid] + 1) / 2;
    }

    int count() {
        return count;
    }

    /** The median most recently accepted for sending, or {@link #NONE}. */
    int sent() {
        return sentMs;
    }

    /** Clears the send mark after a non-delivery so the next sample is not held back. */
    void resend() {
        sentMs = NONE;
        sentAtNanos = 0;
    }
}
