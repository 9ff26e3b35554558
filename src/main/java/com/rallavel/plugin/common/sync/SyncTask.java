/*
 * Runs a single-flight, self-rescheduling loop that moves queued session events from the session
 * tracker to the API, with an occasional roster snapshot attached. Every pass goes through one
 * scheduled slot: schedule stamps it with a sequence number, fire checks that number and the
 * running flag, runOnce drains a batch and dispatches it, and complete routes the one winning
 * answer (the API reply or the 30-second time guard) to succeeded or failed, which each schedule
 * the next slot. Heartbeats switch the pipeline on and off through onHeartbeat. Nudges pull a
 * pending run earlier. finalSync joins any in-flight attempt before sending one last stopping
 * batch on the calling thread. All flags, caps and the slot share one lock, while tracker and API
 * calls are made outside it.
 */
package com.rallavel.plugin.common.sync;

import com.rallavel.plugin.common.api.ApiResult;
import com.rallavel.plugin.common.api.KordonApi;
import com.rallavel.plugin.common.api.dto.SyncEvent;
import com.rallavel.plugin.common.api.dto.SyncRequest;
import com.rallavel.plugin.common.api.dto.SyncResponse;
import com.rallavel.plugin.common.heartbeat.ConnectionWatch;
import com.rallavel.plugin.common.install.ApiBase;
import com.rallavel.plugin.common.install.Credentials;
import com.rallavel.plugin.common.kick.KickExecutor;
import com.rallavel.plugin.common.platform.Platform;
import com.rallavel.plugin.common.session.SessionEvent;
import com.rallavel.plugin.common.session.SessionTracker;
import com.rallavel.plugin.common.session.SyncBatch;
import com.rallavel.plugin.common.state.ConnectionState;
import com.rallavel.plugin.common.state.ConnectionStateHolder;
import com.rallavel.plugin.common.state.ServerSettings;
import com.rallavel.plugin.common.state.SettingsHolder;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.util.Backoff;
import com.rallavel.plugin.common.util.Clock;
import com.rallavel.plugin.common.util.Scheduler;
import com.rallavel.plugin.common.util.ThrottledLog;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * The agent's one sync pipeline: drains the {@link SessionTracker}'s queue and sends it to the API.
 * <p>
 * A single-flight job on the shared {@link Scheduler}: a fire builds the request, dispatches it,
 * and the answer drives the next scheduled fire. There is never more than one sync in flight.
 *
 * <p>A roster snapshot rides along with a regular sync when it is due or requested.
 *
 * <p>Thread model: the pipeline state fields are guarded by {@code lock}.
 */
public final class SyncTask {

    /** The time guard: a sync still unanswered after this is handled as a timeout so it cannot wedge the pipeline. */
    static final Duration REQUEST_GUARD = Duration.ofSeconds(30);

    /** The upper bound of a batch body; the 413 shrink backs down from it. */
    static final int BATCH_MAX_BYTES = 480 * 1024;

    /** The retry shrink's floors — below them there is nowhere left to back down to. */
    static final int MIN_BATCH_BYTES = 32 * 1024;
    /**
     * Example: starting from an advertised bound of 400 events, repeated 413s give 200, 100, 50,
     * and then stay at 50 because max(50, 25) is 50.
     */
    static final int MIN_MAX_EVENTS = 50;

    /** A snapshot is only sent while the tracker holds at most this many sessions. */
    static final int MAX_SNAPSHOT = 10_000;

    /** The delay before a sync resumes: on start and on heartbeat activation. */
    static final long RESUME_MS = 1_000;

    /** The delay before a smaller retry after a 413. */
    static final long RETRY_SMALLER_MS = 1_000;

    /** Throttle key of the failing-sync notice. */
    public static final String LOG_SYNC_FAILING = "log.sync_failing";

    /** Throttle key of the notice that the API redirects the agent to another address. */
    static final String LOG_PANEL_REDIRECT = "log.panel_redirect";

    /** Throttle key of the notice that the queue dropped events. */
    static final String LOG_QUEUE_OVERFLOW = "log.queue_overflow";

    /** No coalesced nudge is due — the sync keeps the interval it is already on. */
    private static final long NO_NUDGE = Long.MAX_VALUE;

    /**
     * What the single scheduled slot will do when it fires — one kind at a time.
     * It is the class's state, not a parameter: heartbeat activation and nudges reason over
     * &quot;what is pending now&quot;.
     */
    private enum Next {
        /** A due sync. */
        RUN,
        /** A retry after a failure. */
        BACKOFF,
        /** A poll-cadence re-check while sync is blocked. */
        CHECK
    }

    /**
     * Collaborators are fixed at construction. watch may be null and is checked before each use,
     * while credentials and heartbeatNow are replaced by no-op defaults when null.
     */
    private final KordonApi api;
    private final SessionTracker sessions;
    private final KickExecutor kicks;
    private final SettingsHolder settings;
    private final ConnectionStateHolder state;
    private final Supplier<Credentials> credentials;
    private final ConnectionWatch watch;
    private final Platform platform;
    private final Messages messages;
    private final ThrottledLog log;
    private final Scheduler worker;
    private final Clock clock;
    private final String instance;
    /** Asks the heartbeat owner for an immediate off-interval beat. */
    private final Runnable heartbeatNow;

    /**
     * Guards every mutable pipeline field below, including pacing, backoff and both 413 caps; the
     * tracker and the API are called after the lock is released.
     */
    private final Object lock = new Object();
    /**
     * Supplies the idle interval, nudge delays, snapshot timing, post-success delay and request
     * bounds; every read and change here happens under the lock.
     */
    private final Pacing pacing = new Pacing();
    /**
     * Grows with each next() call and is reset by a success or by a heartbeat activation;
     * onHeartbeat also reads active() to decide whether the pipeline needs waking.
     */
    private final Backoff backoff;

    // The lock-guarded pipeline state.
    private boolean started;
    /**
     * Set by halt and never cleared: schedule refuses to queue anything afterward, and fire,
     * runOnce and complete all stop when they see it.
     */
    private boolean halted;
    /** A fire or its answer is being handled. */
    private boolean running;
    /** An auth, account or configuration refusal was seen: blocked until the heartbeat advertises sync again. */
    private boolean paused;
    /** The panel runs without the sync feature: nothing is assembled, nothing sent. */
    private boolean featureOff;
    /** The heartbeat advertised the sync feature. */
    private boolean advertised;
    /** The cadence the heartbeat advertised last — applied only when it changes. */
    private ServerSettings.SyncPacing heartbeatPacing;
    /** The one scheduled slot — sync fires and poll-cadence re-checks share it, one at a time. */
    private Scheduler.Cancellable pending;
    /** When {@link #pending} fires — lets a nudge pull a sync earlier instead of adding a later one. */
    private long pendingDueNanos;
    /**
     * Kind of the current slot, null when none is pending; nudges only move a RUN, and onHeartbeat
     * treats a CHECK as a blocked pipeline to wake.
     */
    private Next pendingKind;
    /**
     * Incremented by every schedule call. A fire whose captured number no longer matches was
     * superseded, which also covers a cancel that came too late to stop an already started task.
     */
    private long scheduleSeq;
    /**
     * Earliest nudge target recorded while a request was in flight; fire resets it to NO_NUDGE and
     * succeeded turns it into a remaining delay for the follow-up sync.
     */
    private long nudgeDeadlineNanos = NO_NUDGE;
    /** The learned 413 shrink of the request bounds (lowered by {@link #tooLarge}). */
    private int maxEventsCap = Integer.MAX_VALUE;
    /**
     * Both caps start at their maximum and are only lowered, in tooLarge; nothing in this class
     * raises them again.
     */
    private int maxBytesCap = BATCH_MAX_BYTES;
    /** The in-flight request for the final sync to join (guarded by {@code lock}). */
    private Attempt lastAttempt;
    /** The settingsVersion a heartbeat was already requested for. */
    private String requestedVersion;
    /** The drops already made visible to the console; a rising count gets its own notice. */
    private long lastDropped;
    /** A stretch of failures is open: the first success resets the {@code log.sync_failing} throttle. */
    private boolean failing;

    /**
     * Public entry point that supplies a fresh Backoff; the package-private overload below accepts
     * one directly.
     */
    public SyncTask(
            KordonApi api,
            SessionTracker sessions,
            KickExecutor kicks,
            SettingsHolder settings,
            ConnectionStateHolder state,
            Supplier<Credentials> credentials,
            ConnectionWatch watch,
            Platform platform,
            Messages messages,
            ThrottledLog log,
            Scheduler worker,
            Clock clock,
            String instance,
            Runnable heartbeatNow) {
        this(api, sessions, kicks, settings, state, credentials, watch, platform, messages, log, worker,
                clock, instance, heartbeatNow, new Backoff());
    }

    SyncTask(
            KordonApi api,
            SessionTracker sessions,
            KickExecutor kicks,
            SettingsHolder settings,
            ConnectionStateHolder state,
            Supplier<Credentials> credentials,
            ConnectionWatch watch,
            Platform platform,
            Messages messages,
            ThrottledLog log,
            Scheduler worker,
            Clock clock,
            String instance,
            Runnable heartbeatNow,
            Backoff backoff) {
        // Required collaborators fail fast, with the parameter name as the exception message.
        this.api = Objects.requireNonNull(api, "api");
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.kicks = Objects.requireNonNull(kicks, "kicks");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.state = Objects.requireNonNull(state, "state");
        // A null supplier falls back to Credentials.NONE, so apiOrigin and the redirect notice can
        // call get() without a check.
        this.credentials = credentials == null ? () -> Credentials.NONE : credentials;
        // watch alone stays nullable; succeeded and lost test it before each call.
        this.watch = watch;
        this.platform = Objects.requireNonNull(platform, "platform");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.log = Objects.requireNonNull(log, "log");
        this.worker = Objects.requireNonNull(worker, "worker");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.instance = Objects.requireNonNull(instance, "instance");
        // A null callback becomes a no-op, so UNAUTHORIZED handling and the settings-version check
        // can run it unconditionally.
        this.heartbeatNow = heartbeatNow == null ? () -> { } : heartbeatNow;
        this.backoff = Objects.requireNonNull(backoff, "backoff");
    }

    // ---- Lifecycle and inputs --------------------------------------------------------------

    /** Begins the sync cycle. */
    public void start() {
        synchronized (lock) {
            // A second start, or a start after halt, is ignored, so the slot is seeded only once.
            if (started || halted) {
                return;
            }
            started = true;
            // Sendable: the first sync runs shortly. Otherwise a re-check waits until it is.
            if (sendable()) {
                schedule(RESUME_MS, Next.RUN);
            } else {
                // Not sendable yet: a CHECK at the idle cadence keeps the slot alive, and a later
                // heartbeat activation replaces it with a RUN one second out.
                schedule(pacing.idleIntervalMillis(), Next.CHECK);
            }
        }
    }

    /**
     * A session event was produced: an earlier sync is wanted. Only a pending sync is pulled
     * earlier; an in-flight sync records the deadline for its follow-up, and backoff or re-check
     * waits are left alone. The pacing decides the coalesce window.
     */
    public void nudge(SessionEvent.Kind kind) {
        if (kind == null) {
            return;
        }
        final int queued = sessions.queued(); // read before taking the task lock
        // Time is read before the lock, so the target is measured from when the nudge arrived
        // rather than from when the lock was won.
        final long now = clock.nanos();
        synchronized (lock) {
            if (!started || halted) {
                return;
            }
            // Example: if pacing returns 200 ms for this kind and queue size, a RUN due in 5 s is
            // rescheduled to fire in 200 ms, while a RUN already due in 100 ms is kept.
            final long target = now + pacing.nudgeDelayMillis(kind, queued) * 1_000_000L;
            if (inFlight()) {
                // Nothing can be scheduled before the answer arrives: the follow-up sync honours
                // this deadline instead.
                nudgeDeadlineNanos = Math.min(nudgeDeadlineNanos, target);
                return;
            }
            // A backoff or poll wait, or a sync already due sooner, is never pulled earlier.
            if (pending == null || pendingKind != Next.RUN || pendingDueNanos <= target) {
                return;
            }
            // The remaining delay is rounded down to whole milliseconds and clamped at zero;
            // schedule replaces the slot and bumps the sequence, so the old RUN is ignored if it
            // has already started.
            schedule(Math.max(0, (target - now) / 1_000_000L), Next.RUN);
        }
    }

    /**
     * Applies the heartbeat's sync settings: without sync pacing the feature goes off and the
     * queue is cleared; with it the pipeline is (re)activated, resetting the backoff and waking a
     * sync when it was blocked or waiting.
     */
    public void onHeartbeat(ServerSettings settings) {
        if (settings == null) {
            return;
        }
        // Read before the lock; a null pacing is the only signal here that the feature is off.
        final ServerSettings.SyncPacing advertisedPacing = settings.sync();
        boolean deactivated = false;
        boolean announceFeatureOff = false;
        synchronized (lock) {
            if (halted) {
                return;
            }
            if (advertisedPacing == null) {
                // Panel without the feature: drop the queue and forget the snapshot timing.
                if (!featureOff) {
                    // Only the on-to-off transition acts, so repeated featureless heartbeats
                    // neither clear the queue nor warn again.
                    featureOff = true;
                    deactivated = true;
                    announceFeatureOff = advertised && !settings.legacyPanel();
                    advertised = false;
                    pacing.resetSnapshot();
                }
            } else {
                // Coming back from off, unadvertised, paused, backoff or a re-check: reset the
                // backoff and wake a sync.
                final boolean activated = featureOff || !advertised || paused || backoff.active()
                        || pendingKind == Next.CHECK;
                // The flags are overwritten only after activated was computed, because that check
                // needs their previous values.
                featureOff = false;
                advertised = true;
                paused = false;
                // Applied under the lock so a changed cadence reaches pacing before any wake-up is
                // scheduled; the very same pacing object is skipped.
                applyHeartbeatPacing(advertisedPacing);
                if (activated) {
                    backoff.reset();
                    // An in-flight sync schedules its own follow-up; otherwise sync within a second.
                    if (started && !inFlight()) {
                        // Example: a RUN pending in 400 ms is left alone, while a RUN due in 10 s,
                        // a BACKOFF or a CHECK is replaced by a RUN in RESUME_MS.
                        final long wake = clock.nanos() + RESUME_MS * 1_000_000L;
                        if (pending == null || pendingKind != Next.RUN || pendingDueNanos > wake) {
                            schedule(RESUME_MS, Next.RUN);
                        }
                    }
                }
            }
        }
        // The queue is cleared after the lock is released, so the tracker is not called while the
        // task lock is held.
        if (deactivated) {
            sessions.clearQueue();
        }
        // Announced only when the feature had been advertised and the panel is not a legacy one.
        if (announceFeatureOff) {
            // The feature name comes from the English message set and fills the feature
            // placeholder of the console line.
            log.warn(messages.console(MessageKey.LOG_FEATURE_OFF, "feature",
                    messages.english().get(MessageKey.FEATURE_SYNC)));
        }
    }

    /**
     * Stops the timed pipeline: cancels the pending slot and schedules nothing more. A request
     * already in flight finishes on its own.
     */
    public void halt() {
        synchronized (lock) {
            // Because halted is never cleared, neither start nor a heartbeat can revive the timed
            // pipeline afterward.
            halted = true;
            cancelPending();
        }
    }

    /**
     * One bounded, synchronous last sync: halts the timed pipeline, waits up to half of
     * {@code budget} for an in-flight sync (committing it on success), then sends a final batch
     * marked as stopping and waits for its answer within the rest of the budget. Runs on the
     * calling thread. Returns whether the API accepted it.
     */
    public boolean finalSync(Duration budget) {
        // Halting first stops new slots from firing, so only an already dispatched attempt can
        // compete with the final request.
        halt();
        // A null, zero or negative budget returns false without sending, although the pipeline has
        // already been halted.
        if (budget == null || budget.isNegative() || budget.isZero()) {
            return false;
        }
        // The real wait uses System.nanoTime; the injected clock is used only to age the events
        // and the snapshot.
        final long deadline = System.nanoTime() + budget.toNanos();
        final int maxEvents;
        final int maxBytes;
        final Attempt previous;
        synchronized (lock) {
            if (!started || paused || featureOff || !sendable()) {
                return false;  // not started, paused, feature off or not connected: nothing to send
            }
            maxEvents = maxEvents();
            maxBytes = maxBytes();
            // Captured under the lock, but the worker may still be handling its answer at the same
            // time; commitOnce makes that overlap harmless to the queue.
            previous = lastAttempt;
        }
        if (previous != null) {
            // Example: with a 4 s budget, up to 2 s goes to the previous request, and the final
            // request gets whatever is left of the 4 s deadline, never less than 1 ns.
            awaitInFlight(previous, budget.toNanos() / 2);
        }
        // A snapshot rides along only while the roster is small enough.
        final boolean fits = sessions.size() <= MAX_SNAPSHOT;
        final long takenAt = clock.nanos();
        // Only ok() of the answer is looked at below: no commit, kicks, resync or pacing follow
        // the final request.
        final SyncBatch batch = sessions.takeBatch(maxEvents, maxBytes, fits);
        final SyncRequest request = request(batch, takenAt, true);
        try {
            final long left = Math.max(1, deadline - System.nanoTime());
            // A failed API future and an expired wait both land in the catch blocks below and
            // return false.
            final ApiResult<SyncResponse> result = api.sync(request).get(left, TimeUnit.NANOSECONDS);
            return result != null && result.ok();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see it.
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException | RuntimeException e) {
            log.debug(() -> "Kordon: final sync not answered: " + e);
            return false;
        }
    }

    /**
     * Waits for the in-flight request's answer and commits its batch on success; the commit
     * happens once, even when the worker's own handling reaches it too.
     */
    private void awaitInFlight(Attempt a, long maxNanos) {
        try {
            // Waits at least 1 ns, so a zero half-budget still picks up an answer that is already
            // complete.
            final ApiResult<SyncResponse> result = a.answer().get(Math.max(1, maxNanos), TimeUnit.NANOSECONDS);
            // Only a 2xx with a body commits; any other answer leaves the batch to the worker's
            // own handling of the same attempt.
            if (result != null && result.ok() && result.body() != null) {
                commitOnce(a);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException | RuntimeException e) {
            log.debug(() -> "Kordon: the last sync did not answer before the final one: " + e);
        }
    }

    // ---- The single-flight pipeline --------------------------------------------------------

    /** Everything one dispatched request carries through its return path. */
    private record Attempt(
            SyncBatch batch,
            boolean snapshotDue,
            long takenAtNanos,
            int queuedBefore,
            AtomicBoolean handled,
            Scheduler.Cancellable[] guard,
            /** The API's answer, for the final sync to join. */
            CompletableFuture<ApiResult<SyncResponse>> answer,
            /** The commit happens exactly once per attempt — the final sync and the worker
             *  answer both reach it. */
            AtomicBoolean committed) {
    }

    /** Drops the drained events from the queue — at most once per attempt, from whichever side answers first. */
    private void commitOnce(Attempt a) {
        // The first caller to flip the flag commits and the other does nothing, so the drained
        // events are removed from the queue once, whether finalSync or succeeded gets there first.
        if (a.committed().compareAndSet(false, true)) {
            sessions.commit(a.batch().drained());
        }
    }

    /** Schedules the next slot of the given kind after {@code delayMillis}, replacing any pending one; nothing once halted. */
    private void schedule(long delayMillis, Next kind) {
        // Callers hold the lock. Once halted the slot stays empty, and complete's final CHECK also
        // respects this.
        if (halted) {
            return;
        }
        cancelPending();
        // The scheduled task captures this number, so fire can recognise a superseded slot even
        // when cancel came too late.
        final long seq = ++scheduleSeq;
        final long delay = Math.max(0, delayMillis);
        pendingKind = kind;
        // Stored in clock nanos for nudge and heartbeat comparisons; example: a 1,000 ms delay
        // scheduled at clock time T is stored as T plus 1,000,000,000.
        pendingDueNanos = clock.nanos() + delay * 1_000_000L;
        pending = worker.schedule(() -> fire(seq), delay, TimeUnit.MILLISECONDS);
    }

    private void cancelPending() {
        // Cancel is not the only protection: a task that already started still reaches fire, where
        // the sequence or halted check drops it.
        if (pending != null) {
            pending.cancel();
        }
        pending = null;
        pendingKind = null;
    }

    /** A request is on the wire (or its answer is being handled): the slot stays clear, the cycle continues from there. */
    private boolean inFlight() {
        // running with an empty slot means the answer path owns the next schedule; a pending slot
        // while running means runOnce or a failure path has already scheduled it.
        return running && pending == null;
    }

    /**
     * One scheduled slot: runs if it is still the current one and nothing is running.
     * {@link #runOnce} reports whether a request went on the wire — only then does
     * {@code running} stay set, for the answer to clear.
     */
    private void fire(long seq) {
        // Starts false so that an exception thrown by runOnce still clears running in the finally
        // block.
        boolean inFlight;
        synchronized (lock) {
            // A stale sequence, a halt or an overlapping run makes this fire a no-op.
            if (seq != scheduleSeq || halted || running) {
                return;
            }
            pending = null;
            pendingKind = null;
            running = true;
            // Nudges arriving from here on are recorded for this pass's follow-up instead of
            // moving a slot.
            nudgeDeadlineNanos = NO_NUDGE;
            inFlight = false;
        }
        try {
            inFlight = runOnce();
        } catch (RuntimeException e) {
            log.warn("sync.run", "Kordon: sync run failed: " + e);
            synchronized (lock) {
                // An exception before dispatch counts as a failure and grows the backoff; the lock
                // is needed because schedule changes slot state.
                schedule(backoff.next().toMillis(), Next.BACKOFF);
            }
        } finally {
            // Only a dispatched request keeps running set. A blocked pass, a halt or an exception
            // clears it here, and complete clears it for a dispatched one.
            if (!inFlight) {
                synchronized (lock) {
                    running = false;
                }
            }
        }
    }

    /**
     * Drains one batch and sends it. Returns whether a request went on the wire; a blocked
     * pipeline schedules a re-check instead.
     */
    private boolean runOnce() {
        final boolean off;
        synchronized (lock) {
            if (halted) {
                return false;
            }
            // Evaluated once under the lock; the tracker calls that follow run after it is
            // released.
            off = paused || featureOff || !sendable();
            if (off) {
                // Blocked: re-check at the idle cadence instead of syncing.
                schedule(pacing.idleIntervalMillis(), Next.CHECK);
            }
        }
        if (off) {
            // featureOff is read again under the lock because a heartbeat may have changed it
            // after the lock was dropped.
            if (featureOffNow()) {
                // Feature off: the queued events are dropped.
                sessions.clearQueue();
            } else {
                reportOverflow();
            }
            return false;
        }

        // Runs before each send, so a rising drop count is reported even while syncs succeed.
        reportOverflow();
        final long now = clock.nanos();
        // A requested snapshot goes ahead of its interval; a roster above MAX_SNAPSHOT sends none.
        final boolean requested = sessions.snapshotRequested();
        final boolean fits = sessions.size() <= MAX_SNAPSHOT;
        final boolean snapshotDue;
        final int maxEvents;
        final int maxBytes;
        synchronized (lock) {
            // Re-applies the held settings' pacing before the bounds are computed, so a cadence
            // change applies to this batch; the same object is a no-op.
            applyHeartbeatPacing(settings.get().sync());
            // Example: a snapshot interval not yet due but a requested snapshot with 8,000
            // sessions gives true; the same request with 12,000 sessions gives false.
            snapshotDue = (pacing.snapshotDue(now) || requested) && fits;
            maxEvents = maxEvents();
            maxBytes = maxBytes();
        }

        if (snapshotDue) {
            // Sweep sessions that no longer match an online player before the roster is taken.
            sessions.sweepGhosts(platform.onlinePlayers());
        }

        // Queue length before the take; succeeded compares it with the drained count to detect a
        // backlog.
        final int queuedBefore = sessions.queued();
        final long takenAt = clock.nanos();
        // The batch is drained but not yet committed: the answer decides whether it is committed,
        // released or dropped.
        final SyncBatch batch = sessions.takeBatch(maxEvents, maxBytes, snapshotDue);

        final SyncRequest request = request(batch, takenAt, false);
        final Attempt attempt = new Attempt(batch, snapshotDue, takenAt, queuedBefore,
                new AtomicBoolean(), new Scheduler.Cancellable[1],
                new CompletableFuture<>(), new AtomicBoolean());
        synchronized (lock) {
            // A halt that landed during batch assembly abandons the send, and fire's finally then
            // clears running.
            if (halted) {
                return false;
            }
            lastAttempt = attempt; // set before sending: the final sync joins this exact request
        }
        // Armed before sending, so even an API call that never completes reaches complete as a
        // TIMEOUT after REQUEST_GUARD.
        attempt.guard()[0] = worker.schedule(
                () -> complete(attempt, ApiResult.noAnswer(ApiResult.Outcome.TIMEOUT)),
                REQUEST_GUARD.toMillis(), TimeUnit.MILLISECONDS);
        CompletableFuture<ApiResult<SyncResponse>> future;
        try {
            future = api.sync(request);
        } catch (RuntimeException e) {
            // A synchronous throw from the client becomes a NETWORK no-answer, so every dispatch
            // reaches complete through the same path.
            future = CompletableFuture.completedFuture(
                    ApiResult.noAnswer(ApiResult.Outcome.NETWORK));
        }
        future.whenComplete((result, error) -> {
            // An exceptional completion or a null result becomes NETWORK. The answer future is
            // completed first, so finalSync can observe it without waiting for the worker.
            final ApiResult<SyncResponse> answer = error == null && result != null
                    ? result : ApiResult.noAnswer(ApiResult.Outcome.NETWORK);
            attempt.answer().complete(answer);
            // Handling moves to the worker instead of running on the thread that completed the API
            // future.
            worker.execute(() -> complete(attempt, answer));
        });
        // Returning true leaves running set; complete clears it once the answer is handled.
        return true;
    }

    /** Handles the single winning answer (2xx, an API outcome, or the time-guard's no-answer). */
    private void complete(Attempt a, ApiResult<SyncResponse> result) {
        if (!a.handled().compareAndSet(false, true)) {
            return; // the time guard and the API both answered — one wins, one is ignored
        }
        // Cancelling stops the time guard from also firing after the API has already answered.
        final Scheduler.Cancellable guard = a.guard()[0];
        if (guard != null) {
            guard.cancel();
        }
        synchronized (lock) {
            if (halted) {
                // After a halt the answer is not processed; only running is cleared.
                running = false;
                return;
            }
        }
        try {
            // A 2xx without a body goes to failed, which handles it as UNSUPPORTED.
            if (result.ok() && result.body() != null) {
                succeeded(a, result.body());
            } else {
                failed(a, result);
            }
        } catch (RuntimeException e) {
            log.warn("sync.run", "Kordon: sync answer not handled: " + e);
            synchronized (lock) {
                schedule(backoff.next().toMillis(), Next.BACKOFF);
            }
        } finally {
            // Release the runner and make sure some slot is pending.
            synchronized (lock) {
                // Cleared only after handling, so no fire can start a second request while this
                // answer is still being processed.
                running = false;
                // The answered attempt is no longer one for the final sync to join.
                if (lastAttempt == a) {
                    lastAttempt = null;
                }
                // Catch-all: if succeeded or failed ended without scheduling, a CHECK at the idle
                // cadence keeps the loop alive.
                if (pending == null && !halted) {
                    schedule(pacing.idleIntervalMillis(), Next.CHECK);
                }
            }
        }
    }

    /**
     * A 2xx answer: commits the batch, closes a failing stretch, submits the kicks, applies the
     * resync and the settings-version check, then paces the next sync.
     */
    private void succeeded(Attempt a, SyncResponse body) {
        // Committed first, so an exception later in kicks or resync cannot leave the accepted
        // events queued for resending.
        commitOnce(a);
        if (failing) {
            failing = false;
            // Resetting the throttle lets the first notice of the next failing stretch print
            // again.
            log.reset(LOG_SYNC_FAILING);
        }
        if (watch != null) {
            watch.restored();
        }

        // An empty kick list skips the call and counts as zero; afterSuccessMillis only receives
        // whether the count was positive.
        final int newKicks = body.kicks().isEmpty() ? 0 : kicks.submit(body.kicks());

        final SyncResponse.Resync resync = body.resync();
        // Resync is forwarded only when either list has entries.
        if (!resync.unknown().isEmpty() || !resync.closed().isEmpty()) {
            sessions.resync(resync.unknown(), resync.closed());
        }
        // requestedVersion is touched only on this answer path, so no lock is taken here.
        checkSettingsVersion(body.settingsVersion());

        // Example: 300 events queued before the take and 200 drained gives a backlog; 200 queued
        // and 200 drained gives none.
        final boolean backlog = a.queuedBefore() > a.batch().drained();
        // A due snapshot that did not ride along, with no backlog left, is still pending.
        final boolean snapshotPending = a.snapshotDue()
                && a.batch().onlineSids() == null && !backlog;
        // Counts are read before the lock; active says whether any session, queued event or online
        // player exists.
        final boolean active = sessions.size() > 0 || sessions.queued() > 0
                || platform.onlineCount() > 0;
        synchronized (lock) {
            backoff.reset();
            if (a.batch().onlineSids() != null) {
                pacing.snapshotSent(a.takenAtNanos()); // advances only on success
            }
            // The answer's intervals are applied before the delay is computed, so that delay
            // already uses the new cadence.
            pacing.apply(body.syncIntervalSec(), body.idleSyncIntervalSec(), body.snapshotSec());
            // A nudge that arrived while in flight can shorten the wait.
            final long nudge = nudgeDeadlineNanos == NO_NUDGE ? -1
                    : Math.max(0, (nudgeDeadlineNanos - clock.nanos()) / 1_000_000L);
            // Example: a nudge deadline 150 ms away passes 150; with no nudge recorded, -1 is
            // passed.
            schedule(pacing.afterSuccessMillis(backlog, snapshotPending, newKicks > 0, active, nudge), Next.RUN);
        }
    }

    /** Handles a refused or unanswered sync by its outcome. */
    private void failed(Attempt a, ApiResult<SyncResponse> result) {
        final SyncBatch batch = a.batch();
        // An ok result reaches here only without a body, and that case is mapped to UNSUPPORTED.
        final ApiResult.Outcome outcome = result.ok() ? ApiResult.Outcome.UNSUPPORTED : result.outcome();
        switch (outcome) {
            case UNAUTHORIZED, ACCOUNT_DISABLED, NOT_CONFIGURED -> {
                // Paused until the heartbeat advertises sync again; the batch is kept.
                keep(batch);
                synchronized (lock) {
                    // paused blocks both runOnce and finalSync; only a heartbeat that carries sync
                    // pacing clears it.
                    paused = true;
                    schedule(pacing.idleIntervalMillis(), Next.CHECK);
                }
                log.debug(() -> "Kordon: sync paused (" + outcome + ") until the heartbeat succeeds");
                if (outcome == ApiResult.Outcome.UNAUTHORIZED) {
                    // An immediate heartbeat rechecks the credentials.
                    heartbeatNow.run();
                }
            }
            case BAD_REQUEST -> {
                // A retry would be rejected the same way: drop the batch and ask for a fresh snapshot.
                sessions.commit(batch.drained());
                sessions.requestSnapshot();
                // A zero retry-after leaves the delay to the backoff alone.
                retryLater(MessageKey.CAUSE_BAD_REQUEST, 0);
            }
            case TOO_LARGE -> tooLarge(a);
            case RATE_LIMITED -> {
                keep(batch);
                // The server's retry-after seconds go to backoff.next, and the resulting duration
                // becomes the wait.
                retryLater(MessageKey.CAUSE_RATE_LIMITED, result.retryAfterSec());
            }
            case REDIRECT -> {
                // The API redirects to another address: keep the batch and point at the panel URL.
                keep(batch);
                final long delay = retryLater(MessageKey.CAUSE_REDIRECT, 0);
                // The notice shows the configured origin, the redirect target (or ? when none) and
                // the pages URL; whether it printed is passed on to the watch.
                lost(log.warn(LOG_PANEL_REDIRECT, messages.console(MessageKey.LOG_PANEL_REDIRECT,
                        "apiUrl", apiOrigin(),
                        "location", result.redirectOrigin() == null ? "?" : result.redirectOrigin(),
                        "panelUrl", ApiBase.pagesUrl(credentials.get().apiUrl()))));
                log.debug(() -> "Kordon: sync redirected, next try in " + delay + " ms");
            }
            // Server errors keep the batch and back off without shrinking the caps.
            case SERVER_ERROR -> {
                keep(batch);
                retryLater(MessageKey.CAUSE_SERVER_ERROR, 0);
            }
            case NETWORK, TIMEOUT -> {
                // No shrink on a network failure or timeout, only the backoff.
                keep(batch);
                retryLater(MessageKey.CAUSE_NETWORK, 0);
            }
            // Any other outcome, UNSUPPORTED included, keeps the batch and backs off.
            default -> {
                keep(batch);
                retryLater(MessageKey.CAUSE_UNSUPPORTED, 0);
            }
        }
    }

    /**
     * A 413: halves the event and byte caps (floored). A request without events retries with
     * backoff; a batch that can still get smaller (shrunk caps, or a snapshot that rode along)
     * is released for a retry shortly; otherwise it is dropped and a fresh snapshot requested.
     */
    private void tooLarge(Attempt a) {
        final SyncBatch batch = a.batch();
        // A snapshot in the batch means the next request can be smaller even when the caps can
        // shrink no further.
        final boolean hadSnapshot = batch.onlineSids() != null;
        final boolean shrunk;
        synchronized (lock) {
            final int events = maxEvents();
            final int bytes = maxBytes();
            // The effective bound is halved, not the stored cap, so the first 413 starts from the
            // advertised value. Example: 400 events and 480 KiB become 200 and 240 KiB; at 50 and
            // 32 KiB they stay put and shrunk is false.
            maxEventsCap = Math.max(MIN_MAX_EVENTS, events / 2);
            maxBytesCap = Math.max(MIN_BATCH_BYTES, bytes / 2);
            shrunk = maxEventsCap < events || maxBytesCap < bytes;
            if (hadSnapshot) {
                pacing.snapshotSent(a.takenAtNanos()); // the next request goes without the snapshot
            }
        }
        // With no events there is nothing to release; marking the snapshot as sent above lets the
        // retry go without it.
        if (batch.events().isEmpty()) {
            retryLater(MessageKey.CAUSE_TOO_LARGE, 0);
        } else if (hadSnapshot || shrunk) {
            // The events go back to the queue for a smaller request shortly.
            sessions.release();
            // Logs the failing notice with the one-second delay but leaves the backoff as it is,
            // so shrink retries stay quick.
            logFailing(MessageKey.CAUSE_TOO_LARGE, RETRY_SMALLER_MS);
            synchronized (lock) {
                schedule(RETRY_SMALLER_MS, Next.BACKOFF);
            }
        } else {
            // Already at the floors: the batch cannot get smaller, so it is dropped.
            sessions.commit(batch.drained());
            // A fresh snapshot is requested because the committed events were discarded without
            // being sent.
            sessions.requestSnapshot();
            retryLater(MessageKey.CAUSE_TOO_LARGE, 0);
        }
    }

    /** Returns the batch to the queue; a snapshot it carried is requested again. */
    private void keep(SyncBatch batch) {
        // The carried snapshot is requested again because this batch's roster was not accepted.
        sessions.release();
        if (batch.onlineSids() != null) {
            sessions.requestSnapshot();
        }
    }

    /** Schedules a backoff retry (honouring the API's retry-after) and logs the failing notice; returns the delay. */
    private long retryLater(MessageKey cause, int retryAfterSec) {
        final long delay;
        synchronized (lock) {
            // The resulting duration is used both as the schedule delay and, rounded up to
            // seconds, in the failing notice.
            delay = backoff.next(retryAfterSec).toMillis();
            schedule(delay, Next.BACKOFF);
        }
        logFailing(cause, delay);
        return delay;
    }

    /** Opens a failing stretch and warns through the throttled log; the first success resets the throttle. */
    private void logFailing(MessageKey cause, long delayMillis) {
        failing = true; // cleared by the next success
        // Seconds are rounded up and never below 1: a 1,500 ms delay logs 2, a 0 ms delay logs 1.
        lost(log.warn(LOG_SYNC_FAILING, messages.console(MessageKey.LOG_SYNC_FAILING,
                "cause", messages.english().get(cause),
                "sec", Math.max(1, (delayMillis + 999) / 1000))));
    }

    /** Tells the connection watch that sync failed, and whether the notice was printed. */
    private void lost(boolean printed) {
        if (watch != null) {
            // printed tells the watch whether the throttled log actually emitted the notice.
            watch.lost(printed);
        }
    }

    private SyncRequest request(SyncBatch batch, long takenAtNanos, boolean stopping) {
        // One shared instant is used, so every event and the snapshot are aged against the same
        // moment.
        final long now = clock.nanos();
        final List<SyncEvent> events = new ArrayList<>(batch.events().size());
        for (SessionEvent e : batch.events()) {
            events.add(e.toWire(now));
        }
        // The roster snapshot, aged from the moment the batch was taken.
        final SyncRequest.Online online = batch.onlineSids() == null ? null
                : new SyncRequest.Online(
                        SessionEvent.agoMillis(takenAtNanos, now), batch.onlineSids());
        // stopping is true only for the request built by finalSync.
        return new SyncRequest(instance, events, online, stopping);
    }

    /**
     * Sync can be sent once the heartbeat advertised it, the held settings carry sync pacing and
     * the connection state is OK or UNREACHABLE.
     */
    private boolean sendable() {
        // Callers hold the lock. UNREACHABLE still counts as sendable, so attempts continue while
        // the connection is marked unreachable.
        if (!advertised || settings.get().sync() == null) {
            return false;
        }
        final ConnectionState s = state.get();
        return s == ConnectionState.OK || s == ConnectionState.UNREACHABLE;
    }

    /** Reads {@code featureOff} under the lock. */
    private boolean featureOffNow() {
        synchronized (lock) {
            return featureOff;
        }
    }

    /**
     * Adopts the heartbeat's cadence only when it changed, so re-applying the same pacing on every
     * heartbeat does not reset the pacing state.
     */
    private void applyHeartbeatPacing(ServerSettings.SyncPacing fromHeartbeat) {
        // Identity, not equality, is compared: a new pacing object with equal values is applied
        // again.
        if (fromHeartbeat == null || fromHeartbeat == heartbeatPacing) {
            return;
        }
        heartbeatPacing = fromHeartbeat;
        pacing.apply(fromHeartbeat);
    }

    /** The advertised bound and the learned 413 shrink — whichever is lower wins. */
    private int maxEvents() {
        // Example: an advertised 500 with a learned cap of 200 gives 200; before any 413 the cap
        // is Integer.MAX_VALUE and the advertised bound wins.
        return Math.min(pacing.current().maxEvents(), maxEventsCap);
    }

    /**
     * The byte budget: the lowest of {@link #BATCH_MAX_BYTES}, 15/16 of the advertised body limit
     * and the learned 413 shrink.
     */
    private int maxBytes() {
        // Dividing first avoids overflow and rounds down: a 1,048,576-byte limit gives 983,040, so
        // the 491,520 constant wins; a 256,000-byte limit gives 240,000.
        return Math.min(Math.min(BATCH_MAX_BYTES, pacing.current().maxBodyBytes() / 16 * 15), maxBytesCap);
    }

    /** Warns whenever the dropped-event count has risen since the last notice. */
    private void reportOverflow() {
        final long dropped = sessions.droppedEvents();
        // Only an increase warns; an equal or lower count stays silent.
        if (dropped > lastDropped) {
            lastDropped = dropped;
            log.warn(LOG_QUEUE_OVERFLOW, messages.console(MessageKey.LOG_QUEUE_OVERFLOW));
        }
    }

    /**
     * A settingsVersion that differs from the held settings asks for a heartbeat, once per
     * version.
     */
    private void checkSettingsVersion(String version) {
        if (version == null) {
            return;
        }
        // A match clears requestedVersion, so the next mismatch asks for a heartbeat even if it
        // repeats an earlier version.
        if (version.equals(settings.get().settingsVersion())) {
            requestedVersion = null;
            return;
        }
        // Example: answers carrying v2 while the settings hold v1 run heartbeatNow once; further
        // v2 answers do nothing until the settings reach v2 or a v3 appears.
        if (version.equals(requestedVersion)) {
            return;
        }
        requestedVersion = version;
        heartbeatNow.run();
    }

    /** The API origin (scheme and authority) for the console line; "?" when missing or malformed. */
    private String apiOrigin() {
        final String url = credentials.get().apiUrl();
        if (url == null) {
            return "?";
        }
        try {
            // URI.create throws IllegalArgumentException on a malformed string; a relative URL has
            // no scheme or authority and also gives ?.
            final URI uri = URI.create(url);
            if (uri.getScheme() == null || uri.getRawAuthority() == null) {
                return "?";
            }
            // Path, query and fragment are dropped; only the scheme and the raw authority are
            // joined.
            return uri.getScheme() + "://" + uri.getRawAuthority();
        } catch (IllegalArgumentException e) {
            return "?";
        }
    }
}
