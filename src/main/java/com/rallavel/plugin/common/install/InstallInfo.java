/*
 * What the install stamp in Kordon.jar says, and which jar it was read from. The panel stamps the
 * jar it hands out with the server's key, the server's id and the panel address; a jar built
 * without one (or with a stamp holding no valid key) is not present. A stamp in a newer format
 * than this build reads is not used at all and is marked newer, so start can say so. The
 * fingerprint is taken of the whole jar file, stamped or not, so a reload can tell that the jar on
 * disk was replaced.
 */
package com.rallavel.plugin.common.install;

/**
 * The install stamp of a Kordon.jar.
 *
 * @param token       the stamped key, or null when the jar has no usable stamp
 * @param serverId    the panel's id of the server the jar was made for, or null
 * @param apiUrl      the panel address in the stamp, as written, or null
 * @param fingerprint the SHA-256 of the jar file in hex; empty when the jar could not be read
 * @param newer       the jar holds a stamp in a format newer than this build reads, ignored
 */
public record InstallInfo(String token, String serverId, String apiUrl, String fingerprint, boolean newer) {

    /** No stamp, no readable jar. */
    public static final InstallInfo NONE = new InstallInfo(null, null, null, "", false);

    /** Whether the jar carries a stamp with a key. */
    public boolean present() {
        return token != null;
    }
}
