/*
 * Keeps round-trip times of completed exchanges in two parallel ring arrays, stamped with the
 * injected clock's nanoseconds, and reports the median of those within the last minute. Both
 * methods are synchronized on the instance, so transport callbacks can record while another thread
 * reads.
 */
package com.rallavel.plugin.common.http;

import com.rallavel.plugin.common.util.Clock;

import java.time.Duration;
import java.util.Arrays;

/**
 * Ring buffer of the measured round-trip times of completed exchanges — the
 * source of the shown ping.
 *
 * <p>Kept outside {@link HttpKordonApi}'s results: by the time
 * {@link #record} runs, the API's result is already final, so nothing the
 * API returns depends on it.
 *
 * <p>A completed exchange counts whatever its status. The reported value is
 * the median of the exchanges recorded in the last sixty seconds.
 */
public final class PingMeter {

    /** Oldest entries fall off first once full. */
    static final int CAPACITY = 256;

    static final Duration WINDOW = Duration.ofSeconds(60);

    private final Clock clock;
    private final long[] atNanos = new long[CAPACITY];
    private final long[] millis = new long[CAPACITY];
    private int head; // next write position
    private int count;

    public PingMeter(Clock clock) {
        this.clock = clock;
    }

    public synchronized void record(long millis) {
        atNanos[head] = clock.nanos();
        // Negative inputs are stored as 0.
        this.millis[head] = Math.max(0, millis);
        head = (head + 1) % CAPACITY;
        // count stops at 256; after that each write overwrites the oldest slot.
        if (count < CAPACITY) {
            count++;
        }
    }

    /** Median round trip over the last minute, in whole ms; {@code null} when none was recorded in it. */
    public synchronized Integer medianMs() {
        long now = clock.nanos();
        long window = WINDOW.toNanos();
        long[] recent = new long[count];
        int n = 0;
        // Walk backwards from the newest entry, stopping at the first one older
        // than the window — entries are appended in time order.
        for (int i = 0; i < count; i++) {
            // floorMod keeps the index non-negative, so head 0 with i 0 gives slot 255.
            int slot = Math.floorMod(head - 1 - i, CAPACITY);
            // An entry exactly 60 s old is already outside the window.
            if (now - atNanos[slot] >= window) {
                break;
            }
            recent[n++] = millis[slot];
        }
        if (n == 0) {
            return null;
        }
        Arrays.sort(recent, 0, n);
        // Even count: the mean of the two middle values, rounded half up.
        long median = n % 2 == 1
            ? recent[n / 2]
            : (recent[n / 2 - 1] + recent[n / 2] + 1) / 2;
        return (int) Math.min(Integer.MAX_VALUE, median);
    }
}
