/*
 * Stands in for BungeeCord's config.yml as the API exposes it (ProxyConfig). The plugin reads the
 * online-mode flag; the plugin manager reads whether commands are logged and which are disabled.
 * Online mode is on, as in a fresh BungeeCord config.
 */
package kordon.stubs.bungee;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;

/**
 * The proxy configuration of the host stand-in.
 */
@SuppressWarnings("deprecation")
final class HostConfig implements ProxyConfig {

    @Override
    public boolean isOnlineMode() {
        return true;
    }

    @Override
    public boolean isLogCommands() {
        // Each command line is on the console already: typed, or echoed when piped in.
        return false;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return List.of();
    }

    // Not read by the plugin or the plugin manager.
    @Override public int getTimeout() { return 0; }
    @Override public String getUuid() { return null; }
    @Override public Collection<ListenerInfo> getListeners() { return List.of(); }
    @Override public Map<String, ServerInfo> getServers() { return Map.of(); }
    @Override public int getRemotePingCache() { return 0; }
    @Override public int getPlayerLimit() { return 0; }
    @Override public int getServerConnectTimeout() { return 0; }
    @Override public int getRemotePingTimeout() { return 0; }
    @Override public int getThrottle() { return 0; }
    @Override public boolean isIpForward() { return false; }
    @Override public String getFavicon() { return null; }
    @Override public Favicon getFaviconObject() { return null; }
}
