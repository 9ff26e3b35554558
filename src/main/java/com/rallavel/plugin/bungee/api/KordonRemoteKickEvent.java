/*
 * Carries a pending disconnect of a connected player to listeners, who may cancel it or swap the
 * message. Unlike the login event, it holds no verdict, only the cause and message it is given.
 */
package com.rallavel.plugin.bungee.api;

import com.rallavel.plugin.common.text.Legacy;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

/**
 * Public API event: posted when Kordon is about to disconnect a player. Listeners may cancel it
 * and may replace the message.
 */
public final class KordonRemoteKickEvent extends Event implements Cancellable {

    private final ProxiedPlayer player;
    private final String cause;
    private volatile String message;
    private volatile boolean cancelled;

    public KordonRemoteKickEvent(ProxiedPlayer player, String cause, String message) {
        this.player = player;
        this.cause = cause;
        // Stored exactly as given, without translation. Only setMessage runs its argument through
        // Legacy.translate.
        this.message = message;
    }

    /** The player who is about to be disconnected. */
    public ProxiedPlayer getPlayer() {
        return player;
    }

    /** What triggered the kick. */
    public String getCause() {
        return cause;
    }

    /** The reason shown to the player if this turns into a kick. */
    public String getMessage() {
        return message;
    }

    public void setMessage(String legacy) {
        // Null clears the message instead of restoring the one passed to the constructor.
        this.message = legacy == null ? null : Legacy.translate(legacy);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public String toString() {
        // Calls getName on the player, so a null player makes this throw.
        return "KordonRemoteKickEvent{player=" + player.getName()
                + ", cause=" + cause + ", cancelled=" + cancelled + "}";
    }
}
