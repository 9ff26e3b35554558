/*
 * Immutable description of one connecting player: the login gate turns it into the panel request
 * and keys remembered verdicts by it. The seven-argument constructor leaves host null.
 */
package com.rallavel.plugin.common.login;

import java.util.UUID;

/**
 * One connection that asks to get in. Immutable data, platform independent.
 *
 * @param connectionKey stable key of this one connection, handed on to
 *     {@code onLoginAllowed}/{@code onLoginAborted} so a verdict is remembered with the connection
 * @param host the connection's virtual host, or null when the platform does not report one
 */
public record LoginAttempt(Object connectionKey, String name, UUID uuid, String ip,
                           int protocol, Skin skin, boolean bedrock, String host) {

    /** Without a virtual host. */
    public LoginAttempt(Object connectionKey, String name, UUID uuid, String ip,
                        int protocol, Skin skin, boolean bedrock) {
        // A null host is later sent as a null host field in the panel request.
        this(connectionKey, name, uuid, ip, protocol, skin, bedrock, null);
    }
}
