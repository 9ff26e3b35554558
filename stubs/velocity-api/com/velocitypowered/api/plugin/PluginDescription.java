/*
 * Stand-in for the Velocity API type com.velocitypowered.api.plugin.PluginDescription: what the
 * proxy read about a plugin, of which the plugin uses its version and the jar it came from. Compiled
 * for the build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.plugin;

import java.nio.file.Path;
import java.util.Optional;

/**
 * A plugin's description.
 */
public interface PluginDescription {

    /** The version from the plugin's description, when it has one. */
    Optional<String> getVersion();

    /** The jar the plugin was loaded from. */
    Optional<Path> getSource();
}
