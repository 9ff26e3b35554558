/*
 * Stands in for a player's connection to a backend (BungeeCord's ServerConnection): it tells which
 * backend the player is on. Nothing is sent anywhere.
 */
package kordon.stubs.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;

/**
 * A player's current backend connection.
 */
@SuppressWarnings("deprecation")
final class HostServer implements Server {

    private final HostServerInfo info;

    HostServer(HostServerInfo info) {
        this.info = info;
    }

    @Override
    public ServerInfo getInfo() {
        return info;
    }

    @Override
    public InetSocketAddress getAddress() {
        return info.getAddress();
    }

    @Override
    public SocketAddress getSocketAddress() {
        return info.getSocketAddress();
    }

    @Override
    public String toString() {
        return "HostServer{" + info.getName() + "}";
    }

    // Not called by the plugin.
    @Override public void sendData(String channel, byte[] data) { }
    @Override public void disconnect(String reason) { }
    @Override public void disconnect(BaseComponent... reason) { }
    @Override public void disconnect(BaseComponent reason) { }
    @Override public boolean isConnected() { return true; }
    @Override public Unsafe unsafe() { return null; }
}
