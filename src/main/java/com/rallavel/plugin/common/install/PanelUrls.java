/*
 * Brings a panel address typed by an operator, stamped by the panel or built into the jar to one
 * form: http or https, a host, an optional port and path, no trailing slash, scheme and host in
 * lower case. Anything else (another scheme, no host, a user part, a query or a fragment) is not a
 * panel address and gives null. Request paths are appended to the result as text.
 */
package com.rallavel.plugin.common.install;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Normalisation of panel API base URLs.
 */
public final class PanelUrls {

    private PanelUrls() {
    }

    /**
     * The normalised form of {@code url}, or null when it is not a usable panel address.
     * For example " HTTPS://Api.Panel.Example/ " gives "https://api.panel.example", and
     * "http://127.0.0.1:8080/kordon/" gives "http://127.0.0.1:8080/kordon".
     */
    public static String normalize(String url) {
        if (url == null || url.isBlank()) return null;
        URI uri;
        try {
            uri = new URI(url.strip());
        } catch (URISyntaxException malformed) {
            return null;
        }
        String scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) return null;
        // A user part would end up in every logged address; a query or fragment would end up in
        // the middle of every request path.
        if (uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            return null;
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        // Request paths start with their own slash.
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT)
                + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + path;
    }
}
