/*
 * Binds, once at class load, a getter for the instance field fired of the proxy's AsyncEvent
 * class. Callers then poll that AtomicBoolean on a given event until it turns true or a deadline
 * passes. The getter is built only when the field exists, is non-static, is typed AtomicBoolean
 * and can be made accessible. Otherwise FIRED stays null and every wait returns false at once. The
 * wait spins before it starts parking, so a flag that flips quickly is caught without any park.
 */
package com.rallavel.plugin.bungee.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/**
 * Resolves the private {@code fired} flag of BungeeCord's {@code AsyncEvent} so the plugin can wait
 * for an event's {@code postCall} to have run. The flag is resolved once, defensively.
 */
public final class AsyncEvents {

    static final String ASYNC_EVENT = "net.md_5.bungee.api.event.AsyncEvent";

    /** The erased getter shape the {@code fired} handle is adapted to. */
    private static final MethodType GETTER = MethodType.methodType(Object.class, Object.class);

    /** Spin briefly, then park in short steps. */
    private static final int SPINS = 10_000;
    /**
     * Once SPINS rounds have run, each further round parks for 100,000 ns, that is 0.1 ms. The
     * deadline is therefore checked roughly every 0.1 ms, plus any scheduling delay.
     */
    private static final long PARK_NANOS = 100_000L;

    /** Built once; {@code null} means {@link #awaitPostCall} always answers {@code false}. */
    private static final MethodHandle FIRED = firedGetter(AsyncEvents.class.getClassLoader());

    private AsyncEvents() {
    }

    static MethodHandle firedGetter(ClassLoader apiLoader) {
        try {
            Class<?> type = Class.forName(ASYNC_EVENT, false, apiLoader);
            Field fired = type.getDeclaredField("fired");
            // All three checks must pass. A field that is static, has a different type, or cannot
            // be made accessible yields null, not a handle that would fail later.
            if (!Modifier.isStatic(fired.getModifiers()) && fired.getType() == AtomicBoolean.class && fired.trySetAccessible()) {
                // asType erases the handle to (Object)Object, so awaitPostCall can invokeExact it
                // with a plain Object without naming the proxy class.
                return MethodHandles.lookup().unreflectGetter(fired).asType(GETTER);
            }
        } catch (Throwable absent) {
            // A proxy without the field still boots; the flag stays unreachable.
        }
        return null;
    }

    /** {@code true} when the {@code fired} flag could be bound. */
    static boolean supported() {
        return FIRED != null;
    }

    /**
     * Blocks until {@code event}'s {@code postCall} has run, for at most {@code maxNanos}.
     *
     * @return {@code true} if {@code postCall} has run; {@code false} means it had not when the
     *         deadline passed, or that this proxy cannot tell.
     */
    public static boolean awaitPostCall(Object event, long maxNanos) {
        if (FIRED == null || event == null) {
            return false;
        }
        try {
            // A null field value counts as unknown and returns false. An event that is not an
            // AsyncEvent makes the handle throw, and the catch below turns that into false.
            if (!(FIRED.invokeExact(event) instanceof AtomicBoolean fired)) {
                return false;
            }
            long start = System.nanoTime();
            int round = 0;
            while (!fired.get()) {
                // The clock starts after the field is read. A zero or negative maxNanos returns
                // false at once unless the flag is already set. Example: with maxNanos 5,000,000,
                // an unset flag spins 10,000 rounds and then parks until 5 ms have elapsed.
                if (System.nanoTime() - start >= maxNanos) {
                    return false;
                }
                if (round < SPINS) {
                    Thread.onSpinWait();
                } else {
                    LockSupport.parkNanos(PARK_NANOS);
                }
                round++;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
