/*
 * Stand-in for the Velocity API type com.velocitypowered.api.event.EventTask: work a handler returns
 * to pause the event until the work resumes its continuation. The host runs it with execute and
 * waits for the continuation before the next handler. Compiled for the build and the tests, never
 * packed into the plugin jar.
 */
package com.velocitypowered.api.event;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * A handler's pending work, given a {@link Continuation} to call when done.
 */
public final class EventTask {

    private final Consumer<Continuation> task;

    private EventTask(Consumer<Continuation> task) {
        this.task = task;
    }

    /** A task that holds the event until it resumes the continuation it is handed. */
    public static EventTask withContinuation(Consumer<Continuation> task) {
        return new EventTask(Objects.requireNonNull(task, "task"));
    }

    /** Runs the task; the event stays paused until {@code continuation} is resumed. */
    public void execute(Continuation continuation) {
        task.accept(continuation);
    }
}
