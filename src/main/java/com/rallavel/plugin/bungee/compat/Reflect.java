/*
 * Resolves, at class load and through public lookups, handles for three proxy methods that may be
 * absent from the running API. It also builds per-class cached getters that callers invoke by name
 * on arbitrary runtime objects. probe records null for any method that is missing, has the wrong
 * static-ness or will not unreflect. getter and call resolve a public, no-argument, non-void
 * instance method and adapt it to (Object)Object. Lookup errors become null, so callers test a
 * handle before use, and call turns that null into NoSuchMethodException.
 */
package com.rallavel.plugin.bungee.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cached probe of proxy APIs the plugin cannot assume ({@code ProxiedPlayer.getClientBrand},
 * {@code TextComponent.fromLegacy}, {@code LoginEvent.setReason}), plus memoized reflective getters.
 * A missing API yields a {@code null} handle rather than a failure.
 */
public final class Reflect {

    static final String PROXIED_PLAYER = "net.md_5.bungee.api.connection.ProxiedPlayer";
    static final String TEXT_COMPONENT = "net.md_5.bungee.api.chat.TextComponent";
    static final String BASE_COMPONENT = "net.md_5.bungee.api.chat.BaseComponent";
    static final String LOGIN_EVENT = "net.md_5.bungee.api.event.LoginEvent";

    /**
     * The outcome of one probe run; each handle is {@code null} when its API is absent.
     *
     * @param clientBrand      {@code ProxiedPlayer.getClientBrand()}.
     * @param fromLegacy       {@code TextComponent.fromLegacy(String)}.
     * @param loginSetReason   {@code LoginEvent.setReason(BaseComponent)}.
     */
    public record Probes(MethodHandle clientBrand, MethodHandle fromLegacy, MethodHandle loginSetReason) {
    }

    /**
     * Runs during class initialization against this class's own loader. The three public fields
     * below are copied from its result and never change after that.
     */
    private static final Probes PROBES = probe(Reflect.class.getClassLoader());
    public static final MethodHandle CLIENT_BRAND = PROBES.clientBrand();
    public static final MethodHandle FROM_LEGACY = PROBES.fromLegacy();
    public static final MethodHandle LOGIN_SET_REASON = PROBES.loginSetReason();

    /** {@code (Object)Object}: the uniform erased shape {@link #getter} hands back. */
    private static final MethodType GETTER = MethodType.methodType(Object.class, Object.class);

    /** Per-class memo for {@link #getter}, keyed by getter name. */
    private static final ClassValue<ConcurrentHashMap<String, Optional<MethodHandle>>> GETTERS =
            new ClassValue<>() {
                @Override
                protected ConcurrentHashMap<String, Optional<MethodHandle>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };

    private Reflect() {
    }

    public static Probes probe() {
        return PROBES;
    }

    /** Probes the APIs as resolved against {@code apiLoader}. */
    public static Probes probe(ClassLoader apiLoader) {
        // setReason's parameter type has to be loaded before the method can be looked up. Without
        // BaseComponent, the setReason probe is skipped and left null.
        Class<?> baseComponent = type(apiLoader, BASE_COMPONENT);
        return new Probes(
                method(apiLoader, PROXIED_PLAYER, "getClientBrand", false),
                method(apiLoader, TEXT_COMPONENT, "fromLegacy", true, String.class),
                baseComponent == null ? null : method(apiLoader, LOGIN_EVENT, "setReason", false, baseComponent));
    }

    /**
     * An erased getter for {@code name} on {@code type}, resolved once and memoized per class and
     * name. A class without an accessible getter maps to {@code null}, which is cached as well.
     */
    public static MethodHandle getter(Class<?> type, String name) {
        // The Optional wrapper lets a missing getter be cached, since ConcurrentHashMap rejects
        // null values. computeIfAbsent runs resolveGetter once per class and name for as long as
        // that class's map lives.
        return GETTERS.get(type).computeIfAbsent(name, n -> Optional.ofNullable(resolveGetter(type, n))).orElse(null);
    }

    /**
     * Invoke the cached getter {@link #getter} resolves on the target's runtime class.
     *
     * @throws NoSuchMethodException if no such getter exists on the runtime class.
     */
    public static Object call(Object target, String name) throws Throwable {
        // The runtime class picks the getter, not the declared type, so objects of different
        // classes get separate cache entries.
        MethodHandle handle = getter(target.getClass(), name);
        if (handle == null) {
            throw new NoSuchMethodException(target.getClass().getName() + '.' + name + "()");
        }
        // invokeExact fits because every handle from getter has been adapted to (Object)Object,
        // and both target and result are typed Object here.
        return handle.invokeExact(target);
    }

    /** The class named {@code name}, or {@code null} when the loader does not carry it. */
    private static Class<?> type(ClassLoader loader, String name) {
        try {
            // Passing false for initialize means a probe never runs the class's static
            // initializers.
            return Class.forName(name, false, loader);
        } catch (Throwable absent) {
            return null;
        }
    }

    private static MethodHandle method(ClassLoader loader, String owner, String name, boolean isStatic,
            Class<?>... parameters) {
        try {
            Class<?> type = type(loader, owner);
            if (type == null) {
                return null;
            }
            // getMethod finds only public methods, inherited ones included, and the parameter
            // types must match exactly.
            Method m = type.getMethod(name, parameters);
            // Example: fromLegacy is probed with isStatic true, so an instance method of that name
            // yields null.
            if (Modifier.isStatic(m.getModifiers()) != isStatic) {
                return null;
            }
            // publicLookup reaches only public members of public classes. Anything else throws and
            // ends up as null through the catch.
            return MethodHandles.publicLookup().unreflect(m);
        } catch (Throwable absent) {
            return null;
        }
    }

    /**
     * Resolves {@code name} on {@code type} as a non-static, non-void getter and unreflects it,
     * yielding an invocable handle or {@code null}.
     *
     * <p>When the method found by {@link Class#getMethod(String, Class[])} cannot be unreflected (for
     * instance because it is declared on a non-public class), the public supertypes and interfaces are
     * searched for a public declaration that can.</p>
     */
    private static MethodHandle resolveGetter(Class<?> type, String name) {
        Method found;
        try {
            found = type.getMethod(name);
        } catch (Throwable absent) {
            return null;
        }
        // A static or void method cannot act as a getter, so it is refused before any handle is
        // made.
        if (Modifier.isStatic(found.getModifiers()) || found.getReturnType() == void.class) {
            return null;
        }
        MethodHandle handle = unreflectGetter(found);
        if (handle != null) {
            return handle;
        }
        // Breadth-first walk over the class, its superclasses and its interfaces. An interface
        // reachable by several routes may be queued more than once.
        ArrayDeque<Class<?>> pending = new ArrayDeque<>();
        pending.add(type);
        while (!pending.isEmpty()) {
            Class<?> c = pending.poll();
            // Only public types are tried, because publicLookup cannot unreflect members of
            // others. The first public, non-static, no-argument declaration that unreflects wins.
            if (Modifier.isPublic(c.getModifiers())) {
                try {
                    Method m = c.getDeclaredMethod(name);
                    if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
                        handle = unreflectGetter(m);
                        if (handle != null) {
                            return handle;
                        }
                    }
                } catch (Throwable ignored) {
                    // Not declared here; keep climbing.
                }
            }
            if (c.getSuperclass() != null) {
                pending.add(c.getSuperclass());
            }
            for (Class<?> i : c.getInterfaces()) {
                pending.add(i);
            }
        }
        return null;
    }

    /** The getter shape {@link #getter} returns, or {@code null} when the member will not unreflect. */
    private static MethodHandle unreflectGetter(Method m) {
        try {
            // asType adapts both the receiver and the result to Object and boxes a primitive
            // result. Example: a getter returning int comes back as an Integer.
            return MethodHandles.publicLookup().unreflect(m).asType(GETTER);
        } catch (Throwable inaccessible) {
            return null;
        }
    }
}
