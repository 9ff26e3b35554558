/*
 * Stand-in for the Velocity API type com.velocitypowered.api.util.ProxyVersion: the running proxy's
 * version, of which the plugin reads only the version string. Compiled for the build and the tests,
 * never packed into the plugin jar.
 */
package com.velocitypowered.api.util;

/**
 * The proxy's version.
 */
public final class ProxyVersion {

    private final String version;

    public ProxyVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
