/*
 * Stand-in for the Velocity API type com.velocitypowered.api.event.connection.PostLoginEvent: fired once a player has joined the proxy.
 * Compiled for the build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/**
 * Carries the player concerned.
 */
public final class PostLoginEvent {

    private final Player player;

    public PostLoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
