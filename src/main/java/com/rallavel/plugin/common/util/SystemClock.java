/*
 * The production time source: System.nanoTime for monotonic deadlines and
 * System.currentTimeMillis for wall-clock times. KordonCore hands the one instance to every
 * time-dependent part it builds; tests hand in their own Clock instead.
 */
package com.rallavel.plugin.common.util;

/**
 * The {@link Clock} backed by the JVM's own clocks.
 */
public final class SystemClock implements Clock {

    /** The one instance; it holds no state. */
    public static final SystemClock INSTANCE = new SystemClock();

    private SystemClock() {
    }

    @Override
    public long nanos() {
        return System.nanoTime();
    }

    @Override
    public long millis() {
        return System.currentTimeMillis();
    }
}
