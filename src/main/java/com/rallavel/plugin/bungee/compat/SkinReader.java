/*
 * Reads the skin a pending connection logged in with. For an online-mode connection it walks
 * getLoginProfile, getProperties, and each property's getName and getValue through Reflect.call.
 * The first textures value goes to SkinTextures.parse. Any throwable, including a missing getter,
 * latches the reader off for good and is logged once, so later calls return null without trying.
 */
package com.rallavel.plugin.bungee.compat;

import com.rallavel.plugin.common.login.Skin;
import com.rallavel.plugin.common.login.SkinTextures;
import com.rallavel.plugin.common.util.ThrottledLog;

import java.util.concurrent.atomic.AtomicBoolean;

import net.md_5.bungee.api.connection.PendingConnection;

/**
 * Reads the skin a player logged in with from the {@code textures} property of the connection's
 * login profile.
 *
 * <p>The read only happens for online-mode connections. Every failure yields {@code null}, and the
 * first failure disables further reads.</p>
 */
public final class SkinReader {

    /** Logs the one line reporting that skins cannot be read. */
    private final ThrottledLog log;

    /** Latched on the first failure so a broken proxy is probed once, not once per join. */
    private final AtomicBoolean disabled = new AtomicBoolean();

    public SkinReader(ThrottledLog log) {
        this.log = log;
    }

    /**
     * The skin the given connection logged in with, or {@code null} when there is none
     * (offline mode, no {@code textures} property) or it cannot be read. Never throws.
     */
    public Skin read(PendingConnection connection) {
        if (disabled.get()) {
            return null;
        }
        try {
            if (!connection.isOnlineMode()) {
                // Offline mode carries no textures property.
                return null;
            }
            // fromHandler accepts any object with these getters; here the connection itself must
            // supply getLoginProfile.
            return fromHandler(connection);
        } catch (Throwable t) {
            // compareAndSet lets only the thread that flips the flag log, so concurrent failures
            // still produce one line. A null log only skips the logging.
            if (disabled.compareAndSet(false, true) && log != null) {
                log.debug("Kordon: skins are not read on this proxy (" + t + ")");
            }
            return null;
        }
    }

    /** {@code true} until a failure proved the runtime types cannot be read. */
    public boolean enabled() {
        return !disabled.get();
    }

    /**
     * Reads {@code getLoginProfile().getProperties()} and parses the first {@code textures}
     * property's value, or returns {@code null} when any part is missing.
     */
    static Skin fromHandler(Object handler) throws Throwable {
        Object profile = Reflect.call(handler, "getLoginProfile");
        if (profile == null) {
            return null;
        }
        Object properties = Reflect.call(profile, "getProperties");
        // Anything other than an object array, null included, means no skin.
        if (!(properties instanceof Object[] array)) {
            return null;
        }
        for (Object property : array) {
            // getName is called on each non-null entry until one equals textures. Null entries and
            // other names are skipped.
            if (property == null || !"textures".equals(Reflect.call(property, "getName"))) {
                continue;
            }
            Object value = Reflect.call(property, "getValue");
            // Only the first textures entry counts. A value that is not a String returns null
            // without looking at later entries.
            return value instanceof String base64 ? SkinTextures.parse(base64) : null;
        }
        return null;
    }
}
