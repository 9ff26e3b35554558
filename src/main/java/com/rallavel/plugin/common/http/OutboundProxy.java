/*
 * Parses four optional configuration properties once into an immutable proxy description,
 * validating the host, the port and the pairing of username and password. The accessors report
 * what was wrong without ever echoing a rejected host, and authorization holds a prebuilt Basic
 * header value for the caller. loginBlockedBy and netProperty check whether the JDK's
 * disabled-schemes properties would suppress Basic proxy authentication for a given API URL. They
 * read the live system property first and then the runtime's net.properties file. applyTo installs
 * a fixed ProxySelector on an HttpClient builder only for a valid configuration.
 */
package com.rallavel.plugin.common.http;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * Parses the optional outbound proxy settings and applies them to
 * {@link java.net.http.HttpClient}: only explicit host/port properties are
 * read; they are not combined with runtime proxy configuration.
 */
public final class OutboundProxy {

    public static final String HOST_PROPERTY = "kordon.proxy.host";
    public static final String PORT_PROPERTY = "kordon.proxy.port";
    public static final String USERNAME_PROPERTY = "kordon.proxy.username";
    public static final String PASSWORD_PROPERTY = "kordon.proxy.password";
    /**
     * Property names the JDK HTTP client reads; here they are only looked up, never set.
     */
    public static final String TUNNELING_DISABLED_PROPERTY = "jdk.http.auth.tunneling.disabledSchemes";
    public static final String PROXYING_DISABLED_PROPERTY = "jdk.http.auth.proxying.disabledSchemes";
    /**
     * Used when the port property is unset or blank.
     */
    public static final int DEFAULT_PORT = 3128;

    /**
     * Accepts host names and dotted IPv4; anything containing spaces, slashes, "@" or ":" fails
     * this pattern.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]+");
    /** A bare IPv6 literal, optionally with a zone id; brackets are stripped before testing. */
    private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*(%[A-Za-z0-9._-]+)?");

    /** The direct (no proxy) state. */
    public static final OutboundProxy NONE = new OutboundProxy(null, 0, null, null, false, false, false);

    /**
     * Null only for NONE; "" means settings exist but no host was given; "?" means the host was
     * rejected.
     */
    private final String host;
    /**
     * Stored as 0 whenever the settings are invalid.
     */
    private final int port;
    private final String username;
    /** The {@code Proxy-Authorization} header value built from the configured credentials. */
    private final String authorization;
    /**
     * Covers a missing host, a rejected host and an unparsable or out-of-range port.
     */
    private final boolean invalid;
    private final boolean badHost;
    /**
     * Kept even when the rest of the settings are invalid, so both problems can be reported.
     */
    private final boolean partialCredentials;

    private OutboundProxy(String host, int port, String username, String authorization,
                          boolean invalid, boolean badHost, boolean partialCredentials) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.authorization = authorization;
        this.invalid = invalid;
        this.badHost = badHost;
        this.partialCredentials = partialCredentials;
    }

    /** Reads the settings from any key lookup; nothing set means no proxy. */
    public static OutboundProxy fromProperties(UnaryOperator<String> property) {
        String hostRaw = property.apply(HOST_PROPERTY);
        String portRaw = property.apply(PORT_PROPERTY);
        String userRaw = property.apply(USERNAME_PROPERTY);
        String passRaw = property.apply(PASSWORD_PROPERTY);
        // Any single property set, even only the password, yields a configured instance. For
        // example, only a port gives host "", which is invalid with hostMissing true.
        if (hostRaw == null && portRaw == null && userRaw == null && passRaw == null) {
            return NONE;
        }

        String host = hostRaw == null ? "" : hostRaw.trim();
        // A bracketed IPv6 literal is the standard way to write one in an authority.
        boolean bracketed = host.length() > 2 && host.startsWith("[") && host.endsWith("]");
        if (bracketed) {
            host = host.substring(1, host.length() - 1);
        }
        // A bad host makes the settings invalid and is replaced by "?", so the
        // raw value is never echoed.
        boolean badHost = !host.isEmpty() && (bracketed
            ? !IPV6.matcher(host).matches()
            : !NAME.matcher(host).matches() && !IPV6.matcher(host).matches());
        // For example, "[fe80::1]" and "fe80::1" both pass through IPV6, "proxy.local" passes
        // NAME, and "[proxy]" fails because a bracketed host must be IPv6.
        if (badHost) {
            host = "?";
        }
        boolean invalid = host.isEmpty() || badHost;
        String portText = portRaw == null ? "" : portRaw.trim();
        // An empty port keeps the 3128 default without affecting validity.
        int port = DEFAULT_PORT;
        if (!portText.isEmpty()) {
            try {
                port = Integer.parseInt(portText);
            } catch (NumberFormatException notANumber) {
                // -1 routes an unparsable port into the range check below, so "abc", "0" and
                // "70000" all mark the settings invalid.
                port = -1;
            }
            if (port < 1 || port > 65535) {
                invalid = true;
            }
        }

        // Username and password travel as a pair or not at all: an orphan half
        // is reported, not sent.
        String user = nonEmpty(userRaw);
        // nonEmpty does not trim, so a whitespace-only value still counts as set.
        String pass = nonEmpty(passRaw);
        boolean partial = (user == null) != (pass == null);
        // No header is built for invalid settings, so hasCredentials is false even when both
        // halves were given.
        boolean withLogin = user != null && pass != null && !invalid;
        // The header value is "Basic " plus base64 of the UTF-8 bytes of user, a colon and the
        // password.
        String authorization = withLogin
            ? "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8))
            : null;
        // The username is kept only when a header was built, so username() and hasCredentials()
        // agree.
        return new OutboundProxy(host, invalid ? 0 : port,
            withLogin ? user : null, authorization, invalid, badHost, partial);
    }

    /** Reads {@link #fromProperties} against the JVM's live {@code System} properties. */
    public static OutboundProxy fromSystemProperties() {
        return fromProperties(OutboundProxy::systemProperty);
    }

    /** Whether any proxy setting is configured at all (valid or not). */
    public boolean configured() {
        // fromProperties maps a null host to "", so every instance except NONE reports configured.
        return host != null;
    }

    /** Whether the configured settings are unusable. */
    public boolean invalid() {
        return invalid;
    }

    /** Whether proxy settings exist but no host was given. */
    public boolean hostMissing() {
        // True only when some property was set but the host was absent or blank after trimming.
        return host != null && host.isEmpty();
    }

    /** Whether the configured host failed validation. */
    public boolean badHost() {
        return badHost;
    }

    /** Whether credentials are configured (a valid pair of username and password). */
    public boolean hasCredentials() {
        // Non-null only when both halves were set and the rest of the configuration was valid.
        return authorization != null;
    }

    /** Whether exactly one credential was set — reported as a misconfiguration, never sent. */
    public boolean partialCredentials() {
        return partialCredentials;
    }

    /**
     * The configured login name, null when none — diagnostic use only. The
     * password is never readable; it only appears base64-encoded inside
     * {@link #authorization}.
     */
    public String username() {
        return username;
    }

    /**
     * The {@code Proxy-Authorization} header value ({@code "Basic …"}), or
     * null when no credentials are configured. Package-private: the value
     * contains the password in base64.
     */
    String authorization() {
        return authorization;
    }

    /**
     * {@code host:port}, bracketing IPv6 — for diagnostics only. Empty when
     * no host, {@code ?} when the host did not survive validation.
     */
    public String address() {
        if (host == null) {
            return "";
        }
        if (badHost) {
            return "?"; // never the raw value
        }
        // Any host with a colon is an IPv6 literal here and is bracketed, so it gives
        // "[fe80::1]:3128".
        String h = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
        // Invalid settings show no port, since the stored port is then 0; a missing host shows "".
        return invalid ? h : h + ":" + port;
    }

    /**
     * The disabled-schemes property that blocks Basic proxy authentication
     * toward {@code apiUrl} (tunneling for HTTPS, proxying for plain HTTP),
     * or null when it is not blocked or no credentials are configured.
     *
     * @param netProperty reads a property, e.g. {@link #netProperty}, which
     *                    also consults {@code <java.home>/conf/net.properties}.
     */
    public String loginBlockedBy(String apiUrl, UnaryOperator<String> netProperty) {
        // Without a header nothing would be sent, so no blocking property matters.
        if (!hasCredentials()) {
            return null;
        }
        // A case-insensitive prefix test; a null or non-https URL selects the plain-HTTP proxying
        // key.
        boolean tls = apiUrl != null
            && apiUrl.regionMatches(true, 0, "https:", 0, 6);
        String key = tls ? TUNNELING_DISABLED_PROPERTY : PROXYING_DISABLED_PROPERTY;
        String value = netProperty.apply(key);
        // Unset, Basic counts as disabled for tunneling and allowed for proxying.
        if (value == null) {
            // For example, an https URL with the tunneling key set nowhere falls back to "Basic"
            // and returns the tunneling key.
            value = tls ? "Basic" : "";
        }
        // The value is a comma list matched per entry, so "Digest, basic" also blocks.
        for (String scheme : value.split(",")) {
            if (scheme.trim().equalsIgnoreCase("basic")) {
                return key;
            }
        }
        return null;
    }

    /**
     * A networking property by name: a live system property wins, otherwise
     * the value from {@code <java.home>/conf/net.properties}, which
     * {@code System.getProperty} alone cannot see. Null when neither has it.
     */
    public static String netProperty(String key) {
        // A live system property, even an empty one, takes precedence over the file.
        String value = systemProperty(key);
        if (value != null) {
            return value;
        }
        try {
            String home = System.getProperty("java.home");
            if (home == null) {
                return null;
            }
            // Resolved from java.home at each call; a missing file simply means no value.
            Path file = Path.of(home, "conf", "net.properties");
            if (!Files.isRegularFile(file)) {
                return null;
            }
            Properties props = new Properties();
            // The stream is closed by try-with-resources even if loading fails.
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }
            // Null when the file lacks the key.
            return props.getProperty(key);
        } catch (Exception unreadable) {
            // An unreadable file simply offers no value.
            return null;
        }
    }

    /**
     * Points the client at this proxy as an explicit selector, credentials or
     * not. Does nothing for direct or invalid configurations.
     */
    void applyTo(HttpClient.Builder builder) {
        // NONE and invalid settings leave the builder's existing proxy choice untouched. The
        // authorization value is never installed here; it is exposed separately through
        // authorization().
        if (host == null || invalid) {
            return;
        }
        // Left unresolved; the name is resolved when the client connects.
        builder.proxy(ProxySelector.of(InetSocketAddress.createUnresolved(host, port)));
    }

    @Override
    public String toString() {
        // Built from address(), so a rejected host prints as "?" and an invalid one without a
        // port.
        return host == null ? "no proxy" : "HTTP proxy " + address() + (invalid ? " (invalid)" : "");
    }

    private static String nonEmpty(String value) {
        // An empty string counts as unset; whitespace is not trimmed.
        return value == null || value.isEmpty() ? null : value;
    }

    private static String systemProperty(String name) {
        try {
            return System.getProperty(name);
        } catch (RuntimeException securityManagerMayDeny) {
            return null;
        }
    }
}
