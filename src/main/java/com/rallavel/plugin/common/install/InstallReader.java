/*
 * Reads the install stamp out of Kordon.jar: the properties entry kordon/install.properties
 * (UTF-8) with format, token, serverId and apiUrl, written by the panel into the jar it hands out.
 * Also takes the SHA-256 of the whole jar file as its fingerprint. Nothing here throws: an
 * unreadable jar gives NONE; a jar without a stamp, whose stamp holds no valid key, or whose stamp
 * is in a format newer than FORMAT gives a stamp that is not present but still carries the jar's
 * fingerprint.
 */
package com.rallavel.plugin.common.install;

import com.rallavel.plugin.common.util.ThrottledLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reader of the install stamp in a Kordon.jar.
 */
public final class InstallReader {

    /** The stamp's entry in the jar. */
    public static final String ENTRY = "kordon/install.properties";

    /** The stamp format this build reads; a stamp without a format is of this one. */
    static final int FORMAT = 1;

    private final ThrottledLog log;

    public InstallReader(ThrottledLog log) {
        this.log = log;
    }

    /** The stamp of {@code jar}; {@link InstallInfo#NONE} when the jar cannot be read. */
    public InstallInfo read(Path jar) {
        if (jar == null) return InstallInfo.NONE;
        String fingerprint;
        try {
            fingerprint = fingerprint(jar);
        } catch (IOException e) {
            log.debug(() -> "install stamp: " + jar + " not readable: " + e);
            return InstallInfo.NONE;
        }
        Properties stamp;
        try {
            stamp = stamp(jar);
        } catch (IOException | RuntimeException e) {
            // A broken entry counts as no stamp: the key file or a link still works.
            log.debug(() -> "install stamp: " + ENTRY + " not readable: " + e);
            stamp = null;
        }
        if (stamp == null) {
            log.debug(() -> "install stamp: none in " + jar.getFileName());
            return new InstallInfo(null, null, null, fingerprint, false);
        }
        String format = value(stamp, "format");
        if (format != null && !String.valueOf(FORMAT).equals(format)) {
            // A later panel's stamp may mean something else by the same names: none of it is used.
            log.debug("install stamp: format " + format + " is not " + FORMAT + ", ignored");
            return new InstallInfo(null, null, null, fingerprint, true);
        }
        String token = value(stamp, "token");
        if (!Tokens.valid(token)) {
            log.debug("install stamp: no valid key in " + ENTRY);
            token = null;
        }
        InstallInfo info = new InstallInfo(token, value(stamp, "serverId"), value(stamp, "apiUrl"), fingerprint, false);
        log.debug(() -> "install stamp: key " + Tokens.prefix(info.token()) + ", server " + info.serverId()
                + ", panel " + info.apiUrl());
        return info;
    }

    /** The stamp's properties, or null when the jar has no stamp entry. */
    private static Properties stamp(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry(ENTRY);
            if (entry == null) return null;
            Properties p = new Properties();
            try (InputStream in = zip.getInputStream(entry)) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            return p;
        }
    }

    /** A stripped value, null when absent or blank. */
    private static String value(Properties p, String name) {
        String v = p.getProperty(name);
        return v == null || v.isBlank() ? null : v.strip();
    }

    /** SHA-256 of the file's bytes, in lowercase hex. */
    private static String fingerprint(Path jar) throws IOException {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[8192];
        try (InputStream in = Files.newInputStream(jar)) {
            for (int n; (n = in.read(buffer)) != -1; ) sha.update(buffer, 0, n);
        }
        return HexFormat.of().formatHex(sha.digest());
    }
}
