/*
 * Stand-in for the Velocity API type com.velocitypowered.api.event.player.ServerConnectedEvent:
 * fired when a player has been connected to a backend server. Compiled for the build and the
 * tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

/**
 * Carries the player and the backend reached.
 */
public final class ServerConnectedEvent {

    private final Player player;
    private final RegisteredServer server;

    public ServerConnectedEvent(Player player, RegisteredServer server) {
        this.player = player;
        this.server = server;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getServer() {
        return server;
    }
}
