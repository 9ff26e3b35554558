/*
 * Stand-in for the Velocity API type com.velocitypowered.api.plugin.Plugin: marks a plugin's main
 * class with its id, name and dependencies. The proxy itself reads velocity-plugin.json; the
 * annotation states the same facts on the class. Compiled for the build and the tests, never
 * packed into the plugin jar.
 */
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * A plugin's main class.
 */
@Target(ElementType.TYPE)
public @interface Plugin {

    /** The plugin id, lower case. */
    String id();

    String name() default "";

    /** Plugins this one depends on or works with. */
    Dependency[] dependencies() default {};
}
