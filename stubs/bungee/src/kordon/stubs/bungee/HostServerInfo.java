/*
 * Stands in for BungeeCord's configured backend server (BungeeServerInfo). A backend is a name and
 * an address on 127.0.0.1 that nothing listens on: no traffic ever goes to a backend. Its players
 * are the online players the host has put on it.
 */
package kordon.stubs.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.stream.Collectors;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * One backend server.
 */
@SuppressWarnings("deprecation")
final class HostServerInfo implements ServerInfo {

    private final HostProxy proxy;
    private final String name;
    private final InetSocketAddress address;

    HostServerInfo(HostProxy proxy, String name, int port) {
        this.proxy = proxy;
        this.name = name;
        this.address = new InetSocketAddress("127.0.0.1", port);
    }

    @Override
    public String getName() {
        return name;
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
    public Collection<ProxiedPlayer> getPlayers() {
        return proxy.getPlayers().stream()
                .filter(p -> p.getServer() != null && p.getServer().getInfo() == this)
                .collect(Collectors.toUnmodifiableList());
    }

    @Override
    public String toString() {
        return "HostServerInfo{" + name + "}";
    }

    // Not called by the plugin; no backend traffic exists.
    @Override public String getMotd() { return null; }
    @Override public boolean isRestricted() { return false; }
    @Override public String getPermission() { return null; }
    @Override public boolean canAccess(CommandSender sender) { return true; }
    @Override public void sendData(String channel, byte[] data) { }
    @Override public boolean sendData(String channel, byte[] data, boolean queue) { return false; }
    @Override public void ping(Callback<ServerPing> callback) { }
}
