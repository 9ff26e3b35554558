/*
 * Holds one platform login until a single verdict is applied, then lets the connection continue. A
 * platform subclass supplies deny and resume and gets the rest from a Gate and a Core. apply takes
 * the first non-null verdict under the object lock: an allow goes to Gate.allowed, while a deny
 * calls deny and then Gate.aborted. release runs resume at most once. fail substitutes the gate's
 * fallback verdict and always releases. coreOf and gateOf adapt a running KordonCore, with its
 * LoginGate and LoginHold, to these interfaces.
 */
package com.rallavel.plugin.common.login;

import com.rallavel.plugin.common.KordonCore;
import com.rallavel.plugin.common.util.ThrottledLog;

/**
 * One login held at its connection-time hook until a verdict arrives. The first verdict to reach
 * {@link #apply} wins; later ones, and any after {@link #release}, are ignored. An allow is
 * remembered by the gate, a deny kicks the client and makes the gate forget the connection.
 * Platforms implement {@link #deny} and {@link #resume}.
 */
public abstract class HeldLogin implements LoginHold.Target {

    /** Seen by the core's login gate; normally a {@link LoginGate}. */
    public interface Gate {
        void hold(LoginAttempt attempt, LoginHold.Target target);
        LoginVerdict fallback(LoginAttempt attempt);
        void allowed(LoginAttempt attempt, LoginVerdict verdict);
        void aborted(Object connectionKey);
    }

    /** Blocking {@code KordonLoginCheckedEvent} invocation; null when no one listens there. */
    @FunctionalInterface
    public interface Checker {
        LoginVerdict fire(Object connectionKey, LoginVerdict base, long deadlineNanos);
    }

    /** What a platform hold needs from the running core. */
    public interface Core {
        /** Null while stopped, before activation, or without the login feature. */
        Gate gate();
        LoginVerdict fireChecked(Object connectionKey, LoginVerdict base, long deadlineNanos);
    }

    private final LoginAttempt attempt;
    private final Gate gate;
    private final Core core;
    private final ThrottledLog log;
    /**
     * Fixed once at construction as now plus LoginHold.WATCHDOG (3500 ms), and passed unchanged to
     * every checked-event firing for this login.
     */
    private final long deadlineNanos;
    /**
     * Both flags are read and written only under the object lock; applied is set by the first
     * non-null verdict and released by the first release.
     */
    private boolean applied;
    private boolean released;

    protected HeldLogin(LoginAttempt attempt, Gate gate, Core core, ThrottledLog log) {
        this.attempt = attempt;
        this.gate = gate;
        this.core = core;
        this.log = log;
        // System.nanoTime is monotonic, so the deadline is unaffected by wall-clock changes;
        // compare it by subtraction, not with less-than, because nanoTime values may wrap.
        this.deadlineNanos = System.nanoTime() + LoginHold.WATCHDOG.toNanos();
    }

    public final LoginAttempt attempt() { return attempt; }

    public final long deadlineNanos() { return deadlineNanos; }

    @Override
    public final LoginVerdict fireChecked(LoginVerdict base) {
        // The connection key and the fixed deadline are added here; in coreOf the call goes
        // straight to the Checker.
        return core.fireChecked(attempt.connectionKey(), base, deadlineNanos);
    }

    @Override
    public final synchronized void apply(LoginVerdict verdict) {
        // A null verdict returns without setting applied, so a later real verdict can still take
        // effect; after release, every verdict is dropped.
        if (verdict == null || applied || released) return;
        // Set before calling out, so a re-entrant apply from inside gate or deny code (the lock is
        // re-entrant) finds applied and returns.
        applied = true;
        if (verdict.allow()) {
            // An allow is only remembered here; the client moves on when release calls resume.
            try { gate.allowed(attempt, verdict); }
            catch (Throwable t) { warn("listener.login.allowed", "Kordon: could not remember an allowed login: ", t); }
            return;
        }
        // Kick and forget sit in separate try blocks, so a failing kick still makes the gate drop
        // the connection's remembered state.
        try { deny(verdict.kickMessage()); }
        catch (Throwable t) { warn("listener.login.deny", "Kordon: could not refuse a login: ", t); }
        try { gate.aborted(attempt.connectionKey()); }
        catch (Throwable t) { warn("listener.login.aborted", "Kordon: could not forget a refused login: ", t); }
    }

    @Override
    public final void release() {
        // Only the flag is guarded; resume runs outside the lock, so platform code never runs
        // while holding the monitor that apply needs.
        synchronized (this) {
            if (released) return;
            released = true;
        }
        resume();
    }

    /** The held pipeline fell over: fallback verdict instead of a parked connection. */
    public final void fail(Throwable error) {
        warn("listener.login.hold", "Kordon: login hold failed, fallback applied: ", error);
        try {
            // Through gateOf this is LoginGate.fallback(attempt), which uses the timeout cause;
            // apply ignores it if a verdict was already applied or the hold released.
            apply(gate.fallback(attempt));
        } catch (Throwable t) {
            warn("listener.login.fallback", "Kordon: no fallback verdict, login let through: ", t);
        } finally {
            // The finally block resumes the connection even when the fallback lookup or apply
            // throws, so the client is never left parked.
            release();
        }
    }

    /** Kick the held client with this text. */
    protected abstract void deny(String message);

    /** Let the held connection continue. */
    protected abstract void resume();

    private void warn(String key, String message, Throwable error) {
        // Without a log, warnings are dropped silently.
        if (log == null) return;
        // Every logging failure is swallowed, because warn is called from catch blocks that must
        // not throw again.
        try { log.warn(key, message + error); } catch (Throwable ignored) { }
    }

    /**
     * Core adapter for both platforms: the gate is available only while the core runs, is active
     * and has both a login gate and a login hold wired; the checked event goes through the checker.
     */
    public static Core coreOf(KordonCore core, Checker checker) {
        return new Core() {
            @Override
            public Gate gate() {
                // Checked on every call, not once, so a core that stops or deactivates after
                // construction yields null from then on.
                if (core.stopped() || !core.active()) return null;
                LoginGate loginGate = core.loginGate();
                LoginHold loginHold = core.loginHold();
                if (loginGate == null || loginHold == null) return null;
                // A new adapter is built on each call around the current gate and hold.
                return gateOf(loginGate, loginHold);
            }

            @Override
            public LoginVerdict fireChecked(Object connectionKey, LoginVerdict base, long deadlineNanos) {
                return checker.fire(connectionKey, base, deadlineNanos);
            }
        };
    }

    /** A core-wired gate: holds for the core's {@link LoginHold}, delegates the rest. */
    public static Gate gateOf(LoginGate loginGate, LoginHold loginHold) {
        return new Gate() {
            // hold goes to the LoginHold, while the other three calls go to the LoginGate.
            @Override public void hold(LoginAttempt attempt, LoginHold.Target target) { loginHold.hold(attempt, target); }
            @Override public LoginVerdict fallback(LoginAttempt attempt) { return loginGate.fallback(attempt); }
            @Override public void allowed(LoginAttempt attempt, LoginVerdict verdict) { loginGate.onLoginAllowed(attempt, verdict); }
            @Override public void aborted(Object connectionKey) { loginGate.onLoginAborted(connectionKey); }
        };
    }
}
