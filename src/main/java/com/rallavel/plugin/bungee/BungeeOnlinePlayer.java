/*
 * Adapts one connected proxy player to the common OnlinePlayer interface, so shared code can read
 * identity, address, protocol, backend, brand, locale, client settings and Bedrock status without
 * touching proxy types. Instances come only from of(), which resolves the IP once and refuses to
 * build a wrapper without one. The pending connection is captured at construction and reused for
 * the protocol, brand-cache lookups and connectionKey, so all three refer to the same login. Most
 * accessors read the player live on every call; only the Bedrock flag is remembered after its
 * first lookup.
 */
package com.rallavel.plugin.bungee;

import com.rallavel.plugin.bungee.compat.BrandCache;
import com.rallavel.plugin.bungee.compat.BrandDecoder;
import com.rallavel.plugin.bungee.compat.Reflect;
import com.rallavel.plugin.bungee.text.BungeeText;
import com.rallavel.plugin.common.api.dto.ClientSettings;
import com.rallavel.plugin.common.compat.FloodgateHook;
import com.rallavel.plugin.common.platform.OnlinePlayer;
import com.rallavel.plugin.common.platform.PlayerFacts;

import java.lang.invoke.MethodHandle;
import java.util.UUID;

import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

/**
 * {@link ProxiedPlayer} adapter.
 */
public final class BungeeOnlinePlayer implements OnlinePlayer {

    private final ProxiedPlayer player;
    private final PendingConnection connection;
    /**
     * Resolved once in of() and never null, because of() returns null instead of building a
     * wrapper when no IP can be read.
     */
    private final String ip;
    /**
     * May be null, in which case clientBrand() has only the native accessor to rely on.
     */
    private final BrandCache brands;
    private final FloodgateHook floodgate;
    /** Cached after the first Floodgate lookup. */
    private volatile Boolean bedrock;

    /**
     * Private so that every instance passes the IP check in of().
     */
    private BungeeOnlinePlayer(ProxiedPlayer player, String ip, BrandCache brands, FloodgateHook floodgate) {
        this.player = player;
        this.connection = player.getPendingConnection();
        this.ip = ip;
        this.brands = brands;
        this.floodgate = floodgate;
    }

    /**
     * The only factory. An unsupported socket shape yields {@code null}.
     *
     * @param player a connected player
     * @param brands the live brand cache
     * @param floodgate the Bedrock hook
     * @return the wrapper, or {@code null} for an unsupported socket shape
     */
    public static BungeeOnlinePlayer of(ProxiedPlayer player, BrandCache brands, FloodgateHook floodgate) {
        String ip = PlayerFacts.ipOf(player.getSocketAddress());
        // Example: a socket address from which PlayerFacts.ipOf yields null gives a null wrapper,
        // and BungeePlatform.wrap passes that null on, so the player is left out of lookups.
        return ip == null ? null : new BungeeOnlinePlayer(player, ip, brands, floodgate);
    }

    /**
     * The underlying player for platform-specific calls.
     *
     * @return the proxied player
     */
    public ProxiedPlayer handle() {
        return player;
    }

    @Override
    public UUID uuid() {
        return player.getUniqueId();
    }

    @Override
    public String name() {
        return player.getName();
    }

    @Override
    public String ip() {
        return ip;
    }

    @Override
    public int protocol() {
        return connection.getVersion();
    }

    @Override
    public String backend() {
        Server server = player.getServer();
        // Null while the player has no current server or its info is missing; otherwise the server
        // name is passed through PlayerFacts.backend.
        return server == null || server.getInfo() == null ? null : PlayerFacts.backend(server.getInfo().getName());
    }

    @Override
    public String clientBrand() {
        // Prefer the live brand from the native getClientBrand() accessor.
        MethodHandle getClientBrand = Reflect.CLIENT_BRAND;
        // With no native handle, the method goes straight to the brand cache.
        if (getClientBrand != null) {
            try {
                // The raw value is cleaned by BrandDecoder; a null result or any throwable from
                // the reflective call falls through to the cache instead of failing.
                String liveBrand = BrandDecoder.clean((String) getClientBrand.invoke(player));
                if (liveBrand != null) {
                    return liveBrand;
                }
            } catch (Throwable ignored) {
                // fall through to the brand cache
            }
        }
        // The cache is keyed by the pending connection captured in the constructor.
        return brands == null ? null : brands.get(connection);
    }

    @Override
    public String locale() {
        return PlayerFacts.localeTag(player.getLocale());
    }

    /**
     * The client settings: view distance, chat mode, chat colors, main hand and the displayed skin
     * parts mask. The remaining fields are {@code null}. Returns {@code null} while the client's
     * locale is unknown.
     */
    @Override
    public ClientSettings clientSettings() {
        // A null locale is treated as "settings not received yet", so callers get null rather than
        // a record of defaults.
        if (player.getLocale() == null) {
            return null;
        }
        SkinConfiguration skin = player.getSkinParts();
        // The view distance is cast to int; chat mode and main hand become tokens; a missing skin
        // configuration yields a null mask rather than an all-off mask.
        return new ClientSettings(
                (int) player.getViewDistance(),
                ClientSettings.token(player.getChatMode()),
                player.hasChatColors(),
                ClientSettings.token(player.getMainHand()),
                skin == null
                        ? null
                        : ClientSettings.skinMask(
                                skin.hasCape(),
                                skin.hasJacket(),
                                skin.hasLeftSleeve(),
                                skin.hasRightSleeve(),
                                skin.hasLeftPants(),
                                skin.hasRightPants(),
                                skin.hasHat()),
                null,
                null,
                null);
    }

    @Override
    public int ping() {
        return player.getPing();
    }

    @Override
    public boolean bedrock() {
        // The volatile field is read once into a local. Two threads racing on the first call may
        // each query Floodgate and each store a result; later calls read the stored value.
        Boolean known = bedrock;
        if (known == null) {
            // Without a Floodgate hook the player is treated as Java and that false is cached too.
            known = floodgate != null && floodgate.isBedrock(player.getUniqueId());
            bedrock = known;
        }
        return known;
    }

    @Override
    public Object connectionKey() {
        // The pending connection identifies this login.
        return connection;
    }

    @Override
    public boolean connected() {
        return player.isConnected();
    }

    @Override
    public boolean hasPermission(String node) {
        return player.hasPermission(node);
    }

    @Override
    public void sendMessage(String legacySection) {
        // Chat messages go through BungeeText.chat, while disconnect reasons go through
        // BungeeText.of.
        player.sendMessage(BungeeText.chat(legacySection));
    }

    @Override
    public void disconnect(String legacySection) {
        player.disconnect(BungeeText.of(legacySection));
    }

    @Override
    public String toString() {
        return "BungeeOnlinePlayer{" + player.getName() + "}";
    }
}
