/*
 * Stand-in for the Velocity API type com.velocitypowered.api.proxy.ServerConnection: a player's
 * link to the backend server it is on. Compiled for the build and the tests, never packed into the
 * plugin jar.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.ServerInfo;

/**
 * A player's current backend connection.
 */
public interface ServerConnection {

    /** The backend this connection goes to. */
    ServerInfo getServerInfo();
}
