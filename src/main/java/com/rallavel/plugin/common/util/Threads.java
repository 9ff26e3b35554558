/*
 * Builds daemon thread pools whose uncaught exceptions are logged, shuts several pools down under
 * one deadline, and reports caught throwables. named and numbered produce factories that pass each
 * thread through newThread, and scheduled, single and fixed build executors on those factories.
 * Because the threads are daemons, they do not keep the JVM running, so shutdown is needed only to
 * stop work, not to let the process exit.
 */
package com.rallavel.plugin.common.util;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared thread plumbing: named daemon threads, an uncaught-exception handler
 * that logs, and a bounded shutdown.
 */
public final class Threads {

    private Threads() {}

    /** A daemon-thread factory with an explicit name and crash logging. */
    public static ThreadFactory named(final String name, final Logger logger) {
        // Every thread from this factory gets the same name.
        return task -> newThread(task, name, logger);
    }

    /** Like {@link #named} but numbers threads under a shared prefix. */
    public static ThreadFactory numbered(final String prefix, final Logger logger) {
        // The counter belongs to each returned factory, so its threads are named "prefix-1",
        // "prefix-2" and so on.
        final AtomicInteger next = new AtomicInteger();
        return task -> newThread(task, prefix + "-" + next.incrementAndGet(), logger);
    }

    /**
     * A single daemon scheduler thread: cancelled tasks are removed from the
     * queue, and neither delayed nor periodic tasks run after shutdown.
     */
    public static ScheduledThreadPoolExecutor scheduled(final String name, final Logger logger) {
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, named(name, logger));
        // Removing cancelled tasks keeps the queue from holding them until their delay expires.
        executor.setRemoveOnCancelPolicy(true);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        return executor;
    }

    /** A single daemon thread executor. */
    public static ExecutorService single(final String name, final Logger logger) {
        return Executors.newSingleThreadExecutor(named(name, logger));
    }

    /** A fixed pool of numbered daemon threads. */
    public static ExecutorService fixed(final String prefix, final int threads, final Logger logger) {
        return Executors.newFixedThreadPool(threads, numbered(prefix, logger));
    }

    /**
     * Shuts every executor down at once and after that joins each, so the total
     * wait is bounded by {@code await} rather than multiplied per executor.
     * Returns whether all terminated in time, or {@code false} when interrupted.
     */
    public static boolean shutdown(final List<? extends ExecutorService> executors, final Duration await) {
        for (final ExecutorService executor : executors) {
            // shutdownNow interrupts running tasks and discards queued ones; stopping every
            // executor first lets them wind down in parallel. Null entries are skipped.
            if (executor != null) executor.shutdownNow();
        }
        final long deadline = System.nanoTime() + await.toNanos();
        boolean all = true;
        for (final ExecutorService executor : executors) {
            if (executor == null) continue;
            // Each executor gets only what is left of the shared deadline. Example: with await 5
            // s, if the first takes 4 s, the second waits at most about 1 s; once the deadline has
            // passed, awaitTermination(0) only checks the state.
            final long left = deadline - System.nanoTime();
            try {
                all &= executor.awaitTermination(Math.max(0, left), TimeUnit.NANOSECONDS);
            } catch (final InterruptedException e) {
                // The interrupt flag is restored and the remaining executors are not awaited.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return all;
    }

    /**
     * Routes a caught throwable to the current thread's uncaught-exception
     * handler, if any.
     */
    public static void report(final Throwable t) {
        final var current = Thread.currentThread();
        final var handler = current.getUncaughtExceptionHandler();
        // For threads made by newThread, this handler writes the SEVERE log line.
        if (handler != null) handler.uncaughtException(current, t);
    }

    private static Thread newThread(final Runnable task, final String name, final Logger logger) {
        final Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        // The throwable is attached to the log record, so its stack trace reaches the given
        // logger.
        thread.setUncaughtExceptionHandler((t, error) ->
                logger.log(Level.SEVERE, "Unexpected error in " + t.getName(), error));
        return thread;
    }
}
