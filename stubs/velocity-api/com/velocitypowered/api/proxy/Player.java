/*
 * Stand-in for the Velocity API type com.velocitypowered.api.proxy.Player: a player connected to
 * the proxy, with only the members the plugin calls (identity, addresses, protocol, profile, backend,
 * client brand, locale and settings, ping, liveness, disconnect). The host supplies the
 * implementation. Compiled for the build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.player.PlayerSettings;
import com.velocitypowered.api.util.GameProfile;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * A connected player; also a command source.
 */
public interface Player extends CommandSource {

    String getUsername();

    UUID getUniqueId();

    /** The address the player connects from. */
    InetSocketAddress getRemoteAddress();

    /** The host and port the client typed in, when it sent one. */
    Optional<InetSocketAddress> getVirtualHost();

    ProtocolVersion getProtocolVersion();

    /** Whether the proxy authenticated this player with Mojang. */
    boolean isOnlineMode();

    /** The properties of the player's profile, such as the signed skin "textures". */
    List<GameProfile.Property> getGameProfileProperties();

    /** Whether the connection is still open. */
    boolean isActive();

    /** The backend the player is on, if any. */
    Optional<ServerConnection> getCurrentServer();

    /** The brand the client sent, or {@code null} before it has. */
    String getClientBrand();

    /** The locale used for the player, or {@code null} while unknown. */
    Locale getEffectiveLocale();

    /** Whether the client has sent its settings yet. */
    boolean hasSentPlayerSettings();

    /** The client's settings. */
    PlayerSettings getPlayerSettings();

    /** Round-trip time in milliseconds, or -1 while unknown. */
    long getPing();

    /** Closes the connection, showing the reason. */
    void disconnect(Component reason);
}
