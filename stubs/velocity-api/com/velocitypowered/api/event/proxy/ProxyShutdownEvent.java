/*
 * Stand-in for the Velocity API type com.velocitypowered.api.event.proxy.ProxyShutdownEvent: fired once when the proxy is shutting down; plugins stop here.
 * Compiled for the build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.event.proxy;

/**
 * Carries nothing; its firing is the signal.
 */
public final class ProxyShutdownEvent {
}
