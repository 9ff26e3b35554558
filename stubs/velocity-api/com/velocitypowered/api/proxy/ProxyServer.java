/*
 * Stand-in for the Velocity API type com.velocitypowered.api.proxy.ProxyServer: the running proxy,
 * with only the members the plugin calls (players, configuration, version, and its event, command
 * and plugin managers). The host supplies the implementation. Compiled for the build and the tests,
 * never packed into the plugin jar.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * The proxy.
 */
public interface ProxyServer {

    /** Everyone connected now. */
    Collection<Player> getAllPlayers();

    Optional<Player> getPlayer(UUID uuid);

    /** The connected player with this name, ignoring case. */
    Optional<Player> getPlayer(String username);

    int getPlayerCount();

    ProxyConfig getConfiguration();

    ProxyVersion getVersion();

    EventManager getEventManager();

    CommandManager getCommandManager();

    PluginManager getPluginManager();
}
