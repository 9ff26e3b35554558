/*
 * Stand-in for the Velocity API type com.velocitypowered.api.event.proxy.ProxyInitializeEvent: fired once when the proxy has loaded its plugins and is starting; plugins start here.
 * Compiled for the build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.event.proxy;

/**
 * Carries nothing; its firing is the signal.
 */
public final class ProxyInitializeEvent {
}
