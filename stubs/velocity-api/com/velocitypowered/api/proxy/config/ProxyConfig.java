/*
 * Stand-in for the Velocity API type com.velocitypowered.api.proxy.config.ProxyConfig: the proxy's
 * configuration, of which the plugin reads only the online-mode flag. Compiled for the build and
 * the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.proxy.config;

/**
 * The proxy's settings.
 */
public interface ProxyConfig {

    /** Whether players are authenticated with Mojang. */
    boolean isOnlineMode();
}
