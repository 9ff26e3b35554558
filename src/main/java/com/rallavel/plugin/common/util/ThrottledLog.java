/*
 * Wraps a java.util.logging Logger so repeated keyed messages are written at most once per window,
 * while plain lines pass straight through. Throttled calls go through throttled, which updates a
 * per-key Window inside ConcurrentHashMap.compute and logs only after compute returns, so one
 * key's count and write decision are made atomically. All output passes through clean. Time comes
 * from the injected Clock's monotonic nanoseconds, so tests can drive the window.
 */
package com.rallavel.plugin.common.util;

import com.rallavel.plugin.common.install.Tokens;
import com.rallavel.plugin.common.text.Legacy;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger that writes a keyed message at most once per window: occurrences
 * within the window are folded into a count appended to the next written line
 * ({@code "(N more)"}). Every line is cleaned first (sections stripped by
 * {@link Legacy}, credentials masked by {@link Tokens}).
 *
 * <p>Keys are bounded: when the window map reaches {@value #MAX_KEYS} entries,
 * a new key clears it.
 */
public final class ThrottledLog {

    /** The default throttle window. */
    public static final Duration DEFAULT_INTERVAL = Duration.ofSeconds(60);

    /** Distinct throttle keys kept live before the map starts over. */
    private static final int MAX_KEYS = 1024;

    private final Logger logger;
    private final Clock clock;
    /**
     * One Window per key; an entry lives until reset, or until the whole map is cleared at
     * MAX_KEYS.
     */
    private final ConcurrentHashMap<String, Window> windows = new ConcurrentHashMap<>();
    /**
     * volatile, so a setDebug call on one thread is seen by logging threads.
     */
    private volatile boolean debug;

    public ThrottledLog(final Logger logger, final Clock clock) {
        this.logger = logger;
        this.clock = clock;
    }

    /** Switches debug lines on or off. */
    public void setDebug(final boolean enabled) {
        this.debug = enabled;
    }

    public boolean debugEnabled() {
        return debug;
    }

    /** INFO line: cleaned, never throttled. */
    public void info(final String message) {
        logger.info(clean(message));
    }

    /** WARNING line: cleaned, never throttled. */
    public void warn(final String message) {
        logger.warning(clean(message));
    }

    /** SEVERE line with its cause: cleaned, never throttled. */
    public void error(final String message, final Throwable error) {
        logger.log(Level.SEVERE, clean(message), error);
    }

    /** Throttled WARNING line under {@code key} with the default window. */
    public boolean warn(final String key, final String message) {
        return warn(key, message, DEFAULT_INTERVAL);
    }

    /** Throttled WARNING line under {@code key} with an explicit window. */
    public boolean warn(final String key, final String message, final Duration interval) {
        return throttled(Level.WARNING, key, message, interval);
    }

    /** Throttled INFO line under {@code key} with an explicit window. */
    public boolean info(final String key, final String message, final Duration interval) {
        return throttled(Level.INFO, key, message, interval);
    }

    /**
     * Debug line: written only while {@linkplain #setDebug debug} is on, prefixed
     * {@code [debug]} and cleaned.
     */
    public void debug(final String message) {
        if (debug) logger.info("[debug] " + clean(message));
    }

    /** {@link #debug(String)} with a lazily-built message (free when debug is off). */
    public void debug(final Supplier<String> message) {
        // message.get() runs only while debug is on, so the text is never built otherwise.
        if (debug) logger.info("[debug] " + clean(message.get()));
    }

    /**
     * Forgets a key's window, so the next message under it is written
     * immediately.
     */
    public void reset(final String key) {
        windows.remove(key);
    }

    /**
     * @return whether the message was written (a suppressed one only grows the
     *         count)
     */
    private boolean throttled(final Level level, final String key, final String message, final Duration interval) {
        final long now = clock.nanos();
        final long intervalNanos = interval.toNanos();
        // Clearing drops every key's window and pending count, so the next message under any key
        // is written at once; a key already present never triggers the clear.
        if (windows.size() >= MAX_KEYS && !windows.containsKey(key)) windows.clear();

        // An array because the compute lambda cannot assign local variables; it carries the
        // decision out so that logging happens after compute returns.
        final int[] decision = {0, 0}; // [0] write?, [1] suppressed count to append
        windows.compute(key, (k, window) -> {
            if (window == null) {
                decision[0] = 1;
                return new Window(now);
            }
            // Example with a 60 s window: a line is written at 0 s, calls at 10 s and 20 s are
            // counted, and a call at 65 s is written with " (2 more)"; the new window starts at 65
            // s, not at 60 s.
            if (now - window.lastNanos >= intervalNanos) {
                decision[0] = 1;
                decision[1] = window.suppressed;
                window.lastNanos = now;
                window.suppressed = 0;
            } else {
                // A suppressed message is dropped and only its count survives; a count still
                // pending when the key is reset or the map is cleared is never written.
                window.suppressed++;
            }
            return window;
        });
        if (decision[0] == 0) return false;

        String line = clean(message);
        if (decision[1] > 0) line += " (" + decision[1] + " more)";
        logger.log(level, line);
        return true;
    }

    private static String clean(final String message) {
        // Sections are stripped before credentials are masked.
        return Tokens.maskAll(Legacy.stripSections(message));
    }

    /** Per-key state: monotonic nanoseconds of the last written line and the suppressed count. */
    private static final class Window {
        /**
         * Compared only as a difference of nanos values, as monotonic timestamps require.
         */
        long lastNanos;
        int suppressed;

        Window(final long lastNanos) {
            this.lastNanos = lastNanos;
        }
    }
}
