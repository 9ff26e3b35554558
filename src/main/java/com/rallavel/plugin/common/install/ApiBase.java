/*
 * Chooses the panel address Kordon talks to and derives the panel's web addresses from it. The
 * -Dkordon.panelUrl property wins when it is a usable address; then the address in the install
 * stamp; then the one built into the jar. An address built into the jar (stamp or build) that
 * points at Kordon's own panel domain but is not the current API address is an old Kordon address
 * and is replaced by the current one; an address the operator gave is used as given. The panel's
 * pages live on the API host without its "api." label, and a server's page is under /servers.
 */
package com.rallavel.plugin.common.install;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Resolution of the panel API base URL, and the panel page addresses built from it.
 */
public final class ApiBase {

    /** Kordon's panel API address today. */
    static final String CURRENT = "https://api.panel.example";

    /** The domain of Kordon's own panel; every address on it, old or new, is Kordon's. */
    static final String KORDON_DOMAIN = "panel.example";

    /** Where the chosen address came from. */
    public enum Origin {
        /** The {@code kordon.panelUrl} system property. */
        PROPERTY,
        /** The install stamp the panel wrote into Kordon.jar. */
        INSTALL,
        /** The default built into Kordon.jar. */
        BUILD,
        /** Nowhere: no usable address is known. */
        NONE
    }

    /**
     * The chosen address and how it was chosen.
     *
     * @param url              the normalised API base URL, or null with {@link Origin#NONE}
     * @param origin           where it came from
     * @param propertyInvalid  the property was set but is not a usable address, so it was skipped
     * @param legacyNormalised the address in the jar was an old Kordon address, replaced by the
     *                         current one
     */
    public record Resolution(String url, Origin origin, boolean propertyInvalid, boolean legacyNormalised) {}

    private ApiBase() {
    }

    /**
     * The address to use: the property, else the stamp's, else the build default.
     *
     * @param property     the {@code kordon.panelUrl} value, or null; blank counts as not set
     * @param installInfo  the install stamp read from the jar
     * @param buildDefault the normalised build default, or null
     */
    public static Resolution resolve(String property, InstallInfo installInfo, String buildDefault) {
        boolean propertyInvalid = false;
        if (property != null && !property.isBlank()) {
            String url = PanelUrls.normalize(property);
            if (url != null) return new Resolution(url, Origin.PROPERTY, false, false);
            propertyInvalid = true;
        }
        String stamped = installInfo == null ? null : PanelUrls.normalize(installInfo.apiUrl());
        if (stamped != null) return built(stamped, Origin.INSTALL, propertyInvalid);
        String build = PanelUrls.normalize(buildDefault);
        if (build != null) return built(build, Origin.BUILD, propertyInvalid);
        return new Resolution(null, Origin.NONE, propertyInvalid, false);
    }

    /** An address from the jar, with an old Kordon address replaced by the current one. */
    private static Resolution built(String url, Origin origin, boolean propertyInvalid) {
        boolean legacy = !url.equals(CURRENT) && onKordonDomain(url);
        return new Resolution(legacy ? CURRENT : url, origin, propertyInvalid, legacy);
    }

    private static boolean onKordonDomain(String url) {
        String host = URI.create(url).getHost();
        return host.equals(KORDON_DOMAIN) || host.endsWith("." + KORDON_DOMAIN);
    }

    /**
     * The panel's web pages for an API address: its scheme, host and port, with a leading "api."
     * dropped from the host and the path dropped. "https://api.panel.example" gives
     * "https://panel.example"; "http://127.0.0.1:8080" stays as it is. Null gives the pages of
     * the current Kordon address.
     */
    public static String pagesUrl(String apiUrl) {
        String url = apiUrl == null ? CURRENT : apiUrl;
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            if (uri.getScheme() == null || host == null) return url;
            if (host.startsWith("api.")) host = host.substring(4);
            return uri.getScheme() + "://" + host + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        } catch (IllegalArgumentException malformed) {
            return url;
        }
    }

    /**
     * This server's page on the panel: {@code <pages>/servers/<serverId>}, or the server list
     * {@code <pages>/servers} when the server id is not known.
     */
    public static String pluginPage(String apiUrl, String serverId) {
        String servers = pagesUrl(apiUrl) + "/servers";
        if (serverId == null || serverId.isBlank()) return servers;
        return servers + "/" + URLEncoder.encode(serverId, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
