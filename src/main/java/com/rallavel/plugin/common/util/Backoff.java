/*
 * Computes retry delays that grow with each consecutive failure. next() reads the nominal delay
 * for the current failure count, counts the failure, applies the jitter factor and raises the
 * result to any server-quoted wait. reset() after a success returns to the base delay. The counter
 * is a plain field with no locking.
 */
package com.rallavel.plugin.common.util;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

/**
 * Exponential backoff with jitter for retry cycles.
 *
 * <p>The nominal delay doubles from {@link #BASE} up to {@link #CAP}; every
 * issued delay is multiplied by a uniform factor from
 * {@code [1 - JITTER, 1 + JITTER]} so that copies failing at the same moment
 * do not retry in lockstep. Each caller owns its own instance.
 */
public final class Backoff {

    /** First delay after a single failure. */
    public static final Duration BASE = Duration.ofSeconds(5);
    /** Upper bound of the nominal delay (before jitter). */
    public static final Duration CAP = Duration.ofSeconds(120);
    /** Relative jitter: each delay falls within ±20% of the nominal one. */
    public static final double JITTER = 0.2;

    private final long baseMillis;
    private final long capMillis;
    private final double jitter;
    private final DoubleSupplier random;
    /**
     * Failures since the last reset; next() reads it before incrementing, so the first call after
     * a reset uses the base delay.
     */
    private int failures;

    public Backoff() {
        this(BASE, CAP, JITTER, () -> ThreadLocalRandom.current().nextDouble());
    }

    public Backoff(Duration base, Duration cap, double jitter, DoubleSupplier random) {
        this.baseMillis = base.toMillis();
        this.capMillis = cap.toMillis();
        this.jitter = jitter;
        this.random = random;
    }

    /** Delay after the next failure; every issued delay increases the backoff step. */
    public Duration next() {
        return next(0);
    }

    /**
     * Delay after the next failure; a server-quoted wait ({@code Retry-After},
     * in seconds) acts as a floor for the jittered delay.
     */
    public Duration next(int retryAfterSec) {
        long nominal = nominalMillis(failures);
        failures++;
        // random is expected in [0, 1), giving a factor in [1 - jitter, 1 + jitter); with the
        // defaults and random 0.25 the factor is 0.9, so a 20000 ms nominal delay becomes 18000
        // ms.
        double factor = 1.0 - jitter + 2.0 * jitter * random.getAsDouble();
        long delay = Math.round(nominal * factor);
        // A negative Retry-After counts as zero; the floor is not capped, so a quoted 300 s gives
        // at least 300000 ms even though that exceeds CAP.
        return Duration.ofMillis(Math.max(delay, Math.max(0, retryAfterSec) * 1000L));
    }

    /** A successful cycle: the next delay starts from the base again. */
    public void reset() {
        failures = 0;
    }

    /** Consecutive failures since the last {@link #reset}. */
    public int failures() {
        return failures;
    }

    /** Whether any failure happened since the last {@link #reset}. */
    public boolean active() {
        return failures > 0;
    }

    /** Nominal (jitter-free) delay for the given failure count, capped at the cap. */
    long nominalMillis(int failures) {
        long delay = baseMillis;
        // Doubling stops once the cap is reached, so a large failure count cannot overflow.
        // Defaults: 0→5000, 1→10000, 2→20000, 3→40000, 4→80000, 5→160000, which is cut to 120000.
        for (int i = 0; i < failures && delay < capMillis; i++) {
            delay *= 2;
        }
        return Math.min(delay, capMillis);
    }
}
