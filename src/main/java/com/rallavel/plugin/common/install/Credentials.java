/*
 * The panel address, the key and where the key came from: the triple every request reads. NONE
 * has neither address nor key. configured needs both, since a request goes nowhere without the
 * address and is refused without the key. plainHttpPublic tells a plain-HTTP address of a public
 * host, which start warns about; localhost and local-network address literals are not public.
 */
package com.rallavel.plugin.common.install;

import com.rallavel.plugin.common.command.ArgParser;

import java.net.URI;
import java.util.Locale;

/**
 * The panel's API base URL, the key and its source.
 *
 * @param apiUrl the normalised API base URL, or null when none is known
 * @param token  the key, or null when the server has none
 * @param source where the key came from
 */
public record Credentials(String apiUrl, String token, KeySource source) {

    /** No address and no key. */
    public static final Credentials NONE = new Credentials(null, null, KeySource.NONE);

    /** Whether requests can be sent: both an address and a key are known. */
    public boolean configured() {
        return apiUrl != null && token != null;
    }

    /**
     * Whether the address is plain {@code http://} to a host that is not this machine or the local
     * network, so the key would cross the internet unencrypted. Only address literals and
     * {@code localhost} count as local: no name is looked up.
     */
    public boolean plainHttpPublic() {
        if (apiUrl == null) return false;
        try {
            URI uri = URI.create(apiUrl);
            if (!"http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) return false;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            return !host.equals("localhost") && !ArgParser.isLocalNetworkIp(host);
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    /** The shown part of the key ({@link Tokens#prefix}), or null without a key. */
    public String tokenPrefix() {
        return Tokens.prefix(token);
    }
}
