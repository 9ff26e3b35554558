/*
 * Stand-in for the Velocity API type com.velocitypowered.api.plugin.Dependency: one dependency
 * named in {@link Plugin}, which may be optional. Compiled for the build and the tests, never packed
 * into the plugin jar.
 */
package com.velocitypowered.api.plugin;

/**
 * A plugin this one depends on.
 */
public @interface Dependency {

    /** The other plugin's id. */
    String id();

    /** Whether this plugin also runs without it. */
    boolean optional() default false;
}
