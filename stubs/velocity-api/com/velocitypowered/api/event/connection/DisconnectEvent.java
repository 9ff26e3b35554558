/*
 * Stand-in for the Velocity API type com.velocitypowered.api.event.connection.DisconnectEvent: fired when a player's connection to the proxy ends, whether or not the login completed.
 * Compiled for the build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/**
 * Carries the player concerned.
 */
public final class DisconnectEvent {

    private final Player player;

    public DisconnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
