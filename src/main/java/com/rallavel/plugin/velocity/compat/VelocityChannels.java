/*
 * Gets a player's connection channel through reflective no-argument getters, so that FakeChannels
 * can judge it. call resolves each method once per concrete class and name. Both hits and misses
 * are cached, so a missing method is never looked up twice; a cached miss throws
 * NoSuchMethodException, which channel turns into null.
 */
package com.rallavel.plugin.velocity.compat;

import com.rallavel.plugin.common.compat.FakeChannels;
import com.velocitypowered.api.proxy.Player;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reaches the channel of a Velocity player through getConnection and getChannel, looked up by
 * reflection. The calls are cached as method handles per class and any failure yields null.
 */
public final class VelocityChannels {

    /**
     * Every handle is adapted to take and return Object, which lets call use invokeExact without
     * knowing the real receiver or return types.
     */
    private static final MethodType GETTER = MethodType.methodType(Object.class, Object.class);

    /**
     * ClassValue keys by concrete class, so each implementation class gets its own map from method
     * name to a cached handle or an empty Optional.
     */
    private static final ClassValue<ConcurrentHashMap<String, Optional<MethodHandle>>> GETTERS =
            new ClassValue<>() {
                @Override
                protected ConcurrentHashMap<String, Optional<MethodHandle>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };

    private VelocityChannels() {}

    // Null when there is no player or the channel cannot be reached.
    public static Object channel(Player player) {
        if (player == null) {
            return null;
        }
        try {
            Object connection = call(player, "getConnection");
            // A null connection ends the chain early; any exception from either getter also ends
            // in null.
            return connection == null ? null : call(connection, "getChannel");
        } catch (Throwable t) {
            return null;
        }
    }

    /** Whether the player's channel is a fake one, as judged by {@link FakeChannels}. */
    public static boolean isFake(Player player) {
        // A null channel is passed on as well, and FakeChannels decides what that means.
        return FakeChannels.isFake(channel(player));
    }

    private static Object call(Object target, String name) throws Throwable {
        MethodHandle handle = GETTERS.get(target.getClass())
                .computeIfAbsent(name, n -> Optional.ofNullable(resolve(target.getClass(), n)))
                .orElse(null);
        if (handle == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "." + name + "()");
        }
        return handle.invokeExact(target);
    }

    private static MethodHandle resolve(Class<?> type, String name) {
        try {
            Method m = type.getMethod(name);
            // Static and void methods are rejected because the handle must take the target as its
            // only argument and yield a value.
            if (Modifier.isStatic(m.getModifiers()) || m.getReturnType() == void.class) {
                return null;
            }
            // publicLookup only grants access to public members of accessible classes. Anything it
            // cannot unreflect lands in the catch and becomes a cached miss.
            return MethodHandles.publicLookup().unreflect(m).asType(GETTER);
        } catch (Throwable absent) {
            return null;
        }
    }
}
