/*
 * Loads the build properties resource once, during class initialization, and derives the version
 * and the default panel URL from it. Other helpers compose the User-Agent and read debug flag
 * values. Failures are soft: a missing or unreadable resource leaves the properties empty. Empty
 * properties give version "unknown" and a null default URL.
 */
package com.rallavel.plugin.common;

import com.rallavel.plugin.common.install.PanelUrls;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

/**
 * Build information: the app version, the default panel URL, the advertised features and a
 * few related helpers. Missing or malformed build values fall back to defaults and never
 * break startup.
 */
public final class KordonInfo {

    /** Classpath resource holding the build's {@code version} and {@code apiUrl}. */
    public static final String VERSION_RESOURCE = "kordon/version.properties";

    /** The optional capabilities advertised to the panel. */
    public static final List<String> FEATURES = List.of(
            "sessions", "kick", "lists", "lookup", "brand", "locale", "notices", "noticeLocales", "ping");

    /** Property that requests debug diagnostics when set to {@code true}. */
    public static final String DEBUG_PROPERTY = "kordon.debug";

    /** Property that overrides the panel URL. */
    public static final String PANEL_URL_PROPERTY = "kordon.panelUrl";

    /**
     * Static fields initialize in textual order. BUILD must stay above VERSION and
     * DEFAULT_API_URL, or they would read a null Properties and class initialization would fail.
     */
    private static final Properties BUILD = readBuild();
    private static final String VERSION = readVersion(BUILD);
    private static final String DEFAULT_API_URL = readApiUrl(BUILD);

    private KordonInfo() {
    }

    /** App version baked at build time, or {@code "unknown"} for an unstamped build. */
    public static String version() {
        return VERSION;
    }

    /**
     * Build-time default panel URL, normalized, or {@code null} for an unstamped build.
     */
    public static String defaultApiUrl() {
        return DEFAULT_API_URL;
    }

    /** Host Java feature version, e.g. 21. */
    public static int javaVersion() {
        // Runtime.version().feature() is the first version number, so a "17.0.9" runtime gives 17.
        return Runtime.version().feature();
    }

    /**
     * The HTTP {@code User-Agent}: {@code Kordon/<version> (<platform>; Java <n>)}.
     */
    public static String userAgent(String platformId) {
        // An unstamped build with platformId "bungee" on Java 21 gives "Kordon/unknown (bungee;
        // Java 21)".
        return "Kordon/" + VERSION + " (" + platformId + "; Java " + javaVersion() + ")";
    }

    /** True for {@code "true"} (case-insensitive, surrounding whitespace ignored). */
    public static boolean debugRequested(String value) {
        // " TRUE " is true; "yes", "1", "" and null are all false.
        return value != null && "true".equalsIgnoreCase(value.trim());
    }

    private static Properties readBuild() {
        Properties p = new Properties();
        // try-with-resources accepts a null resource, so a missing file skips the close and falls
        // to the empty-properties path.
        try (InputStream in = KordonInfo.class.getClassLoader().getResourceAsStream(VERSION_RESOURCE)) {
            // An absent resource leaves the properties empty.
            if (in != null) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException | IllegalArgumentException ignored) {
            // an unreadable build resource must not break startup
        }
        return p;
    }

    private static String readVersion(Properties p) {
        // The "" default means trim never sees null. " 2.0 " becomes "2.0", while "" or
        // "${version}" becomes "unknown".
        String v = p.getProperty("version", "").trim();
        // guard both absent and an unexpanded ${version} token leaking through
        return v.isEmpty() || v.contains("${") ? "unknown" : v;
    }

    /**
     * Build-stamped default. {@code null} for a blank value or a stray {@code ${...}} token
     * (mirrors {@link #readVersion}); otherwise normalized.
     */
    private static String readApiUrl(Properties p) {
        String v = p.getProperty("apiUrl", "").trim();
        // For example, "${apiUrl}" or blank gives null, so PanelUrls.normalize only ever receives
        // a non-blank value with no placeholder.
        return v.isEmpty() || v.contains("${") ? null : PanelUrls.normalize(v);
    }

}
