package com.rallavel.plugin.common.util;

import java.util.concurrent.TimeUnit;

/**
 * A narrow scheduling seam: delayed one-shots and immediate tasks with
 * cancellation, so a scripted scheduler can replace the executor in tests.
 */
public interface Scheduler {

    /** Schedules {@code task} after {@code delay}. */
    Cancellable schedule(Runnable task, long delay, TimeUnit unit);

    /** Runs {@code task} as soon as possible. */
    void execute(Runnable task);

    /** A handle to a pending scheduled task. */
    interface Cancellable {
        /** Prevents a task that has not started; a running task is unaffected. */
        boolean cancel();
    }
}
