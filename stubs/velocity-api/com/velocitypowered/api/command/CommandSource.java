/*
 * Stand-in for the Velocity API type com.velocitypowered.api.command.CommandSource, holding only
 * the members the plugin calls: a permission check and an adventure message. Compiled for the
 * build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;

/**
 * Whoever runs a command: a player or the console.
 */
public interface CommandSource {

    /** Whether this source holds the permission node. */
    boolean hasPermission(String permission);

    /** Shows the message to this source. */
    void sendMessage(Component message);
}
