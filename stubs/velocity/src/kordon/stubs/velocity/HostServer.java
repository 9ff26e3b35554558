/*
 * Stands in for a backend server registered with Velocity (VelocityRegisteredServer): a name from
 * the console, made on first use. No traffic ever goes to a backend: nothing listens for it.
 */
package kordon.stubs.velocity;

import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

/**
 * One backend server.
 */
final class HostServer implements RegisteredServer {

    private final ServerInfo info;

    HostServer(String name) {
        this.info = new ServerInfo(name);
    }

    @Override
    public ServerInfo getServerInfo() {
        return info;
    }

    @Override
    public String toString() {
        return "HostServer{" + info.getName() + "}";
    }
}
