/*
 * Stand-in for the Velocity API type com.velocitypowered.api.event.player.PlayerSettingsChangedEvent:
 * fired when a player's client sends its settings (locale, view distance, ...). Compiled for the
 * build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

/**
 * Carries the player whose settings arrived; the settings themselves are read from the player.
 */
public final class PlayerSettingsChangedEvent {

    private final Player player;

    public PlayerSettingsChangedEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
