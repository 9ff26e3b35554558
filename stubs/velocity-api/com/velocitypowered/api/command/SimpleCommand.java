/*
 * Stand-in for the Velocity API type com.velocitypowered.api.command.SimpleCommand: a command
 * given its arguments as a string array. The host calls execute, suggest and hasPermission with an
 * Invocation it builds. Compiled for the build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.command;

import java.util.List;

/**
 * A command that receives the source and the split arguments.
 */
public interface SimpleCommand extends Command {

    /** Runs the command. */
    void execute(Invocation invocation);

    /** Completions for the last argument. */
    List<String> suggest(Invocation invocation);

    /** Whether the source may run the command at all. */
    boolean hasPermission(Invocation invocation);

    /**
     * One run of the command: who ran it and with what arguments.
     */
    interface Invocation {

        CommandSource source();

        /** The arguments after the alias, split on spaces. */
        String[] arguments();
    }
}
