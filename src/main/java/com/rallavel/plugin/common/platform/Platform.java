/*
 * Declares everything the shared code needs from its host: identity and version strings,
 * filesystem locations, logging, player lookup, staff messaging, and hooks that dispatch platform
 * events for remote kicks and login checks. The default methods are built only on the abstract
 * ones, so an implementation supplies just the primitives.
 */
package com.rallavel.plugin.common.platform;

import com.rallavel.plugin.common.login.LoginVerdict;
import com.rallavel.plugin.common.text.LocalizedLine;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

/** Everything platform-specific the services need. One implementation per platform module. */
public interface Platform {

    String platformId();

    String serverVersion();

    String pluginVersion();

    /** Whether the backing proxy/server runs in online mode. */
    boolean onlineMode();

    /** Players currently online on this server/proxy. */
    int onlineCount();

    /** The plugin's own config/data directory. */
    Path dataFolder();

    /** This plugin's own jar file. */
    Path pluginJar();

    /** The server's plugins directory. */
    Path pluginsFolder();

    Logger logger();

    Collection<OnlinePlayer> onlinePlayers();

    Optional<OnlinePlayer> player(UUID uuid);

    Optional<OnlinePlayer> player(String name);

    /** Sends a message to every online player with the given permission. */
    void notifyStaff(String permission, String message);

    /**
     * Sends {@code line} to every online player with the given permission,
     * in their own locale; a non-localized line goes out as its fallback.
     */
    default void notifyStaff(String permission, LocalizedLine line) {
        // A non-localized line skips the per-recipient loop entirely and goes through the
        // implementation's plain-string overload.
        if (!line.localized()) {
            notifyStaff(permission, line.fallback());
            return;
        }
        // Each permitted recipient gets the text for their own locale, so two staff members with
        // different locales can receive different strings for the same line.
        for (OnlinePlayer recipient : onlinePlayers()) {
            if (recipient.hasPermission(permission)) {
                recipient.sendMessage(line.forLocale(recipient.locale()));
            }
        }
    }

    /**
     * Dispatches the platform's kick event for a remote kick of {@code player}.
     */
    boolean fireRemoteKick(OnlinePlayer player, KickCause cause, String message);

    /**
     * Returns {@code legacySection} when {@link #fireRemoteKick} reports
     * {@code true}, otherwise {@code null}.
     */
    default String fireRemoteKickMessage(OnlinePlayer player, KickCause cause, String legacySection) {
        // A false result from fireRemoteKick becomes null, so callers can use a null return to
        // detect that outcome instead of checking a separate flag.
        return fireRemoteKick(player, cause, legacySection) ? legacySection : null;
    }

    /**
     * Lets the platform merge the core login verdict with its own login event.
     */
    LoginVerdict fireLoginChecked(Object rawEvent, LoginVerdict core);
}
