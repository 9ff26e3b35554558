/*
 * Event describing a kick with a cause and a message, both of which listeners can read. Listeners
 * may replace the message or cancel the kick. The message and the cancel flag are volatile so
 * writes are seen across threads.
 */
package com.rallavel.plugin.velocity.api;

import com.rallavel.plugin.common.text.Legacy;
import com.velocitypowered.api.proxy.Player;

/**
 * A kick of a player that can be cancelled or given another message. {@link #getPlayer()} may be null.
 */
public final class KordonRemoteKickEvent {

    private final Player player;
    private final String cause;

    private volatile String message;
    private volatile boolean cancelled;

    public KordonRemoteKickEvent(Player player, String cause, String message) {
        this.player = player;
        this.cause = cause;
        // Stored as given; only setMessage runs text through Legacy.translate.
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getCause() {
        return cause;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String legacy) {
        // Null clears the message rather than being translated.
        this.message = legacy == null ? null : Legacy.translate(legacy);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public String toString() {
        // Handles the null player this event allows, printing player=null.
        return "KordonRemoteKickEvent{player=" + (player == null ? null : player.getUsername())
                + ", cause=" + cause + ", cancelled=" + cancelled + "}";
    }
}
