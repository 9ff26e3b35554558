/*
 * Proxy entry point that assembles the plugin. On enable it loads messages, checks for duplicate
 * jars, then builds the brand cache, Floodgate hook, platform and core in that order and starts
 * the core. Listeners and the command are registered only after the core reports it has started,
 * and listenersReady comes last. Any throwable during enable is logged, all registrations are
 * undone and a started core is stopped without a flush budget. The volatile core and brands fields
 * are shared with onDisable, which stops the core with a two-second budget, unregisters everything
 * and clears the cache.
 */
package com.rallavel.plugin.bungee;

import com.rallavel.plugin.bungee.command.BungeeKordonCommand;
import com.rallavel.plugin.bungee.compat.BrandCache;
import com.rallavel.plugin.bungee.compat.Reflect;
import com.rallavel.plugin.bungee.compat.SkinReader;
import com.rallavel.plugin.bungee.listener.BrandListener;
import com.rallavel.plugin.bungee.listener.LoginListener;
import com.rallavel.plugin.bungee.listener.PlayerListener;
import com.rallavel.plugin.common.KordonCore;
import com.rallavel.plugin.common.compat.FloodgateHook;
import com.rallavel.plugin.common.install.DuplicateJarCheck;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.util.ThrottledLog;

import java.time.Duration;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * BungeeCord entry point ({@code onEnable} / {@code onDisable}).
 *
 * <p>A failed enable unregisters everything it registered and stops the core if it had started.
 */
public final class KordonBungeePlugin extends Plugin {

    /**
     * Time given to the core to stop on a normal disable; a failed enable stops with Duration.ZERO
     * instead.
     */
    private static final Duration FLUSH_BUDGET = Duration.ofSeconds(2);

    private volatile KordonCore core;
    private volatile BrandCache brands;

    @Override
    public void onEnable() {
        // Set only once the core reports it has started, so the failure path never stops a core
        // that did not start.
        KordonCore started = null;
        // Declared outside the try so the failure path can log a localized line when messages were
        // already loaded.
        Messages texts = null;
        try {
            // Runs before the platform and listeners exist, which both read Reflect.
            Reflect.probe();
            texts = Messages.load();
            DuplicateJarCheck.run(
                    getProxy().getPluginsFolder().toPath(), getFile().toPath(), getLogger(), texts);
            BrandCache brandCache = new BrandCache();
            // Stored early so onDisable can clear the cache even when a later step fails.
            brands = brandCache;
            FloodgateHook floodgate = floodgate(getProxy().getPluginManager());
            BungeePlatform platform = new BungeePlatform(this, brandCache, floodgate);
            KordonCore c = new KordonCore(platform);
            // Assigned before start, so a core that did not start still stays in the field and
            // onDisable still calls stop on it.
            core = c;
            c.start();
            if (!c.started()) {
                // Not started: nothing to register.
                return;
            }
            started = c;
            register(c, platform, brandCache, floodgate);
            // Signalled only after every listener and the command are registered.
            c.listenersReady();
        } catch (Throwable t) {
            // Fail open: log, undo registrations and stop what was started.
            try {
                // Falls back to a fixed English line when message loading was the step that
                // failed.
                String line = texts == null
                        ? "Kordon failed to enable (" + t + ")"
                        : texts.console(MessageKey.LOG_START_FAILED, "error", String.valueOf(t));
                getLogger().log(Level.SEVERE, line, t);
            } catch (Throwable ignored) {
                // logging failures are ignored
            }
            // Registrations may be partial at this point, so everything owned by this plugin is
            // removed.
            unregisterAll();
            if (started != null) {
                stopQuietly(started, Duration.ZERO);
            }
            // Cleared so a later onDisable does not stop the core a second time.
            core = null;
        }
    }

    @Override
    public void onDisable() {
        KordonCore c = core;
        // The field is cleared before stopping, so this core instance is stopped at most once.
        core = null;
        if (c != null) {
            stopQuietly(c, FLUSH_BUDGET);
        }
        unregisterAll();
        BrandCache cache = brands;
        brands = null;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * @param plugins the plugin manager
     * @return the Floodgate hook, or {@link FloodgateHook#NONE} when Floodgate is absent
     */
    static FloodgateHook floodgate(PluginManager plugins) {
        Plugin floodgate = plugins.getPlugin("floodgate");
        // The hook is built from Floodgate's own class loader; a missing plugin yields NONE rather
        // than null.
        return floodgate == null ? FloodgateHook.NONE : FloodgateHook.of(floodgate.getClass().getClassLoader());
    }

    private void register(KordonCore c, BungeePlatform platform, BrandCache brandCache, FloodgateHook floodgate) {
        PluginManager plugins = getProxy().getPluginManager();
        ThrottledLog log = c.log();
        plugins.registerListener(this, new LoginListener(this, c, platform, new SkinReader(log), floodgate));
        plugins.registerListener(this, new PlayerListener(c, platform, brandCache, log));
        // Only install the fallback brand listener when the native brand accessor is unavailable.
        if (Reflect.CLIENT_BRAND == null) {
            plugins.registerListener(this, new BrandListener(c, brandCache, log));
        }
        // The core's commands are passed as a method reference, so they are fetched on each use.
        plugins.registerCommand(this, new BungeeKordonCommand(c::commands, c.messages(), log));
    }

    private void unregisterAll() {
        try {
            getProxy().getPluginManager().unregisterListeners(this);
            getProxy().getPluginManager().unregisterCommands(this);
        } catch (Throwable ignored) {
            // best effort
        }
    }

    /**
     * Stop failures are logged as warnings, not rethrown, so the callers still go on to unregister
     * and clean up.
     */
    private void stopQuietly(KordonCore c, Duration budget) {
        try {
            c.stop(budget);
        } catch (Throwable t) {
            getLogger().log(Level.WARNING, "Kordon stop failed", t);
        }
    }
}
