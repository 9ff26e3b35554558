/*
 * Exposes the proxy to the common core through the Platform interface: server identity and
 * version, plugin folders and jar, the logger, player lookup, staff broadcasts and the firing of
 * the plugin's own public events. Every player handed out goes through wrap, which drops null and
 * fake players as well as players whose address cannot be resolved, so callers only ever see
 * BungeeOnlinePlayer instances. The two event methods call the proxy's plugin manager
 * synchronously; a listener that throws leaves the original message or verdict in place, while a
 * cancellation or a changed message alters the result.
 */
package com.rallavel.plugin.bungee;

import com.rallavel.plugin.bungee.api.KordonLoginCheckedEvent;
import com.rallavel.plugin.bungee.api.KordonRemoteKickEvent;
import com.rallavel.plugin.bungee.compat.BrandCache;
import com.rallavel.plugin.bungee.compat.BungeeChannels;
import com.rallavel.plugin.bungee.text.BungeeText;
import com.rallavel.plugin.common.compat.FloodgateHook;
import com.rallavel.plugin.common.login.LoginVerdict;
import com.rallavel.plugin.common.platform.KickCause;
import com.rallavel.plugin.common.platform.OnlinePlayer;
import com.rallavel.plugin.common.platform.Platform;
import com.rallavel.plugin.common.platform.PlayerFacts;
import com.rallavel.plugin.common.text.LocalizedLine;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

/**
 * The BungeeCord {@link Platform}.
 */
public final class BungeePlatform implements Platform {

    private final Plugin plugin;
    private final ProxyServer proxy;
    private final BrandCache brands;
    /**
     * Passed into every wrapper so Bedrock checks share one hook.
     */
    private final FloodgateHook floodgate;

    /**
     * @param plugin the owning plugin (file, data folder)
     * @param brands the live brand cache
     * @param floodgate the Floodgate hook (NONE when absent)
     */
    public BungeePlatform(Plugin plugin, BrandCache brands, FloodgateHook floodgate) {
        this.plugin = plugin;
        this.proxy = plugin.getProxy();
        this.brands = brands;
        this.floodgate = floodgate;
    }

    @Override
    public String platformId() {
        // Lower-cased with Locale.ROOT, then everything outside a-z, 0-9, underscore and hyphen is
        // removed; for example "My Proxy 2!" becomes "myproxy2".
        String id = proxy.getName()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]", "");
        // A name made only of stripped characters would otherwise leave an empty id.
        if (id.isEmpty()) {
            id = "bungeecord";
        }
        // Capped at 32 characters.
        return id.length() > 32 ? id.substring(0, 32) : id;
    }

    @Override
    public String serverVersion() {
        // The proxy's own version string, capped at 64 characters.
        String v = proxy.getVersion();
        return v.length() > 64 ? v.substring(0, 64) : v;
    }

    @Override
    public String pluginVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean onlineMode() {
        // The proxy's own flag.
        return proxy.getConfig().isOnlineMode();
    }

    @Override
    public int onlineCount() {
        return proxy.getOnlineCount();
    }

    @Override
    public Path dataFolder() {
        return plugin.getDataFolder().toPath();
    }

    @Override
    public Path pluginJar() {
        return plugin.getFile().toPath();
    }

    @Override
    public Path pluginsFolder() {
        return proxy.getPluginsFolder().toPath();
    }

    @Override
    public Logger logger() {
        return plugin.getLogger();
    }

    /**
     * Wraps a live player, excluding fake players.
     *
     * @param player the player, or {@code null}
     * @return the adapter, or {@code null} for absent or fake players
     */
    public BungeeOnlinePlayer wrap(ProxiedPlayer player) {
        // Fake players are filtered before the address check in BungeeOnlinePlayer.of.
        if (player == null || BungeeChannels.isFake(player)) {
            return null;
        }
        return BungeeOnlinePlayer.of(player, brands, floodgate);
    }

    @Override
    public Collection<OnlinePlayer> onlinePlayers() {
        // A snapshot taken at call time; players who join or leave afterwards are not reflected,
        // and the returned list cannot be modified.
        List<OnlinePlayer> out = new ArrayList<>();
        for (ProxiedPlayer player : proxy.getPlayers()) {
            OnlinePlayer wrapped = wrap(player);
            if (wrapped != null) {
                out.add(wrapped);
            }
        }
        return Collections.unmodifiableList(out);
    }

    @Override
    public Optional<OnlinePlayer> player(UUID uuid) {
        // A null id returns empty without asking the proxy.
        return uuid == null ? Optional.empty() : Optional.ofNullable(wrap(proxy.getPlayer(uuid)));
    }

    @Override
    public Optional<OnlinePlayer> player(String name) {
        // A null or empty name returns empty without asking the proxy.
        return name == null || name.isEmpty() ? Optional.empty() : Optional.ofNullable(wrap(proxy.getPlayer(name)));
    }

    @Override
    public void notifyStaff(String permission, String legacySection) {
        // Translated lazily, at most once per pass, and only if someone holds the permission.
        BaseComponent line = null;
        for (ProxiedPlayer player : proxy.getPlayers()) {
            if (!player.hasPermission(permission)) {
                continue;
            }
            if (line == null) {
                line = BungeeText.chat(legacySection);
            }
            // Every permitted recipient receives the same component instance.
            player.sendMessage(line);
        }
    }

    @Override
    public void notifyStaff(String permission, LocalizedLine line) {
        // Non-localized lines reuse the single-component broadcast above.
        if (!line.localized()) {
            // Literal content: one line for the whole fan-out.
            notifyStaff(permission, line.fallback());
            return;
        }
        // Memoize per resolved text within the pass.
        Map<String, BaseComponent> built = new HashMap<>();
        for (ProxiedPlayer player : proxy.getPlayers()) {
            if (!player.hasPermission(permission)) {
                continue;
            }
            // Each recipient's own locale tag picks the text.
            String text = line.forLocale(PlayerFacts.localeTag(player.getLocale()));
            // The cache is keyed by the resolved text, not the locale. Example: three staff with
            // tags en, en and de cause at most two conversions, and two locales that resolve to
            // identical text share one.
            player.sendMessage(built.computeIfAbsent(text, BungeeText::chat));
        }
    }

    @Override
    public boolean fireRemoteKick(OnlinePlayer player, KickCause cause, String legacySection) {
        return fireRemoteKickMessage(player, cause, legacySection) != null;
    }

    @Override
    public String fireRemoteKickMessage(OnlinePlayer player, KickCause cause, String legacySection) {
        // Any other OnlinePlayer implementation skips the event and keeps the original message.
        ProxiedPlayer target = player instanceof BungeeOnlinePlayer wrapped ? wrapped.handle() : null;
        if (target == null) {
            return legacySection;
        }
        // The cause is passed to the event by its enum constant name.
        KordonRemoteKickEvent event = new KordonRemoteKickEvent(target, cause.name(), legacySection);
        try {
            proxy.getPluginManager().callEvent(event);
        } catch (Throwable t) {
            // A listener failure keeps the original message, so the kick still happens.
            return legacySection;
        }
        if (event.isCancelled()) {
            // Null means a listener cancelled the kick; fireRemoteKick turns this into false.
            return null;
        }
        String message = event.getMessage();
        // A listener that cleared the message falls back to the original text rather than kicking
        // with nothing.
        return message == null ? legacySection : message;
    }

    @Override
    public LoginVerdict fireLoginChecked(Object connectionKey, LoginVerdict verdict) {
        // Only a non-null verdict keyed by a PendingConnection, as
        // BungeeOnlinePlayer.connectionKey returns, is offered to listeners; anything else passes
        // through unchanged.
        if (verdict == null || !(connectionKey instanceof PendingConnection connection)) {
            return verdict;
        }
        KordonLoginCheckedEvent event = new KordonLoginCheckedEvent(connection, verdict);
        try {
            proxy.getPluginManager().callEvent(event);
        } catch (Throwable t) {
            // A listener failure leaves the verdict exactly as computed.
            return verdict;
        }
        // LoginVerdict.afterPublicEvent combines the cancel flag and kick message with the
        // original verdict.
        return LoginVerdict.afterPublicEvent(verdict, event.isCancelled(), event.getKickMessage());
    }
}
