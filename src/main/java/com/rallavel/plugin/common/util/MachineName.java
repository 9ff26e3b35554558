/*
 * Finds a host name by trying several sources in turn and keeping the first that survives clean.
 * resolve(Consumer) binds the real environment, the /etc/hostname reader and the InetAddress
 * lookup, while the package-private overload takes them as functions. Each source call is wrapped
 * in safe, so an exception costs at most a debug line, and a blank value counts the same as a
 * missing one.
 */
package com.rallavel.plugin.common.util;

import java.io.BufferedReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Resolves the machine's host name.
 *
 * <p>Sources in order: the {@code HOSTNAME} environment variable, the
 * {@code COMPUTERNAME} environment variable (Windows), the first line of
 * {@code /etc/hostname}, and finally the local host name from
 * {@link InetAddress}.
 */
public final class MachineName {

    /**
     * Cap on the cleaned name's length, counted in UTF-16 units.
     */
    static final int MAX_LENGTH = 64;

    static final Path ETC_HOSTNAME = Path.of("/etc/hostname");

    private MachineName() {}

    /**
     * Resolves the host name, or {@code null} when no source yields one. Never
     * throws: every error path is fenced and falls through to the next source.
     */
    public static String resolve(final Consumer<String> debug) {
        return resolve(
                System::getenv,
                () -> firstLine(ETC_HOSTNAME, debug),
                () -> localHostName(debug),
                debug);
    }

    /** The resolution chain with injectable sources. */
    static String resolve(final Function<String, String> env,
                          final Supplier<String> hostnameFile,
                          final Supplier<String> localHost,
                          final Consumer<String> debug) {
        // Each step runs only while name is still null, so a later source is never consulted once
        // an earlier one yields text; a blank HOSTNAME falls through because clean returns null
        // for it.
        String name = clean(safe(() -> env.apply("HOSTNAME"), debug));
        if (name == null) name = clean(safe(() -> env.apply("COMPUTERNAME"), debug));
        if (name == null) name = clean(safe(hostnameFile, debug));
        if (name == null) name = clean(safe(localHost, debug));
        return name;
    }

    /**
     * Strips control characters, trims whitespace, caps the length. Returns
     * {@code null} for empty/absent values.
     */
    static String clean(final String value) {
        if (value == null) return null;
        // Codepoint-aware: String.chars() would break a surrogate pair apart.
        final StringBuilder out = new StringBuilder(value.length());
        value.codePoints()
                .filter(c -> !Character.isISOControl(c))
                .forEach(out::appendCodePoint);
        // Trimming after stripping turns " host\r\n" into "host".
        String s = out.toString().trim();
        if (s.length() > MAX_LENGTH) {
            // Cap without splitting a surrogate pair.
            int end = Character.isHighSurrogate(s.charAt(MAX_LENGTH - 1)) ? MAX_LENGTH - 1 : MAX_LENGTH;
            s = s.substring(0, end).trim();
        }
        return s.isEmpty() ? null : s;
    }

    /**
     * debug may be null, in which case failures are swallowed without any output.
     */
    private static String safe(final Supplier<String> source, final Consumer<String> debug) {
        try {
            return source.get();
        } catch (final Throwable t) {
            // A broken source costs one debug line and falls through to the next.
            if (debug != null) debug.accept("host name: " + t);
            return null;
        }
    }

    private static String firstLine(final Path file, final Consumer<String> debug) {
        if (!Files.isRegularFile(file)) return null; // the normal Windows case — silent
        try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Only the first line is read; an empty file makes readLine return null, which clean
            // passes on as null.
            return in.readLine();
        } catch (final Exception e) {
            if (debug != null) debug.accept("host name: cannot read " + file + ": " + e.getClass().getSimpleName());
            return null;
        }
    }

    private static String localHostName(final Consumer<String> debug) {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (final Exception e) {
            // The last fallback: a failure is a debug line, not noise.
            if (debug != null) debug.accept("host name: " + e.getClass().getSimpleName());
            return null;
        }
    }
}
