/*
 * Stand-in for the Velocity API type com.velocitypowered.api.event.Continuation: what an event task
 * calls to let the paused event go on. Compiled for the build and the tests, never packed into the
 * plugin jar.
 */
package com.velocitypowered.api.event;

/**
 * Resumes an event paused by an {@link EventTask}.
 */
public interface Continuation {

    /** The handler is done; the event goes on to the next handler. */
    void resume();
}
