/*
 * Stands in for BungeeCord's login handler (InitialHandler), the PendingConnection a client has
 * from the handshake on: its name, UUID, address, virtual host and protocol version. It lives as
 * long as the player: the plugin keys its sessions and brand cache by this object. There is no
 * socket: the address is the one given on the console's join line.
 */
package kordon.stubs.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.PendingConnection;

/**
 * A client connection from handshake to disconnect.
 */
@SuppressWarnings("deprecation")
final class HostConnection implements PendingConnection {

    private final HostProxy proxy;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final InetSocketAddress virtualHost;
    private final int version;
    private final boolean onlineMode;
    /** Cleared when the connection closes, whether at login or later. */
    private volatile boolean connected = true;

    HostConnection(HostProxy proxy, String name, UUID uuid, InetSocketAddress address,
                   InetSocketAddress virtualHost, int version, boolean onlineMode) {
        this.proxy = proxy;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.virtualHost = virtualHost;
        this.version = version;
        this.onlineMode = onlineMode;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public InetSocketAddress getVirtualHost() {
        return virtualHost;
    }

    @Override
    public String getUUID() {
        return uuid.toString().replace("-", "");
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnlineMode() {
        return onlineMode;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public SocketAddress getSocketAddress() {
        return address;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /** Marks the connection closed; {@code false} when it already was. */
    boolean close() {
        synchronized (this) {
            if (!connected) {
                return false;
            }
            connected = false;
            return true;
        }
    }

    @Override
    public void disconnect(String reason) {
        proxy.disconnect(this, Out.plain(reason));
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        proxy.disconnect(this, Out.plain(reason));
    }

    @Override
    public void disconnect(BaseComponent reason) {
        proxy.disconnect(this, Out.plain(reason));
    }

    @Override
    public String toString() {
        return "HostConnection{" + name + " @ " + address.getAddress().getHostAddress() + "}";
    }

    // Not called by the plugin.
    @Override public ListenerInfo getListener() { return null; }
    @Override public void setUniqueId(UUID uuid) { }
    @Override public void setOnlineMode(boolean onlineMode) { }
    @Override public boolean isLegacy() { return false; }
    @Override public boolean isTransferred() { return false; }
    @Override public CompletableFuture<byte[]> retrieveCookie(String cookie) { return null; }
    @Override public CompletableFuture<byte[]> sendData(String channel, byte[] data) { return null; }
    @Override public Unsafe unsafe() { return null; }
}
