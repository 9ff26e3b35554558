/*
 * Stand-in for the Velocity API type com.velocitypowered.api.command.CommandManager: registering and
 * removing commands. Compiled for the build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.command;

/**
 * The proxy's command registry.
 */
public interface CommandManager {

    /** Starts the meta for a command registered under this alias. */
    CommandMeta.Builder metaBuilder(String alias);

    /** Registers the command under the meta's aliases. */
    void register(CommandMeta meta, Command command);

    /** Removes what was registered under this meta. */
    void unregister(CommandMeta meta);
}
