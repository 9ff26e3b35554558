/*
 * Stands in for BungeeCord's connected player (UserConnection): the ProxiedPlayer the plugin reads
 * and acts on. It reads its identity and address from its pending connection, keeps what the
 * client has told the proxy (locale and the other client settings, brand, ping), the backend it
 * is on and the permission nodes granted on the console. Messages it is sent are printed with its
 * name; a disconnect is handed to the proxy, which prints why and fires the disconnect event.
 */
package kordon.stubs.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.ServerLink;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.score.Scoreboard;

/**
 * A player who passed login.
 */
@SuppressWarnings("deprecation")
final class HostPlayer implements ProxiedPlayer {

    /** Every skin part shown, as a client sends by default. */
    private static final SkinConfiguration ALL_PARTS = new SkinConfiguration() {
        @Override public boolean hasCape() { return true; }
        @Override public boolean hasJacket() { return true; }
        @Override public boolean hasLeftSleeve() { return true; }
        @Override public boolean hasRightSleeve() { return true; }
        @Override public boolean hasLeftPants() { return true; }
        @Override public boolean hasRightPants() { return true; }
        @Override public boolean hasHat() { return true; }
    };

    private final HostProxy proxy;
    private final HostConnection connection;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private volatile HostServer server;
    private volatile int ping;
    private volatile String brand;
    /** Null until the client has sent its settings, as on the real proxy. */
    private volatile Locale locale;
    private volatile byte viewDistance;

    HostPlayer(HostProxy proxy, HostConnection connection, int ping) {
        this.proxy = proxy;
        this.connection = connection;
        this.ping = ping;
    }

    /** The client's settings packet: locale and view distance. */
    void settings(Locale locale, byte viewDistance) {
        this.locale = locale;
        this.viewDistance = viewDistance;
    }

    /** The client's brand, as it arrived on the brand channel. */
    void brand(String brand) {
        this.brand = brand;
    }

    /** The backend the player is now on. */
    void server(HostServer server) {
        this.server = server;
    }

    HostConnection connection() {
        return connection;
    }

    @Override
    public String getName() {
        return connection.getName();
    }

    @Override
    public UUID getUniqueId() {
        return connection.getUniqueId();
    }

    @Override
    public String getUUID() {
        return connection.getUUID();
    }

    @Override
    public InetSocketAddress getAddress() {
        return connection.getAddress();
    }

    @Override
    public SocketAddress getSocketAddress() {
        return connection.getSocketAddress();
    }

    @Override
    public PendingConnection getPendingConnection() {
        return connection;
    }

    @Override
    public boolean isConnected() {
        return connection.isConnected();
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public int getPing() {
        return ping;
    }

    @Override
    public String getClientBrand() {
        return brand;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public byte getViewDistance() {
        return viewDistance;
    }

    /**
     * Always SHOWN, as are the chat colours, skin parts and main hand below, whatever settings
     * arrive; BungeeCord reads these four from the client's settings packet.
     */
    @Override
    public ChatMode getChatMode() {
        return ChatMode.SHOWN;
    }

    @Override
    public boolean hasChatColors() {
        return true;
    }

    @Override
    public SkinConfiguration getSkinParts() {
        return ALL_PARTS;
    }

    @Override
    public MainHand getMainHand() {
        return MainHand.RIGHT;
    }

    /**
     * Answers from this lowercased set alone; BungeeCord also fires a PermissionCheckEvent whose
     * listeners can change the answer, which this stub never does.
     */
    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission.toLowerCase(Locale.ROOT));
    }

    @Override
    public void setPermission(String permission, boolean value) {
        if (value) {
            permissions.add(permission.toLowerCase(Locale.ROOT));
        } else {
            permissions.remove(permission.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public Collection<String> getPermissions() {
        return Set.copyOf(permissions);
    }

    @Override
    public void sendMessage(String message) {
        show(Out.plain(message));
    }

    @Override
    public void sendMessages(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public void sendMessage(BaseComponent... message) {
        show(Out.plain(message));
    }

    @Override
    public void sendMessage(BaseComponent message) {
        show(Out.plain(message));
    }

    /**
     * The position is ignored here, as is the sender below: every form prints the same line, where
     * BungeeCord uses the position to place the message, such as on the action bar.
     */
    @Override
    public void sendMessage(ChatMessageType position, BaseComponent... message) {
        show(Out.plain(message));
    }

    @Override
    public void sendMessage(ChatMessageType position, BaseComponent message) {
        show(Out.plain(message));
    }

    @Override
    public void sendMessage(UUID sender, BaseComponent... message) {
        show(Out.plain(message));
    }

    @Override
    public void sendMessage(UUID sender, BaseComponent message) {
        show(Out.plain(message));
    }

    private void show(String text) {
        Out.line("[to " + getName() + "] " + text);
    }

    @Override
    public void disconnect(String reason) {
        proxy.disconnect(connection, Out.plain(reason));
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        proxy.disconnect(connection, Out.plain(reason));
    }

    @Override
    public void disconnect(BaseComponent reason) {
        proxy.disconnect(connection, Out.plain(reason));
    }

    @Override
    public void connect(ServerInfo target) {
        // Goes straight to the host, which fires only ServerConnectedEvent; BungeeCord first fires
        // a cancellable ServerConnectEvent.
        proxy.connect(this, target);
    }

    @Override
    public String toString() {
        return "HostPlayer{" + getName() + "}";
    }

    // Not called by the plugin.
    @Override public String getDisplayName() { return getName(); }
    /**
     * The display name given here is dropped, and the bodies below do nothing or give null, empty
     * or false, where BungeeCord sends to the client and returns the player's scoreboard, cookie
     * future and Unsafe.
     */
    @Override public void setDisplayName(String name) { }
    @Override public void connect(ServerInfo target, ServerConnectEvent.Reason reason) { }
    @Override public void connect(ServerInfo target, Callback<Boolean> callback) { }
    @Override public void connect(ServerInfo target, Callback<Boolean> callback, ServerConnectEvent.Reason reason) { }
    @Override public void connect(ServerConnectRequest request) { }
    @Override public void sendData(String channel, byte[] data) { }
    @Override public void chat(String message) { }
    @Override public ServerInfo getReconnectServer() { return null; }
    @Override public void setReconnectServer(ServerInfo server) { }
    @Override public Collection<String> getGroups() { return List.of(); }
    @Override public void addGroups(String... groups) { }
    @Override public void removeGroups(String... groups) { }
    @Override public void setTabHeader(BaseComponent header, BaseComponent footer) { }
    @Override public void setTabHeader(BaseComponent[] header, BaseComponent[] footer) { }
    @Override public void resetTabHeader() { }
    @Override public void sendTitle(Title title) { }
    @Override public boolean isForgeUser() { return false; }
    @Override public Map<String, String> getModList() { return Map.of(); }
    @Override public Scoreboard getScoreboard() { return null; }
    @Override public CompletableFuture<byte[]> retrieveCookie(String cookie) { return null; }
    @Override public void storeCookie(String cookie, byte[] data) { }
    @Override public void transfer(String host, int port) { }
    @Override public void clearDialog() { }
    @Override public void showDialog(Dialog dialog) { }
    @Override public void sendServerLinks(List<ServerLink> links) { }
    @Override public Unsafe unsafe() { return null; }
}
