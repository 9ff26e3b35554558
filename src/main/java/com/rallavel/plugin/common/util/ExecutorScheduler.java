/*
 * Adapts a ScheduledExecutorService to the Scheduler seam. Both entry points wrap the task in
 * guarded before submitting it, a negative delay is clamped to zero, and rejection becomes a
 * no-op, so callers never see an exception from scheduling.
 */
package com.rallavel.plugin.common.util;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The production {@link Scheduler}, backed by a {@link ScheduledExecutorService}.
 *
 * <p>A task that throws is reported to the pool thread's uncaught-exception
 * handler and not rethrown. Once the executor rejects tasks,
 * {@link #schedule} returns a handle whose cancel does nothing and
 * {@link #execute} drops the task silently; neither throws.
 */
public final class ExecutorScheduler implements Scheduler {

    /**
     * Returned for a rejected schedule; false reports that nothing was cancelled.
     */
    private static final Scheduler.Cancellable DROPPED = () -> false;

    private final ScheduledExecutorService executor;

    public ExecutorScheduler(final ScheduledExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public Scheduler.Cancellable schedule(final Runnable task, final long delay, final TimeUnit unit) {
        try {
            final ScheduledFuture<?> future = executor.schedule(guarded(task), Math.max(0L, delay), unit);
            // cancel(false) leaves a task that has already started running undisturbed.
            return () -> future.cancel(false);
        } catch (final RejectedExecutionException stopping) {
            return DROPPED;
        }
    }

    @Override
    public void execute(final Runnable task) {
        try {
            executor.execute(guarded(task));
        } catch (final RejectedExecutionException ignored) {
            // Shutdown: the task is dropped.
        }
    }

    /** The underlying executor, for callers that need {@code awaitTermination}. */
    public ScheduledExecutorService executor() {
        return executor;
    }

    /**
     * A throwable from a task submitted with schedule would be held in its future, which nothing
     * here reads; catching it inside the task is what gets it reported, through Threads.report, to
     * the running thread's handler.
     */
    private static Runnable guarded(final Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (final Throwable t) {
                Threads.report(t);
            }
        };
    }
}
