/*
 * Maps Minecraft protocol numbers to display labels through a fixed, read-only table; label is the
 * lookup, with a fallback for numbers the table lacks. Supporting another protocol number means
 * adding one entry here.
 */
package com.rallavel.plugin.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Minecraft protocol number → version string. Versions that share a protocol
 * number (e.g. 1.19.1/1.19.2, 1.20.5/1.20.6) are shown as a range.
 */
public final class ProtocolVersions {

    /** Prefix of the label for a protocol number missing from the table. */
    public static final String UNKNOWN_PREFIX = "протокол ";

    /**
     * Filled in ascending protocol order, which the LinkedHashMap keeps, so iterating table()
     * lists the lowest protocol number first.
     */
    private static final Map<Integer, String> TABLE;

    static {
        final Map<Integer, String> t = new LinkedHashMap<>();
        t.put(47, "1.8.x");
        t.put(340, "1.12.2");
        t.put(754, "1.16.4–1.16.5");
        t.put(755, "1.17");
        t.put(756, "1.17.1");
        t.put(757, "1.18–1.18.1");
        t.put(758, "1.18.2");
        t.put(759, "1.19");
        t.put(760, "1.19.1–1.19.2");
        t.put(761, "1.19.3");
        t.put(762, "1.19.4");
        t.put(763, "1.20–1.20.1");
        t.put(764, "1.20.2");
        t.put(765, "1.20.3–1.20.4");
        t.put(766, "1.20.5–1.20.6");
        t.put(767, "1.21–1.21.1");
        t.put(768, "1.21.2–1.21.3");
        t.put(769, "1.21.4");
        t.put(770, "1.21.5");
        t.put(771, "1.21.6");
        t.put(772, "1.21.7–1.21.8");
        t.put(773, "1.21.9–1.21.10");
        t.put(774, "1.21.11");
        t.put(775, "26.1");
        t.put(776, "26.2");
        t.put(777, "26.3");
        // The unmodifiable view rejects changes made through table().
        TABLE = Collections.unmodifiableMap(t);
    }

    private ProtocolVersions() {}

    public static Map<Integer, String> table() {
        return TABLE;
    }

    /** The label for a protocol number; unknown ones fall back to the prefix. */
    public static String label(final int protocol) {
        final var label = TABLE.get(protocol);
        // Example: label(47) gives "1.8.x", while label(5) gives UNKNOWN_PREFIX followed by "5".
        return label != null ? label : UNKNOWN_PREFIX + protocol;
    }
}
