/*
 * Stand-in for the Velocity API type com.velocitypowered.api.event.Subscribe: marks a listener
 * method taking one event. Kept at run time so the host's event manager can find the methods
 * by reflection. Compiled for the build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An event handler: a method with the event as its only parameter, returning nothing or an
 * {@link EventTask}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    /** Where this handler runs among the event's handlers. */
    PostOrder order() default PostOrder.NORMAL;

    /** Whether the handler may run off the thread that fired the event. */
    boolean async() default true;
}
