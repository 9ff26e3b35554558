/*
 * Stand-in for the Velocity API type com.velocitypowered.api.plugin.PluginManager: looks up loaded
 * plugins by id or by their main instance. Compiled for the build and the tests, never packed into
 * the plugin jar.
 */
package com.velocitypowered.api.plugin;

import java.util.Optional;

/**
 * The proxy's loaded plugins.
 */
public interface PluginManager {

    /** The plugin with this id, when loaded. */
    Optional<PluginContainer> getPlugin(String id);

    /** The container of the plugin whose main instance this is. */
    Optional<PluginContainer> fromInstance(Object instance);
}
