/*
 * Derives a node id string from the host name and the data folder, so the same install on the same
 * machine gets the same id across restarts. derive normalizes both inputs and hashes the fixed
 * text, and canonicalFolder maps different spellings of one directory to one string. Any change to
 * the prefix, the newline separators or either normalization changes every derived id.
 */
package com.rallavel.plugin.common.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.UUID;

/**
 * Stable node id: a name-based UUID ({@link UUID#nameUUIDFromBytes}) of
 *
 * <pre>kordon-node\n{lowercased host}\n{canonical data folder}</pre>
 */
public final class NodeId {

    private NodeId() {}

    /**
     * @param host       the machine's host name; {@code null} counts as empty
     * @param dataFolder the plugin folder; {@code null} counts as empty
     */
    public static String derive(final String host, final Path dataFolder) {
        // Case and surrounding whitespace never change the id: "Host1 " and "host1" produce the
        // same hash input.
        final String h = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);

        final String folder = dataFolder == null ? "" : canonicalFolder(dataFolder);
        return UUID.nameUUIDFromBytes(
                ("kordon-node\n" + h + "\n" + folder).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Platform-stable form of the data folder. Two spellings that point at one
     * directory ({@code .}/{@code ..} segments, a symlinked parent, different
     * casing on Windows) must derive the same node: {@code toAbsolutePath}
     * alone is purely lexical. On Windows, whose filesystems are
     * case-insensitive, the path is additionally lowercased.
     */
    static String canonicalFolder(final Path dataFolder) {
        Path absolute;
        try {
            // normalize removes "." and ".." segments lexically; it does not follow links.
            absolute = dataFolder.toAbsolutePath().normalize();
        } catch (final RuntimeException e) {
            // the absolute path cannot be resolved; keep the relative form
            absolute = dataFolder.normalize();
        }
        String path;
        try {
            // For a folder that does not exist yet, resolve the nearest existing
            // ancestor (which resolves symlinks like /tmp -> /private/tmp) and
            // re-append the nonexistent tail.
            Path existing = absolute;
            // push adds to the front, so walking up from /a/b/c where only /a exists leaves the
            // deque as [b, c], which the loop below re-appends in the right order.
            Deque<String> below = new ArrayDeque<>();
            while (existing != null && !Files.exists(existing)) {
                final Path name = existing.getFileName();
                if (name != null) below.push(name.toString());
                existing = existing.getParent();
            }
            // If no ancestor exists, the root is used; a relative path from the fallback above has
            // no root, so it keeps its lexical form.
            Path real = existing == null ? absolute.getRoot() : existing.toRealPath();
            if (real == null) {
                path = absolute.toString();
            } else {
                for (final String name : below) real = real.resolve(name);
                path = real.toString();
            }
        } catch (final Exception e) {
            // Unresolvable path — keep the lexical form.
            path = absolute.toString();
        }
        // A backslash separator is taken as the Windows case.
        return File.separatorChar == '\\' ? path.toLowerCase(Locale.ROOT) : path;
    }
}
