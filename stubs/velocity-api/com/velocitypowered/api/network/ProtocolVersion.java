/*
 * Stand-in for the Velocity API type com.velocitypowered.api.network.ProtocolVersion: the Minecraft
 * protocol a client speaks, of which the plugin reads only the protocol number. Compiled for the
 * build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.network;

/**
 * A client's protocol version.
 */
public final class ProtocolVersion {

    private final int protocol;

    public ProtocolVersion(int protocol) {
        this.protocol = protocol;
    }

    /** The protocol number the client sent in its handshake. */
    public int getProtocol() {
        return protocol;
    }
}
