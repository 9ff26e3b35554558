/*
 * Proxy entry point that assembles the plugin on Velocity. Velocity builds it by injection (the
 * proxy, a logger and the data folder) and registers it for events; on proxy initialize it loads
 * messages, checks for duplicate jars, then builds the Floodgate hook, platform and core in that
 * order and starts the core. Listeners and the command are registered only after the core reports
 * it has started, and listenersReady comes last. Any throwable during enable is logged, all
 * registrations are undone and a started core is stopped without a flush budget. The volatile core
 * and command fields are shared with the shutdown handler, which stops the core with a two-second
 * budget and unregisters everything.
 */
package com.rallavel.plugin.velocity;

import com.google.inject.Inject;
import com.rallavel.plugin.common.KordonCore;
import com.rallavel.plugin.common.compat.FloodgateHook;
import com.rallavel.plugin.common.install.DuplicateJarCheck;
import com.rallavel.plugin.common.login.HeldLogin;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.util.ThrottledLog;
import com.rallavel.plugin.velocity.command.VelocityKordonCommand;
import com.rallavel.plugin.velocity.listener.LoginListener;
import com.rallavel.plugin.velocity.listener.PlayerListener;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Velocity entry point (proxy initialize / proxy shutdown).
 *
 * <p>A failed enable unregisters everything it registered and stops the core if it had started.
 */
@Plugin(id = "kordon", name = "Kordon", dependencies = {@Dependency(id = "floodgate", optional = true)})
public final class KordonVelocityPlugin {

    /**
     * Time given to the core to stop on a normal shutdown; a failed enable stops with
     * Duration.ZERO instead.
     */
    private static final Duration FLUSH_BUDGET = Duration.ofSeconds(2);

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;

    private volatile KordonCore core;
    /** Kept so unregisterAll removes exactly the command this plugin registered. */
    private volatile CommandMeta command;

    /**
     * @param proxy the proxy
     * @param logger the plugin's logger; the injector's own java.util.logging binding supplies it
     * @param dataDirectory the plugin's data folder, plugins/kordon
     */
    @Inject
    public KordonVelocityPlugin(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // Set only once the core reports it has started, so the failure path never stops a core
        // that did not start.
        KordonCore started = null;
        // Declared outside the try so the failure path can log a localized line when messages were
        // already loaded.
        Messages texts = null;
        try {
            texts = Messages.load();
            // The proxy's description of this plugin gives its jar and version, as Bungee's
            // plugin file and description do.
            PluginDescription description = proxy.getPluginManager().fromInstance(this)
                    .orElseThrow(() -> new IllegalStateException("Kordon is not among the loaded plugins"))
                    .getDescription();
            DuplicateJarCheck.run(
                    dataDirectory.getParent(), description.getSource().orElse(null), logger, texts);
            FloodgateHook floodgate = floodgate(proxy.getPluginManager());
            VelocityPlatform platform = new VelocityPlatform(proxy, description, dataDirectory, logger, floodgate);
            KordonCore c = new KordonCore(platform);
            // Assigned before start, so a core that did not start still stays in the field and
            // the shutdown handler still calls stop on it.
            core = c;
            c.start();
            if (!c.started()) {
                // Not started: nothing to register.
                return;
            }
            started = c;
            register(c, platform, floodgate);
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
                logger.log(Level.SEVERE, line, t);
            } catch (Throwable ignored) {
                // logging failures are ignored
            }
            // Registrations may be partial at this point, so everything owned by this plugin is
            // removed.
            unregisterAll();
            if (started != null) {
                stopQuietly(started, Duration.ZERO);
            }
            // Cleared so the shutdown handler does not stop the core a second time.
            core = null;
        }
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        KordonCore c = core;
        // The field is cleared before stopping, so this core instance is stopped at most once.
        core = null;
        if (c != null) {
            stopQuietly(c, FLUSH_BUDGET);
        }
        unregisterAll();
    }

    /**
     * @param plugins the plugin manager
     * @return the Floodgate hook, or {@link FloodgateHook#NONE} when Floodgate is absent
     */
    static FloodgateHook floodgate(PluginManager plugins) {
        Optional<?> floodgate = plugins.getPlugin("floodgate").flatMap(PluginContainer::getInstance);
        // The hook is built from Floodgate's own class loader; a missing plugin yields NONE rather
        // than null.
        return floodgate.isEmpty() ? FloodgateHook.NONE : FloodgateHook.of(floodgate.get().getClass().getClassLoader());
    }

    private void register(KordonCore c, VelocityPlatform platform, FloodgateHook floodgate) {
        EventManager events = proxy.getEventManager();
        ThrottledLog log = c.log();
        // Adapts the core into HeldLogin.Core; each verdict is reported through the platform,
        // which waits for the event's listeners no longer than the held login's deadline.
        HeldLogin.Core held = HeldLogin.coreOf(c, platform::fireLoginChecked);
        events.register(this, new LoginListener(held, floodgate, log, c.messages()));
        events.register(this, new PlayerListener(c, platform, log));
        CommandManager commands = proxy.getCommandManager();
        CommandMeta meta = commands.metaBuilder("kordon").plugin(this).build();
        // Stored before registering, so a failure part way still leaves it to be removed.
        command = meta;
        // The core's commands are passed as a method reference, so they are fetched on each use.
        commands.register(meta, new VelocityKordonCommand(c::commands, c.messages(), log));
    }

    private void unregisterAll() {
        try {
            // This also drops the plugin's own initialize and shutdown subscriptions; after a
            // failed enable there is nothing left for the shutdown handler to stop.
            proxy.getEventManager().unregisterListeners(this);
            CommandMeta meta = command;
            command = null;
            if (meta != null) {
                proxy.getCommandManager().unregister(meta);
            }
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
            logger.log(Level.WARNING, "Kordon stop failed", t);
        }
    }
}
