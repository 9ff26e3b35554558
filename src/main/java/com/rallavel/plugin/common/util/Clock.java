package com.rallavel.plugin.common.util;

/**
 * A time source: monotonic nanoseconds for deadlines and timeouts, and
 * milliseconds since the epoch for wall-clock times.
 */
public interface Clock {

    /** Monotonic nanoseconds — {@link System#nanoTime}'s domain. */
    long nanos();

    /** Milliseconds since the epoch — {@link System#currentTimeMillis}. */
    long millis();
}
