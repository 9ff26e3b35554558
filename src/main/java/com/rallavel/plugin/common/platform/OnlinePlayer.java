/*
 * Contract a platform adapter implements for one connected player: identity, connection facts,
 * permission checks, messaging and disconnecting. The client settings and ping getters have
 * defaults that report "unknown", so only adapters able to collect those values need to override
 * them.
 */
package com.rallavel.plugin.common.platform;

import com.rallavel.plugin.common.api.dto.ClientSettings;

import java.util.UUID;

/** A connected player, wrapped by a platform adapter. */
public interface OnlinePlayer {

    UUID uuid();

    String name();

    /** Player IP, or {@code null} when unknown. */
    String ip();

    /** Client protocol version, or 0 when unknown. */
    int protocol();

    /** Backend server this player is on, or {@code null}. */
    String backend();

    /** Client brand (e.g. "vanilla", "fml"), or {@code null}. */
    String clientBrand();

    /** Client locale/language tag, or {@code null}. */
    String locale();

    /** Whether the client is a Bedrock player. */
    boolean bedrock();

    /** Client settings, or {@code null} when not collected. */
    default ClientSettings clientSettings() {
        // Adapters that cannot gather settings inherit this, so callers must treat null as "not
        // collected".
        return null;
    }

    /** Client ping in milliseconds, or {@code -1} when unknown. */
    default int ping() {
        // A result of -1 means unknown, so callers cannot read a negative value as a real ping.
        return -1;
    }

    /** Stable identity key for this connection. */
    Object connectionKey();

    boolean connected();

    boolean hasPermission(String permission);

    void sendMessage(String message);

    /** Disconnects the player with the given reason. */
    void disconnect(String reason);
}
