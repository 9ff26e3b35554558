/*
 * Holds one proxy's host name and node id, computing each on first request under the instance
 * lock. node() depends on host(), so the first node() call also resolves the host.
 */
package com.rallavel.plugin.common.util;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Lazily resolved host name and node id ({@link NodeId#derive}); both are
 * computed on first request and then cached.
 */
public final class ProxyIdentity {

    private final Path dataFolder;
    private final Supplier<String> hostName;

    /**
     * A separate flag because null is a valid cached host; checking host for null would call the
     * source again on every request.
     */
    private boolean hostResolved;
    private String host;
    private String node;

    /** @param hostName the host name source; {@code null} means no host */
    public ProxyIdentity(final Path dataFolder, final Supplier<String> hostName) {
        this.dataFolder = dataFolder;
        this.hostName = hostName;
    }

    public synchronized String host() {
        if (!hostResolved) {
            hostResolved = true;
            try {
                host = hostName == null ? null : hostName.get();
            } catch (final Throwable t) {
                // A broken host name source degrades to "no host"; it is not
                // asked again.
                host = null;
            }
        }
        return host;
    }

    public synchronized String node() {
        if (node == null) {
            // derive never returns null, so this runs once; host() reenters the same lock.
            node = NodeId.derive(host(), dataFolder);
        }
        return node;
    }
}
