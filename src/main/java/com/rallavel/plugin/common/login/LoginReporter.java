/*
 * Turns a login verdict into console lines and staff notifications. report switches on the
 * verdict's source. Panel decisions and overridden allows are logged directly, while fail-open and
 * fail-closed verdicts go through fallback, which also tells the optional connection watch about
 * connection-loss causes. Staff notices pass through two sliding windows guarded by this object's
 * monitor. Once the block window is full, flood mode suppresses block notices, and a
 * self-rescheduling summary reports how many were dropped until a minute passes with none.
 * Notifications and summaries are handed to the event executor rather than sent on the calling
 * thread.
 */
package com.rallavel.plugin.common.login;

import com.rallavel.plugin.common.heartbeat.ConnectionWatch;
import com.rallavel.plugin.common.platform.Permissions;
import com.rallavel.plugin.common.platform.Platform;
import com.rallavel.plugin.common.text.Legacy;
import com.rallavel.plugin.common.text.LocalizedLine;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.text.ReasonLabels;
import com.rallavel.plugin.common.util.Clock;
import com.rallavel.plugin.common.util.Scheduler;
import com.rallavel.plugin.common.util.ThrottledLog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reports the outcome of a login: console lines describing what the panel decided (or why we fell
 * back to local policy, or that the check came back late), and throttled staff notifications.
 *
 * <p>{@link #NOTIFY_BURST} block alerts per {@link #NOTIFY_WINDOW} get through; the rest are
 * coalesced into one summary line per {@link #SUMMARY_EVERY}.
 */
public final class LoginReporter {

    /**
     * With NOTIFY_WINDOW, at most five notices of each kind fit in any ten-second span: a sixth
     * block notice in the span starts flood mode, and a sixth allowed-join notice is dropped.
     */
    static final int NOTIFY_BURST = 5;
    static final Duration NOTIFY_WINDOW = Duration.ofSeconds(10);
    static final Duration SUMMARY_EVERY = Duration.ofMinutes(1);

    /** Causes of a failed live check that are reported to the connection watch as a connection loss. */
    static final Set<String> LOSS_CAUSES =
            Set.of(LoginGate.CAUSE_TIMEOUT, LoginGate.CAUSE_NETWORK, LoginGate.CAUSE_SERVER_ERROR,
                    LoginGate.CAUSE_UNAUTHORIZED, LoginGate.CAUSE_UNSUPPORTED, LoginGate.CAUSE_REDIRECT);


    private final Platform platform;
    private final Messages messages;
    private final ThrottledLog log;
    private final Executor events;
    private final Clock clock;
    private final Scheduler later;
    private final ConnectionWatch watch;

    /** Recent block-notification timestamps (monotonic nanos) within {@link #NOTIFY_WINDOW}. */
    private final ArrayDeque<Long> blocksSent = new ArrayDeque<>();
    /** Recent allowed-join notification timestamps; bounded the same way as blocksSent. */
    private final ArrayDeque<Long> joinsSent = new ArrayDeque<>();
    /** Whether a flood summary is scheduled, and how many notifications it has suppressed. */
    private boolean flooding;
    /**
     * Counts the block notice that tripped flood mode as well, so the first summary always reports
     * at least one.
     */
    private int suppressed;

    public LoginReporter(final Platform platform, final Messages messages,
            final ThrottledLog log, final Executor events, final Clock clock) {
        // The cast is required because a bare null would match both six-argument constructors, the
        // ConnectionWatch one and the Scheduler one.
        this(platform, messages, log, events, clock, (ConnectionWatch) null);
    }

    /** With a {@link ConnectionWatch}, check failures on the {@link #LOSS_CAUSES listed} causes are reported to it. */
    public LoginReporter(final Platform platform, final Messages messages,
            final ThrottledLog log, final Executor events, final Clock clock,
            final ConnectionWatch watch) {
        // Without an explicit scheduler, delayed summaries run through delayedOn, so they end up
        // on the same event executor as the notifications.
        this(platform, messages, log, events, clock, delayedOn(events), watch);
    }

    LoginReporter(final Platform platform, final Messages messages,
            final ThrottledLog log, final Executor events, final Clock clock, final Scheduler later) {
        this(platform, messages, log, events, clock, later, null);
    }

    LoginReporter(final Platform platform, final Messages messages,
            final ThrottledLog log, final Executor events, final Clock clock,
            final Scheduler later, final ConnectionWatch watch) {
        this.watch = watch;
        this.platform = platform;
        this.messages = messages;
        this.log = log;
        // Rejected executions (e.g. after shutdown) are swallowed.
        this.events = guarded(events);
        this.clock = clock;
        // The scheduler is stored as given; only the one built by delayedOn wraps its executor
        // with guarded.
        this.later = later;
    }


    /** Reports how this login was decided. */
    public void report(final LoginAttempt attempt, final LoginVerdict verdict) {
        // Null input is ignored rather than thrown, so callers can report unconditionally.
        if (attempt == null || verdict == null) return;
        try {
            switch (verdict.source()) {
                case PANEL -> {
                    if (!verdict.allow()) {
                        log.info(messages.console(MessageKey.LOG_BLOCKED,
                                "name", Messages.literal(attempt.name()), "ip", attempt.ip(),
                                "reasons", consoleReasons(verdict)));
                        // A panel block notifies staff only when the panel supplied a notice; a
                        // null notice means the block is only logged to the console.
                        if (verdict.notice() != null) notifyBlocked(staffLine(verdict));
                    } else {
                        // A plain allow is silent; an allow that unenforced policy would have blocked is logged.
                        if (verdict.wouldBlock()) {
                            log.info(messages.console(MessageKey.LOG_WOULD_BLOCK,
                                    "name", Messages.literal(attempt.name()), "ip", attempt.ip(),
                                    "reasons", consoleReasons(verdict)));
                        }
                        // Staff still get the panel's notice on an allowed join.
                        if (verdict.notice() != null) notifyJoin(staffLine(verdict));
                    }
                }
                case OVERRIDDEN -> {
                    // Only overridden allows are logged here.
                    if (verdict.allow()) {
                        log.info(messages.console(MessageKey.LOG_OVERRIDDEN,
                                "name", Messages.literal(attempt.name()), "ip", attempt.ip(),
                                "reasons", consoleReasons(verdict)));
                    }
                }
                // Both fallback kinds share one path; fallback tells them apart again by source to
                // pick the throttle key and message.
                case FAIL_OPEN, FAIL_CLOSED -> fallback(attempt, verdict);
                // Other sources are not reported here.
                default -> { }
            }
        } catch (final RuntimeException e) {
            // A runtime failure while building or sending a report is logged at debug level and
            // does not propagate to the caller of report.
            log.debug(() -> "login report failed: " + e);
        }
    }

    /**
     * The login check finished only after the connection died; logged at debug level only, with no
     * staff notification.
     */
    public void lateVerdict(final LoginAttempt attempt) {
        if (attempt == null) return;
        log.debug(() -> messages.console(MessageKey.LOG_LATE_VERDICT, "name", Messages.literal(attempt.name())));
    }

    // ---------- live-check fallback ----------

    private void fallback(final LoginAttempt attempt, final LoginVerdict verdict) {
        // An empty reason list is treated as a timeout; otherwise only the first reason is the
        // cause, e.g. reasons [network, timeout] give cause network.
        final String cause = verdict.reasons().isEmpty() ? LoginGate.CAUSE_TIMEOUT : verdict.reasons().get(0);
        // Overload has its own warning and is not reported to the connection watch.
        if (LoginGate.CAUSE_OVERLOAD.equals(cause)) {
            // The overload warning uses one fixed throttle key, unlike the per-cause keys used for
            // other causes.
            log.warn("login_overload", messages.console(MessageKey.LOG_LOGIN_OVERLOAD,
                    "n", LoginGate.MAX_IN_FLIGHT, "name", Messages.literal(attempt.name())));
        } else if (!LoginGate.CAUSE_BAD_REQUEST.equals(cause)) {
            // bad_request is neither logged here nor reported to the watch.
            final boolean open = verdict.source() == LoginVerdict.Source.FAIL_OPEN;
            // The throttle key includes the cause, so different causes are throttled separately.
            final boolean printed = log.warn((open ? "fail_open:" : "fail_closed:") + cause,
                    messages.console(open ? MessageKey.LOG_FAIL_OPEN : MessageKey.LOG_FAIL_CLOSED,
                            "cause", messages.english().getOr("cause." + cause, cause),
                            "name", Messages.literal(attempt.name())));
            // The watch is told whether the warning was actually printed, as returned by the
            // throttled log; causes outside LOSS_CAUSES are logged but not reported.
            if (watch != null && LOSS_CAUSES.contains(cause)) watch.lost(printed);
        }
        // A blocked join notifies staff: with the default line when there is no notice, with the
        // notice when it is non-empty, and not at all when it is empty.
        if (!verdict.allow()) {
            // This staff notification is independent of the cause branches above, so overload and
            // bad_request blocks still notify staff.
            final String panelLine = verdict.notice();
            if (panelLine == null) {
                notifyBlocked(LocalizedLine.of(messages.chat(MessageKey.NOTIFY_BLOCKED,
                    "name", Messages.literal(attempt.name()),
                    "reasons", messages.get(MessageKey.REASON_CHECK_FAILED))));
            } else if (!panelLine.isEmpty()) notifyBlocked(LocalizedLine.of(Legacy.translate(panelLine)));
        }
    }

    // ---------- notifications ----------

    /** The verdict's notice and its localized variants, with legacy color codes translated. */
    private static LocalizedLine staffLine(final LoginVerdict v) {
        return new LocalizedLine(v.notice(), v.notices()).map(Legacy::translate);
    }

    private String consoleReasons(final LoginVerdict v) {
        // Console reasons are always rendered against the English messages, whatever localized
        // notices the verdict carries.
        return ReasonLabels.render(v, messages.english());
    }

    /**
     * Throttle decisions happen under the lock; the notification itself goes out on the event
     * executor.
     */
    private void notifyBlocked(final LocalizedLine line) {
        // The decision is captured in a local so that scheduling or sending happens after the
        // monitor is released.
        boolean startSummary = false;
        synchronized (this) {
            // In flood mode the line is discarded and only counted; the next summary reports the
            // count.
            if (flooding) {
                suppressed++;
                return;
            }
            final long now = clock.nanos();
            while (!blocksSent.isEmpty() && now - blocksSent.peekFirst() >= NOTIFY_WINDOW.toNanos()) blocksSent.pollFirst();
            // Example: notices at 0s, 1s, 2s, 3s and 4s fill the window; a sixth at 5s finds five
            // timestamps younger than ten seconds, so it is not sent, flood mode starts with
            // suppressed = 1 and a summary is due at 65s. A notice at 12s would instead find the
            // 0s, 1s and 2s entries pruned and be sent.
            if (blocksSent.size() >= NOTIFY_BURST) {
                flooding = true;
                suppressed = 1;
                startSummary = true;
            } else {
                // Only notices actually sent are recorded, so suppressed ones never extend the
                // window.
                blocksSent.addLast(now);
            }
        }
        if (startSummary) {
            // Only one summary chain runs at a time, because flooding is set under the lock before
            // scheduling and further block notices return early while it is set.
            later.schedule(this::summary, SUMMARY_EVERY.toMillis(), TimeUnit.MILLISECONDS);
        } else {
            // The line is captured by the task and delivered on the event executor; if that
            // executor rejects the task, the notice is dropped.
            events.execute(() -> platform.notifyStaff(Permissions.NOTIFY,
                    line));
        }
    }

    /**
     * Allowed-join notices are throttled independently of block-notice flood suppression, but are
     * still bounded per window.
     */
    private void notifyJoin(final LocalizedLine line) {
        synchronized (this) {
            final long now = clock.nanos();
            while (!joinsSent.isEmpty() && now - joinsSent.peekFirst() >= NOTIFY_WINDOW.toNanos()) joinsSent.pollFirst();
            // A full join window drops the notice; unlike block notices, nothing counts or
            // summarizes these drops.
            if (joinsSent.size() >= NOTIFY_BURST) return;
            joinsSent.addLast(now);
        }
        events.execute(() -> platform.notifyStaff(Permissions.NOTIFY, line));
    }

    /**
     * Each scheduled run drains the counter under the lock. Example: 40 suppressed notices in the
     * first minute send one summary with n = 40 and reschedule; if the next minute brings none, n
     * is 0, flood mode ends and the block window is emptied, so the next block notice is sent at
     * once.
     */
    private void summary() {
        final int n;
        synchronized (this) {
            n = suppressed;
            suppressed = 0;
            if (n == 0) {
                flooding = false;
                blocksSent.clear();
                return;
            }
        }
        // Stay in flood mode and report again next minute while it lasts.
        final String line = messages.chat(MessageKey.NOTIFY_SUMMARY, "n", n);
        events.execute(() -> platform.notifyStaff(Permissions.NOTIFY, line));
        later.schedule(this::summary, SUMMARY_EVERY.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** Swallows rejection from executors that no longer accept work. */
    private static Executor guarded(final Executor executor) {
        return task -> {
            try {
                // Only RejectedExecutionException is absorbed; any other exception from execute
                // still reaches the caller.
                executor.execute(task);
            } catch (final RejectedExecutionException ignored) {
                // Shutting down: the notification is moot.
            }
        };
    }

    /**
     * A scheduler that runs delayed work on the given executor; a cancellation issued before the
     * task runs prevents it from running.
     */
    private static Scheduler delayedOn(final Executor events) {
        // The delayed executor hands the task to this guarded wrapper when the delay ends, so a
        // rejection at that point is swallowed too.
        final Executor target = guarded(events);
        return new Scheduler() {
            @Override
            public Cancellable schedule(final Runnable task, final long delay, final TimeUnit unit) {
                // The flag is checked when the task fires: cancelling does not remove the pending
                // delay, it only turns the eventual run into a no-op.
                final AtomicBoolean cancelled = new AtomicBoolean();
                CompletableFuture.delayedExecutor(delay, unit, target).execute(() -> {
                    if (!cancelled.get()) task.run();
                });
                // compareAndSet makes repeated cancels harmless; cancelling after the task has
                // started does not affect that run.
                return () -> cancelled.compareAndSet(false, true);
            }

            @Override
            public void execute(final Runnable task) {
                // Immediate work skips the delay but still goes through the same guard.
                target.execute(task);
            }
        };
    }
}
