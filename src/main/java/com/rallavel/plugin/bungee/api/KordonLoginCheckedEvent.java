/*
 * Wraps a LoginVerdict in a cancellable BungeeCord event so listeners can inspect a login decision
 * and replace its kick message. Most getters read through to the verdict on every call. Only the
 * kick message and the cancel flag are held on the event itself and can change after construction.
 */
package com.rallavel.plugin.bungee.api;

import com.rallavel.plugin.common.login.LoginVerdict;
import com.rallavel.plugin.common.text.Legacy;

import java.util.List;
import java.util.Objects;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

/**
 * Public API event describing a Kordon login decision for a pending connection, including
 * observe-tier verdicts where {@link #isBlocked()} is {@code false} but {@link #isWouldBlock()}
 * is {@code true}. Listeners may cancel it and may replace the kick message.
 *
 * <p>The event carries a {@link PendingConnection} rather than a proxied player because the check
 * runs during the login phase.</p>
 */
public final class KordonLoginCheckedEvent extends Event implements Cancellable {

    private final PendingConnection connection;
    private final LoginVerdict verdict;
    /**
     * Volatile, like cancelled below, so a value written on one thread is seen by a reader on
     * another without locking.
     */
    private volatile String kickMessage;
    private volatile boolean cancelled;

    public KordonLoginCheckedEvent(PendingConnection connection, LoginVerdict verdict) {
        this.connection = connection;
        this.verdict = verdict;
        // Seeded from the verdict, so a listener that never calls setKickMessage leaves the
        // verdict's own message in place. A null verdict throws here.
        this.kickMessage = verdict.kickMessage();
    }

    /** The pending connection being evaluated. */
    public PendingConnection getConnection() {
        return connection;
    }

    /** {@code true} if the verdict denies the login. */
    public boolean isBlocked() {
        return !verdict.allow();
    }

    /** What decided this login, as reported by the verdict. */
    public String getDecidedBy() {
        return verdict.decidedBy();
    }

    /** The verdict's reasons, without {@code null} entries. */
    public List<String> getReasons() {
        // Builds a new filtered list on each call. Stream.toList returns an unmodifiable list, so
        // listeners cannot change the verdict's reasons through it.
        return verdict.reasons().stream().filter(Objects::nonNull).toList();
    }

    /** {@code true} when the verdict would have blocked the login. */
    public boolean isWouldBlock() {
        return verdict.wouldBlock();
    }

    /** The name of the verdict's source. */
    public String getSource() {
        return verdict.source().name();
    }

    /** The kick message, initially the verdict's own. */
    public String getKickMessage() {
        return kickMessage;
    }

    public void setKickMessage(String legacy) {
        // A null argument clears the message rather than restoring the verdict's. Any other value
        // is stored after Legacy.translate, so getKickMessage returns the translated text, not the
        // argument.
        this.kickMessage = legacy == null ? null : Legacy.translate(legacy);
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
        // Calls getName on the connection and reads the verdict's source each time, so a null
        // connection or source makes this throw.
        return "KordonLoginCheckedEvent{name=" + connection.getName()
                + ", blocked=" + isBlocked()
                + ", source=" + getSource()
                + ", cancelled=" + cancelled + "}";
    }
}
