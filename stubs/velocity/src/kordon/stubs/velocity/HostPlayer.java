/*
 * Stands in for Velocity's connected player (ConnectedPlayer): the Player the plugin reads and
 * acts on, from the login event on. It holds its identity, address, virtual host and protocol
 * from the console's join line, and keeps what the client has told the proxy (settings, brand,
 * ping), the backend it is on and the permission nodes granted on the console. Its profile has no
 * properties: no session server is asked, so there is no skin. Messages it is sent are printed
 * with its name; a disconnect is handed to the proxy, which prints why and fires the disconnect
 * event. There is no socket.
 */
package kordon.stubs.velocity;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.player.PlayerSettings;
import com.velocitypowered.api.proxy.player.SkinParts;
import com.velocitypowered.api.util.GameProfile;

import net.kyori.adventure.text.Component;

/**
 * A player from login to disconnect.
 */
final class HostPlayer implements Player {

    /** The settings a client sends: view distance, chat shown with colours, right hand, every skin part. */
    record Settings(byte viewDistance, ChatMode chatMode, boolean chatColors, MainHand mainHand, byte skinParts)
            implements PlayerSettings {

        /** What the proxy assumes before the client sends its own. */
        static final Settings DEFAULT = new Settings((byte) 10, ChatMode.SHOWN, true, MainHand.RIGHT, (byte) 0x7F);

        @Override
        public byte getViewDistance() {
            return viewDistance;
        }

        @Override
        public ChatMode getChatMode() {
            return chatMode;
        }

        @Override
        public boolean hasChatColors() {
            return chatColors;
        }

        @Override
        public MainHand getMainHand() {
            return mainHand;
        }

        @Override
        public SkinParts getSkinParts() {
            return new SkinParts(skinParts);
        }
    }

    private final HostProxy proxy;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final InetSocketAddress virtualHost;
    private final ProtocolVersion protocol;
    private final boolean onlineMode;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    /** Cleared when the connection closes, whether at login or later. */
    private volatile boolean active = true;
    private volatile HostServerConnection server;
    private volatile long ping;
    private volatile String brand;
    /** Null until the client has sent its settings. */
    private volatile Locale locale;
    private volatile Settings settings;

    HostPlayer(HostProxy proxy, String name, UUID uuid, InetSocketAddress address,
               InetSocketAddress virtualHost, int protocol, boolean onlineMode, long ping) {
        this.proxy = proxy;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.virtualHost = virtualHost;
        this.protocol = new ProtocolVersion(protocol);
        this.onlineMode = onlineMode;
        this.ping = ping;
    }

    /** The client's settings packet: locale and view distance; the rest as a client sends by default. */
    void settings(Locale locale, byte viewDistance) {
        this.locale = locale;
        Settings d = Settings.DEFAULT;
        this.settings = new Settings(viewDistance, d.chatMode(), d.chatColors(), d.mainHand(), d.skinParts());
    }

    /** The client's brand, as it arrived on the brand channel. */
    void brand(String brand) {
        this.brand = brand;
    }

    /** The backend the player is now on. */
    void server(HostServerConnection server) {
        this.server = server;
    }

    /** Grants or takes away a permission node. */
    void permission(String node, boolean value) {
        if (value) {
            permissions.add(node.toLowerCase(Locale.ROOT));
        } else {
            permissions.remove(node.toLowerCase(Locale.ROOT));
        }
    }

    /** The nodes granted, for the console's players line. */
    Set<String> permissions() {
        return Set.copyOf(permissions);
    }

    /** Marks the connection closed; {@code false} when it already was. */
    synchronized boolean close() {
        if (!active) {
            return false;
        }
        active = false;
        return true;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return address;
    }

    @Override
    public Optional<InetSocketAddress> getVirtualHost() {
        return Optional.ofNullable(virtualHost);
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return protocol;
    }

    @Override
    public boolean isOnlineMode() {
        return onlineMode;
    }

    @Override
    public List<GameProfile.Property> getGameProfileProperties() {
        return List.of();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(server);
    }

    @Override
    public String getClientBrand() {
        return brand;
    }

    @Override
    public Locale getEffectiveLocale() {
        return locale;
    }

    @Override
    public boolean hasSentPlayerSettings() {
        return settings != null;
    }

    @Override
    public PlayerSettings getPlayerSettings() {
        Settings s = settings;
        return s == null ? Settings.DEFAULT : s;
    }

    @Override
    public long getPing() {
        return ping;
    }

    @Override
    public boolean hasPermission(String permission) {
        // No permissions plugin: a player holds only the nodes granted on the console.
        return permissions.contains(permission.toLowerCase(Locale.ROOT));
    }

    @Override
    public void sendMessage(Component message) {
        Out.line("[to " + name + "] " + Out.plain(message));
    }

    @Override
    public void disconnect(Component reason) {
        proxy.disconnect(this, Out.plain(reason));
    }

    @Override
    public String toString() {
        return "HostPlayer{" + name + "}";
    }
}
