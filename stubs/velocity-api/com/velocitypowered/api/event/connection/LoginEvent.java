/*
 * Stand-in for the Velocity API type com.velocitypowered.api.event.connection.LoginEvent: fired
 * when a player has logged in, before the join goes through. Starts allowed; a handler may deny it
 * with a text, which the host then shows when it closes the connection. Compiled for the build and
 * the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

/**
 * A login the handlers may refuse.
 */
public final class LoginEvent implements ResultedEvent<ResultedEvent.ComponentResult> {

    private final Player player;
    // Volatile: a held login may set it from another thread before it resumes the event.
    private volatile ComponentResult result = ComponentResult.allowed();

    public LoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public ComponentResult getResult() {
        return result;
    }

    @Override
    public void setResult(ComponentResult result) {
        this.result = result;
    }
}
