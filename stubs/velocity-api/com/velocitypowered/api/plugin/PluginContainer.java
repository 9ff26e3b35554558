/*
 * Stand-in for the Velocity API type com.velocitypowered.api.plugin.PluginContainer: a loaded plugin,
 * its description and its main instance. Compiled for the build and the tests, never packed into
 * the plugin jar.
 */
package com.velocitypowered.api.plugin;

import java.util.Optional;

/**
 * One loaded plugin.
 */
public interface PluginContainer {

    PluginDescription getDescription();

    /** The plugin's main class instance, once built. */
    Optional<?> getInstance();
}
