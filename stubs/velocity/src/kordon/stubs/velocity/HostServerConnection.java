/*
 * Stands in for a player's connection to a backend (Velocity's VelocityServerConnection): it tells
 * which backend the player is on. Nothing is sent anywhere.
 */
package kordon.stubs.velocity;

import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.ServerInfo;

/**
 * A player's current backend connection.
 *
 * @param server the backend reached
 */
record HostServerConnection(HostServer server) implements ServerConnection {

    @Override
    public ServerInfo getServerInfo() {
        return server.getServerInfo();
    }
}
