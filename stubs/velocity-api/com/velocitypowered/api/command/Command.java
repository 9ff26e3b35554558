/*
 * Stand-in for the Velocity API type com.velocitypowered.api.command.Command: the type the command
 * manager registers. No members are called on it. Compiled for the build and the tests, never
 * packed into the plugin jar.
 */
package com.velocitypowered.api.command;

/**
 * A command the proxy can register.
 */
public interface Command {
}
