/*
 * Event carrying a player and the LoginVerdict reached for their login. The verdict is exposed
 * read-only, while listeners may replace the kick message or cancel. The kick message starts as
 * the verdict's own. It and the cancel flag are volatile, so a write made on one thread is seen by
 * a reader on another.
 */
package com.rallavel.plugin.velocity.api;

import com.rallavel.plugin.common.login.LoginVerdict;
import com.rallavel.plugin.common.text.Legacy;
import com.velocitypowered.api.proxy.Player;

import java.util.List;
import java.util.Objects;

public final class KordonLoginCheckedEvent {

    private final Player player;
    private final LoginVerdict verdict;

    private volatile String kickMessage;
    private volatile boolean cancelled;

    public KordonLoginCheckedEvent(Player player, LoginVerdict verdict) {
        this.player = player;
        this.verdict = verdict;
        // Copied once here, so later changes to the message live only in this event and not in the
        // verdict.
        this.kickMessage = verdict.kickMessage();
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isBlocked() {
        return !verdict.allow();
    }

    public String getDecidedBy() {
        return verdict.decidedBy();
    }

    public List<String> getReasons() {
        // Null reasons are dropped, and Stream.toList returns an unmodifiable list.
        return verdict.reasons().stream().filter(Objects::nonNull).toList();
    }

    public boolean isWouldBlock() {
        return verdict.wouldBlock();
    }

    public String getSource() {
        return verdict.source().name();
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void setKickMessage(String legacy) {
        // Null clears the message. Any other value goes through Legacy.translate first, so
        // getKickMessage returns the translated form rather than the argument.
        this.kickMessage = legacy == null ? null : Legacy.translate(legacy);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public String toString() {
        return "KordonLoginCheckedEvent{name=" + player.getUsername()
                + ", blocked=" + isBlocked()
                + ", source=" + getSource()
                + ", cancelled=" + cancelled + "}";
    }
}
