/*
 * Stand-in for the Velocity API type com.velocitypowered.api.event.EventManager: registering
 * listener objects (their @Subscribe methods) for a plugin, removing them, and firing events.
 * Compiled for the build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

/**
 * The proxy's event bus.
 */
public interface EventManager {

    /** Registers every {@link Subscribe} method of {@code listener} for {@code plugin}. */
    void register(Object plugin, Object listener);

    /** Removes every listener registered for {@code plugin}. */
    void unregisterListeners(Object plugin);

    /**
     * Hands the event to its handlers; the future completes with the same event once all of them,
     * and the tasks they returned, are done.
     */
    <E> CompletableFuture<E> fire(E event);
}
