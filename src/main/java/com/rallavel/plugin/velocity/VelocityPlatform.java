/*
 * Exposes the Velocity proxy to the common core through the Platform interface: server identity
 * and version, plugin folders and jar, the logger, player lookup, staff broadcasts and the firing
 * of the plugin's own public events. Every player handed out goes through wrap, which drops null
 * and fake players as well as players whose address cannot be resolved, so callers only ever see
 * VelocityOnlinePlayer instances. Velocity fires events asynchronously, so both event methods wait
 * for the event manager's future: the kick event for as long as it takes, as Bungee's synchronous
 * call does, the login event no longer than the held login's deadline. A listener that throws, or
 * a login event that outlasts its deadline, leaves the original message or verdict in place, while
 * a cancellation or a changed message alters the result.
 */
package com.rallavel.plugin.velocity;

import com.rallavel.plugin.common.compat.FloodgateHook;
import com.rallavel.plugin.common.login.LoginHold;
import com.rallavel.plugin.common.login.LoginVerdict;
import com.rallavel.plugin.common.platform.KickCause;
import com.rallavel.plugin.common.platform.OnlinePlayer;
import com.rallavel.plugin.common.platform.Platform;
import com.rallavel.plugin.common.platform.PlayerFacts;
import com.rallavel.plugin.common.text.LocalizedLine;
import com.rallavel.plugin.velocity.api.KordonLoginCheckedEvent;
import com.rallavel.plugin.velocity.api.KordonRemoteKickEvent;
import com.rallavel.plugin.velocity.compat.VelocityChannels;
import com.rallavel.plugin.velocity.text.VelocityText;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

/**
 * The Velocity {@link Platform}.
 */
public final class VelocityPlatform implements Platform {

    private final ProxyServer proxy;
    private final PluginDescription description;
    private final Path dataFolder;
    private final Logger logger;
    /**
     * Passed into every wrapper so Bedrock checks share one hook.
     */
    private final FloodgateHook floodgate;

    /**
     * @param proxy the proxy
     * @param description the plugin's own description (version, jar)
     * @param dataFolder the plugin's data folder, plugins/&lt;id&gt;
     * @param logger the plugin's logger
     * @param floodgate the Floodgate hook (NONE when absent)
     */
    public VelocityPlatform(
            ProxyServer proxy, PluginDescription description, Path dataFolder, Logger logger, FloodgateHook floodgate) {
        this.proxy = proxy;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.floodgate = floodgate;
    }

    @Override
    public String platformId() {
        return "velocity";
    }

    @Override
    public String serverVersion() {
        // The proxy's own version string, capped at 64 characters.
        String v = proxy.getVersion().getVersion();
        return v.length() > 64 ? v.substring(0, 64) : v;
    }

    @Override
    public String pluginVersion() {
        return description.getVersion().orElse(null);
    }

    @Override
    public boolean onlineMode() {
        // The proxy's own flag.
        return proxy.getConfiguration().isOnlineMode();
    }

    @Override
    public int onlineCount() {
        return proxy.getPlayerCount();
    }

    @Override
    public Path dataFolder() {
        return dataFolder;
    }

    @Override
    public Path pluginJar() {
        return description.getSource().orElse(null);
    }

    @Override
    public Path pluginsFolder() {
        // Velocity gives each plugin plugins/<id> as its data folder; the API names no plugins
        // folder of its own.
        return dataFolder.getParent();
    }

    @Override
    public Logger logger() {
        return logger;
    }

    /**
     * Wraps a live player, excluding fake players.
     *
     * @param player the player, or {@code null}
     * @return the adapter, or {@code null} for absent or fake players
     */
    public VelocityOnlinePlayer wrap(Player player) {
        // Fake players are filtered before the address check in VelocityOnlinePlayer.of.
        if (player == null || VelocityChannels.isFake(player)) {
            return null;
        }
        return VelocityOnlinePlayer.of(player, floodgate);
    }

    @Override
    public Collection<OnlinePlayer> onlinePlayers() {
        // A snapshot taken at call time; players who join or leave afterwards are not reflected,
        // and the returned list cannot be modified.
        List<OnlinePlayer> out = new ArrayList<>();
        for (Player player : proxy.getAllPlayers()) {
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
        return uuid == null ? Optional.empty() : proxy.getPlayer(uuid).map(this::wrap);
    }

    @Override
    public Optional<OnlinePlayer> player(String name) {
        // A null or empty name returns empty without asking the proxy.
        return name == null || name.isEmpty() ? Optional.empty() : proxy.getPlayer(name).map(this::wrap);
    }

    @Override
    public void notifyStaff(String permission, String legacySection) {
        // Translated lazily, at most once per pass, and only if someone holds the permission.
        Component line = null;
        for (Player player : proxy.getAllPlayers()) {
            if (!player.hasPermission(permission)) {
                continue;
            }
            if (line == null) {
                line = VelocityText.chat(legacySection);
            }
            // Every permitted recipient receives the same component instance.
            player.sendMessage(line);
        }
    }

    @Override
    public void notifyStaff(String permission, LocalizedLine line) {
        // Non-localized lines reuse the single-component broadcast above.
        if (!line.localized()) {
            notifyStaff(permission, line.fallback());
            return;
        }
        // Memoize per resolved text within the pass.
        Map<String, Component> built = new HashMap<>();
        for (Player player : proxy.getAllPlayers()) {
            if (!player.hasPermission(permission)) {
                continue;
            }
            // Each recipient's own locale tag picks the text; the cache is keyed by the resolved
            // text, so two locales that resolve to identical text share one component.
            String text = line.forLocale(PlayerFacts.localeTag(player.getEffectiveLocale()));
            player.sendMessage(built.computeIfAbsent(text, VelocityText::chat));
        }
    }

    @Override
    public boolean fireRemoteKick(OnlinePlayer player, KickCause cause, String legacySection) {
        return fireRemoteKickMessage(player, cause, legacySection) != null;
    }

    @Override
    public String fireRemoteKickMessage(OnlinePlayer player, KickCause cause, String legacySection) {
        // Any other OnlinePlayer implementation skips the event and keeps the original message.
        Player target = player instanceof VelocityOnlinePlayer wrapped ? wrapped.handle() : null;
        if (target == null) {
            return legacySection;
        }
        // The cause is passed to the event by its enum constant name.
        KordonRemoteKickEvent event = new KordonRemoteKickEvent(target, cause.name(), legacySection);
        try {
            // Waits for every listener, as a synchronous call would.
            proxy.getEventManager().fire(event).join();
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
        // Without a held login's deadline, the hold's own watchdog time bounds the wait.
        return fireLoginChecked(connectionKey, verdict, System.nanoTime() + LoginHold.WATCHDOG.toNanos());
    }

    /**
     * Fires {@link KordonLoginCheckedEvent} and waits for its listeners until {@code deadlineNanos}
     * ({@link System#nanoTime()} based), the held login's deadline.
     *
     * @return the verdict after the listeners, or {@code verdict} unchanged when they failed or
     *     did not finish in time
     */
    public LoginVerdict fireLoginChecked(Object connectionKey, LoginVerdict verdict, long deadlineNanos) {
        // Only a non-null verdict keyed by a Player, as VelocityOnlinePlayer.connectionKey and the
        // login listener use, is offered to listeners; anything else passes through unchanged.
        if (verdict == null || !(connectionKey instanceof Player player)) {
            return verdict;
        }
        KordonLoginCheckedEvent event = new KordonLoginCheckedEvent(player, verdict);
        try {
            // A deadline already passed still gets a zero wait, so listeners that are done at once
            // count.
            long wait = Math.max(0L, deadlineNanos - System.nanoTime());
            proxy.getEventManager().fire(event).get(wait, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return verdict;
        } catch (Throwable t) {
            // A listener failure or a late event leaves the verdict exactly as computed.
            return verdict;
        }
        // LoginVerdict.afterPublicEvent combines the cancel flag and kick message with the
        // original verdict.
        return LoginVerdict.afterPublicEvent(verdict, event.isCancelled(), event.getKickMessage());
    }
}
