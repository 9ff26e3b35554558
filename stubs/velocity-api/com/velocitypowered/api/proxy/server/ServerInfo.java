/*
 * Stand-in for the Velocity API type com.velocitypowered.api.proxy.server.ServerInfo: the
 * description of a backend server, of which the plugin reads only the name. Compiled for the build
 * and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.proxy.server;

/**
 * A backend server's name.
 */
public final class ServerInfo {

    private final String name;

    public ServerInfo(String name) {
        this.name = name;
    }

    /** The name the proxy's configuration gives the server. */
    public String getName() {
        return name;
    }
}
