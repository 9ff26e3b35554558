/*
 * Reaches a connection's underlying channel by reflection and hands it to FakeChannels.isFake. The
 * wrapper comes from a public getCh getter through Reflect.call, or else from a declared field
 * named ch on the class or a superclass. Its getHandle then yields the channel. Both lookups are
 * cached per class, so a class without getCh is asked only once.
 */
package com.rallavel.plugin.bungee.compat;

import com.rallavel.plugin.common.compat.FakeChannels;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Whether a connection is one of the proxy's synthetic ones rather than a real client.
 *
 * <p>The underlying channel is reached through a {@code getCh()} accessor or, failing that, a
 * {@code ch} field, and then the wrapper's {@code getHandle()}. Any failure along the way yields a
 * {@code null} channel.</p>
 */
public final class BungeeChannels {

    /**
     * ClassValue computes once per class and caches an empty Optional as well. If setAccessible
     * throws for one class, the search moves on to its superclass instead of stopping.
     */
    private static final ClassValue<Optional<Field>> CH_FIELD = new ClassValue<>() {
        @Override
        protected Optional<Field> computeValue(Class<?> type) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField("ch");
                    f.setAccessible(true);
                    return Optional.of(f);
                } catch (Throwable ignored) {
                    // Keep climbing to the superclass.
                }
            }
            return Optional.empty();
        }
    };

    /** Classes without a {@code getCh()} accessor: asking again is a guaranteed miss and a wasted throw. */
    private static final ConcurrentHashMap<Class<?>, Boolean> GETTER_ABSENT = new ConcurrentHashMap<>();

    private BungeeChannels() {
    }

    /** The underlying channel, or {@code null} when it cannot be reached. */
    public static Object channel(Object connection) {
        if (connection == null) {
            return null;
        }
        try {
            Object wrapper = null;
            // Only NoSuchMethodException marks a class as lacking the getter. Any other failure
            // from getCh goes to the outer catch and returns null without trying the field.
            if (!GETTER_ABSENT.containsKey(connection.getClass())) {
                try {
                    wrapper = Reflect.call(connection, "getCh");
                } catch (NoSuchMethodException absent) {
                    GETTER_ABSENT.put(connection.getClass(), Boolean.TRUE);
                }
            }
            // Reached when getCh is absent or returned null.
            if (wrapper == null) {
                Field f = CH_FIELD.get(connection.getClass()).orElse(null);
                if (f != null) {
                    wrapper = f.get(connection);
                }
            }
            // getHandle must be a public getter on the wrapper's runtime class. Otherwise
            // Reflect.call throws and the catch returns null.
            return wrapper == null ? null : Reflect.call(wrapper, "getHandle");
        } catch (Throwable t) {
            return null;
        }
    }

    /** {@code true} for a proxy-synthetic connection, as judged on its channel. */
    public static boolean isFake(Object connection) {
        // A null channel is passed on as is, so the answer for an unreachable channel is decided
        // by FakeChannels.
        return FakeChannels.isFake(channel(connection));
    }
}
