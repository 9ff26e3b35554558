/*
 * Adapts one connected Velocity player to the common OnlinePlayer interface, so shared code can
 * read identity, address, protocol, backend, brand, locale, client settings and Bedrock status
 * without touching proxy types. Instances come only from of(), which resolves the IP once and
 * refuses to build a wrapper without one. The player itself is the connection key, as the Velocity
 * listeners use it for the login gate and the session tracker. Most accessors read the player live
 * on every call; only the Bedrock flag is remembered after its first lookup.
 */
package com.rallavel.plugin.velocity;

import com.rallavel.plugin.common.api.dto.ClientSettings;
import com.rallavel.plugin.common.compat.FloodgateHook;
import com.rallavel.plugin.common.platform.OnlinePlayer;
import com.rallavel.plugin.common.platform.PlayerFacts;
import com.rallavel.plugin.velocity.text.VelocityText;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.player.PlayerSettings;
import com.velocitypowered.api.proxy.player.SkinParts;

import java.util.UUID;

/**
 * {@link Player} adapter.
 */
public final class VelocityOnlinePlayer implements OnlinePlayer {

    private final Player player;
    /**
     * Resolved once in of() and never null, because of() returns null instead of building a
     * wrapper when no IP can be read.
     */
    private final String ip;
    private final FloodgateHook floodgate;
    /** Cached after the first Floodgate lookup. */
    private volatile Boolean bedrock;

    /**
     * Private so that every instance passes the IP check in of().
     */
    private VelocityOnlinePlayer(Player player, String ip, FloodgateHook floodgate) {
        this.player = player;
        this.ip = ip;
        this.floodgate = floodgate;
    }

    /**
     * The only factory. An address without an IP yields {@code null}.
     *
     * @param player a connected player
     * @param floodgate the Bedrock hook
     * @return the wrapper, or {@code null} when no IP can be read
     */
    public static VelocityOnlinePlayer of(Player player, FloodgateHook floodgate) {
        String ip = PlayerFacts.ipOf(player.getRemoteAddress());
        // A null wrapper is passed on by VelocityPlatform.wrap, so the player is left out of
        // lookups.
        return ip == null ? null : new VelocityOnlinePlayer(player, ip, floodgate);
    }

    /**
     * The underlying player for platform-specific calls.
     *
     * @return the Velocity player
     */
    public Player handle() {
        return player;
    }

    @Override
    public UUID uuid() {
        return player.getUniqueId();
    }

    @Override
    public String name() {
        return player.getUsername();
    }

    @Override
    public String ip() {
        return ip;
    }

    @Override
    public int protocol() {
        return player.getProtocolVersion().getProtocol();
    }

    @Override
    public String backend() {
        // Null while the player has no current server; otherwise the server name is passed
        // through PlayerFacts.backend.
        return player.getCurrentServer()
                .map(server -> PlayerFacts.backend(server.getServerInfo().getName()))
                .orElse(null);
    }

    @Override
    public String clientBrand() {
        // Velocity keeps the brand itself; the session tracker cleans it.
        return player.getClientBrand();
    }

    @Override
    public String locale() {
        return PlayerFacts.localeTag(player.getEffectiveLocale());
    }

    /**
     * The client settings: view distance, chat mode, chat colors, main hand and the displayed skin
     * parts mask. The remaining fields are {@code null}. Returns {@code null} until the client has
     * sent its settings.
     */
    @Override
    public ClientSettings clientSettings() {
        // Before the client's settings arrive Velocity only has defaults, and callers get null
        // rather than a record of those.
        if (!player.hasSentPlayerSettings()) {
            return null;
        }
        PlayerSettings settings = player.getPlayerSettings();
        SkinParts skin = settings.getSkinParts();
        // Chat mode and main hand become tokens; a missing skin configuration yields a null mask
        // rather than an all-off mask.
        return new ClientSettings(
                (int) settings.getViewDistance(),
                ClientSettings.token(settings.getChatMode()),
                settings.hasChatColors(),
                ClientSettings.token(settings.getMainHand()),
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
        // Velocity answers -1 while the ping is unknown, which is what the interface expects.
        return (int) player.getPing();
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
        // The player identifies this login, as the listeners key the gate and the tracker by it.
        return player;
    }

    @Override
    public boolean connected() {
        return player.isActive();
    }

    @Override
    public boolean hasPermission(String node) {
        return player.hasPermission(node);
    }

    @Override
    public void sendMessage(String legacySection) {
        // Chat messages go through VelocityText.chat, while disconnect reasons go through
        // VelocityText.of.
        player.sendMessage(VelocityText.chat(legacySection));
    }

    @Override
    public void disconnect(String legacySection) {
        player.disconnect(VelocityText.of(legacySection));
    }

    @Override
    public String toString() {
        return "VelocityOnlinePlayer{" + player.getUsername() + "}";
    }
}
