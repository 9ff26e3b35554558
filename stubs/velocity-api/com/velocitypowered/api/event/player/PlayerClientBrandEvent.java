/*
 * Stand-in for the Velocity API type com.velocitypowered.api.event.player.PlayerClientBrandEvent:
 * fired when a player's client names its brand. Compiled for the build and the tests, never packed
 * into the plugin jar.
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

/**
 * Carries the player and the brand the client sent.
 */
public final class PlayerClientBrandEvent {

    private final Player player;
    private final String brand;

    public PlayerClientBrandEvent(Player player, String brand) {
        this.player = player;
        this.brand = brand;
    }

    public Player getPlayer() {
        return player;
    }

    public String getBrand() {
        return brand;
    }
}
