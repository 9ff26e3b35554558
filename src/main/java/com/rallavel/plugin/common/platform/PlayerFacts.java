/*
 * Static helpers that turn raw platform values into bounded, normalized strings: remote IP, join
 * host, locale tag and backend name. Each helper returns null rather than an empty or oversized
 * value, so callers only have to treat null as unknown.
 */
package com.rallavel.plugin.common.platform;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Locale;

/** Platform-agnostic extraction and normalization of player metadata. */
public final class PlayerFacts {

    /** Longest accepted locale tag. */
    public static final int MAX_LOCALE = 32;

    /** Longest accepted backend name; longer names are truncated. */
    public static final int MAX_BACKEND = 128;

    /** Longest accepted join host. */
    public static final int MAX_HOST = 253;

    private PlayerFacts() {}

    /**
     * Textual inet address of the remote endpoint, with any IPv6 zone/scope
     * id stripped and the resolved address preferred over the host string.
     * Returns {@code null} for non-inet or empty addresses.
     */
    public static String ipOf(SocketAddress remote) {
        // Other socket address kinds carry no IP, so they yield null.
        if (!(remote instanceof InetSocketAddress inet)) return null;
        InetAddress address = inet.getAddress();
        // An unresolved socket address has no InetAddress, so the host string it was created with
        // is used instead.
        String ip = address != null
                ? address.getHostAddress()
                : inet.getHostString();
        if (ip == null) return null;
        int zone = ip.indexOf('%');
        // Removes an IPv6 scope suffix, e.g. fe80::1%eth0 becomes fe80::1.
        if (zone >= 0) ip = ip.substring(0, zone);
        return ip.isEmpty() ? null : ip;
    }

    /**
     * The virtual host the client connected with: cut at the first NUL and
     * at the first "///", trimmed, stripped of trailing dots and lowercased.
     * Returns {@code null} when empty or longer than {@link #MAX_HOST}.
     */
    public static String joinHost(InetSocketAddress virtualHost) {
        if (virtualHost == null) return null;
        String host = virtualHost.getHostString();
        if (host == null) return null;
        // The host is cut first at a NUL and then at "///". For example, "Mc.Host.\0extra" becomes
        // "Mc.Host.", then "mc.host" after the trailing dot is stripped and the text is
        // lowercased.
        int cut = host.indexOf('\0');
        if (cut >= 0) host = host.substring(0, cut);
        cut = host.indexOf("///");
        if (cut >= 0) host = host.substring(0, cut);
        // Strip trailing root dots.
        host = host.strip();
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        // The length limit is checked after trimming, and an over-long host yields null rather
        // than being truncated, unlike backend names.
        if (host.isEmpty() || host.length() > MAX_HOST) return null;
        return host.toLowerCase(Locale.ROOT);
    }

    /**
     * Locale language tag, or {@code null} when empty, undetermined or longer
     * than {@link #MAX_LOCALE}.
     */
    public static String localeTag(Locale locale) {
        if (locale == null) return null;
        String tag = locale.toLanguageTag();
        // "und" is what toLanguageTag returns for a locale with no language, such as Locale.ROOT.
        if (tag.isEmpty() || "und".equals(tag) || tag.length() > MAX_LOCALE) return null;
        return tag;
    }

    /** A server name capped to {@link #MAX_BACKEND} characters, or {@code null} when empty. */
    public static String backend(String server) {
        if (server == null || server.isEmpty()) return null;
        // Truncation keeps the first 128 characters, so a 130-character name loses its last two.
        return server.length() > MAX_BACKEND
                ? server.substring(0, MAX_BACKEND)
                : server;
    }
}
