/*
 * Coordinates held logins. hold registers a Hold, arms a 3500 ms watchdog on the login timer,
 * calls LoginGate.check, and handles the result on the login executor. The first of verdict,
 * watchdog, executor rejection or shutdown to win the compareAndSet on the Hold's done flag calls
 * finish. finish cancels the watchdog, applies the verdict to the Target, releases it, removes the
 * hold and may report it. Later arrivals only report a late verdict or do nothing. After
 * releaseAll, new holds resolve at once with the fallback.
 */
package com.rallavel.plugin.common.login;

import com.rallavel.plugin.common.util.Scheduler;
import com.rallavel.plugin.common.util.ThrottledLog;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds connecting players until the gate delivers a verdict. The verdict is handled on the login
 * executor; a watchdog resolves a hold that gets no verdict in time with the fallback verdict, so
 * a held client is always released.
 */
public final class LoginHold {

    /** Watchdog time limit for one hold, from its creation to applying the verdict. */
    public static final long WATCHDOG_MILLIS = 3500L;
    /**
     * 500 ms longer than LoginGate.TIMEOUT, so the gate's own timeout fallback normally arrives
     * before the watchdog fires.
     */
    public static final Duration WATCHDOG = Duration.ofMillis(WATCHDOG_MILLIS);

    /** What a held connection needs on the platform side. */
    public interface Target {
        /** Fires the checked event with the resolved verdict; null if nobody listens. */
        LoginVerdict fireChecked(LoginVerdict base);

        /** Applies the final verdict: a deny kicks, an allow confirms. */
        void apply(LoginVerdict verdict);

        /** Lets the held connection continue; called after {@link #apply}. */
        void release();
    }

    private final LoginGate gate;
    private final LoginReporter reporter;
    private final Scheduler loginTimer;
    private final Executor loginExecutor;
    private final ThrottledLog log;

    /**
     * Open holds, touched concurrently by hold callers, the executor and the timer; finish removes
     * each one.
     */
    private final Set<Hold> pending = ConcurrentHashMap.newKeySet();
    /** Set by {@link #releaseAll}: later holds turn into a direct fallback instead of stranding clients. */
    private volatile boolean closed;

    public LoginHold(LoginGate gate, LoginReporter reporter, Scheduler loginTimer,
                     Executor loginExecutor, ThrottledLog log) {
        this.gate = gate;
        this.reporter = reporter;
        this.loginTimer = loginTimer;
        this.loginExecutor = loginExecutor;
        this.log = log;
    }

    /**
     * done decides which path finishes the hold; watchdog is volatile because it is set after
     * scheduling and read by finish, possibly on another thread.
     */
    private static final class Hold {
        final LoginAttempt attempt;
        final Target target;
        final AtomicBoolean done = new AtomicBoolean();
        /**
         * Stays null if scheduling threw or has not returned yet; finish then has nothing to
         * cancel.
         */
        volatile Scheduler.Cancellable watchdog;
        Hold(LoginAttempt attempt, Target target) { this.attempt = attempt; this.target = target; }
    }

    /**
     * Holds the connection of this player and applies the gate's verdict once it arrives.
     * Returns immediately; on error or watchdog timeout the hold is resolved with the fallback
     * verdict and the held client is released.
     */
    public void hold(LoginAttempt a, Target target) {
        Hold h = new Hold(a, target);
        // Added before the closed check: a releaseAll racing with this call either sees the hold
        // in its snapshot or is seen here through closed.
        pending.add(h);
        if (closed) {  // after the shutdown drain nobody would release a client held here
            // Shutdown fallbacks are not reported.
            if (h.done.compareAndSet(false, true)) finish(h, safeFallback(h), false);
            return;
        }
        try {
            // The watchdog is armed before the check, so it bounds even a check that never
            // completes.
            h.watchdog = loginTimer.schedule(() -> watchdog(h), WATCHDOG_MILLIS, TimeUnit.MILLISECONDS);
            CompletableFuture<LoginVerdict> verdict = gate.check(a);
            // The verdict is handled on the login executor.
            verdict.whenCompleteAsync((v, error) -> verdict(h, v, error), task -> {
                // Run through this wrapper so an executor rejecting work during shutdown falls
                // back on the completing thread instead of dropping the verdict.
                try {
                    loginExecutor.execute(task);
                } catch (RejectedExecutionException stopping) {
                    fallbackNow(h);  // executor already shut down: hold fallback instead
                }
            });
        } catch (Throwable t) {
            log.debug(() -> "login hold failed, fallback applied: " + t);
            // Anything thrown while arming or checking ends the hold at once with a reported
            // fallback.
            fallbackNow(h);
        }
    }

    /**
     * Shutdown cleanup: marks the hold closed and resolves all still open holds with the
     * fallback verdict, releasing the held clients without reporting them.
     */
    public void releaseAll() {
        // Closed is set before draining, so holds arriving later fall back by themselves.
        closed = true;
        // A snapshot array is iterated because finish removes entries from the set.
        for (Hold h : pending.toArray(new Hold[0])) {
            if (h.done.compareAndSet(false, true)) finish(h, safeFallback(h), false);
        }
    }

    /** Holds still open - for tests and status. */
    public int pending() { return pending.size(); }

    private void verdict(Hold h, LoginVerdict v, Throwable error) {
        // An early check so that the checked event is not fired for a hold already decided.
        if (h.done.get()) {
            reporter.lateVerdict(h.attempt);  // already decided, the verdict comes too late
            return;
        }
        // An error or a null verdict turns into the gate's fallback.
        LoginVerdict verdict = error == null && v != null ? v : safeFallback(h);
        // The checked event may replace the verdict; if it fails, the verdict stays.
        LoginVerdict fin = verdict;
        try {
            // The event runs outside the done flag, so the watchdog may win meanwhile; then the
            // result is reported as late.
            LoginVerdict fired = h.target.fireChecked(verdict);
            if (fired != null) fin = fired;
        } catch (Throwable t) {
            log.debug(() -> "KordonLoginCheckedEvent failed, the verdict stays: " + t);
        }
        if (h.done.compareAndSet(false, true)) finish(h, fin, true);
        else reporter.lateVerdict(h.attempt);  // decided during the event handling
    }

    private void watchdog(Hold h) {
        // Timer path: a reported fallback, only if nothing decided first.
        if (h.done.compareAndSet(false, true)) finish(h, safeFallback(h), true);
    }

    private void fallbackNow(Hold h) {
        // Used when the executor rejects the verdict task or arming the hold fails.
        if (h.done.compareAndSet(false, true)) finish(h, safeFallback(h), true);
    }

    /** Cancels the watchdog, applies the verdict, releases the client and optionally reports it. */
    private void finish(Hold h, LoginVerdict verdict, boolean report) {
        Scheduler.Cancellable w = h.watchdog;  // null when scheduling did not happen
        // Cancelling stops a watchdog that would otherwise fire later and find done already set.
        if (w != null) w.cancel();
        // apply + release always follow - whatever throws in between must not cost the client
        try { h.target.apply(verdict); }
        catch (Throwable t) { log.debug(() -> "login verdict not applied: " + t); }
        // Release runs even when apply threw, so the client always continues.
        try { h.target.release(); }
        catch (Throwable t) { log.debug(() -> "login intent not released: " + t); }
        // Removal comes after apply and release, so pending() counts a hold until its client is
        // released.
        pending.remove(h);
        // Reported with the verdict actually applied, including one replaced by the checked event.
        if (report) reporter.report(h.attempt, verdict);
    }

    private LoginVerdict safeFallback(Hold h) {
        try {
            // Any throw from the gate turns into a fail-open allow with the timeout reason.
            return gate.fallback(h.attempt);
        } catch (Throwable t) {
            // A broken fallback must not cost the client the login.
            return new LoginVerdict(true, null, LoginVerdict.Source.FAIL_OPEN,
                    null, null, List.of(LoginGate.CAUSE_TIMEOUT), false, null);
        }
    }
}
