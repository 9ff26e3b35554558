/*
 * Stand-in for the Velocity API type com.velocitypowered.api.command.CommandMeta: what a command is
 * registered under, built through the command manager's builder. The host's manager supplies the
 * implementation. Compiled for the build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.command;

/**
 * The aliases and owning plugin of a registered command.
 */
public interface CommandMeta {

    /**
     * Builds a {@link CommandMeta} for the alias the builder was made with.
     */
    interface Builder {

        /** The plugin that owns the command. */
        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
