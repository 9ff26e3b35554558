/*
 * Stand-in for the Velocity API type com.velocitypowered.api.proxy.server.RegisteredServer: a
 * backend server the proxy knows. Compiled for the build and the tests, never packed into the plugin
 * jar.
 */
package com.velocitypowered.api.proxy.server;

/**
 * A backend server.
 */
public interface RegisteredServer {

    ServerInfo getServerInfo();
}
