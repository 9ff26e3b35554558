/*
 * Compares two version strings by semantic-version precedence, for the update notice and the
 * /kordon status hint. A version is major[.minor[.patch]] with an optional leading v, an optional
 * -pre-release and an optional +build part; missing minor and patch count as 0 and build metadata
 * is ignored. A version that does not read this way (an unstamped build's "unknown", a blank or
 * garbled answer) is never called older, so no notice is shown rather than a wrong one.
 */
package com.rallavel.plugin.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Semantic-version ordering, reduced to the one question the plugin asks.
 */
public final class SemVer {

    /**
     * Groups: 1-3 the numeric core (2 and 3 optional), 4 the pre-release without its dash. The
     * build part after '+' is matched and dropped.
     */
    private static final Pattern VERSION = Pattern.compile(
            "[vV]?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:-([0-9A-Za-z.-]+))?(?:\\+[0-9A-Za-z.-]+)?");

    private SemVer() {
    }

    /**
     * Whether {@code current} is older than {@code latest}.
     *
     * @return {@code true} only when both read as versions and {@code current} has the lower
     *         precedence; for example 1.0.0 vs 1.0.1, 1.2.0-SNAPSHOT vs 1.2.0, 1.9 vs 1.10
     */
    public static boolean isOlder(String current, String latest) {
        Version c = parse(current);
        Version l = parse(latest);
        // An unreadable side gives no answer, which callers treat as "not older".
        return c != null && l != null && c.compareTo(l) < 0;
    }

    private static Version parse(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = VERSION.matcher(text.strip());
        if (!m.matches()) {
            return null;
        }
        try {
            return new Version(
                    Long.parseLong(m.group(1)),
                    m.group(2) == null ? 0 : Long.parseLong(m.group(2)),
                    m.group(3) == null ? 0 : Long.parseLong(m.group(3)),
                    m.group(4));
        } catch (NumberFormatException tooLong) {
            // More digits than a long holds: not a version we can order.
            return null;
        }
    }

    /** A parsed version; {@code pre} is null for a release. */
    private record Version(long major, long minor, long patch, String pre) implements Comparable<Version> {

        @Override
        public int compareTo(Version o) {
            int c = Long.compare(major, o.major);
            if (c == 0) c = Long.compare(minor, o.minor);
            if (c == 0) c = Long.compare(patch, o.patch);
            if (c != 0) return c;
            // Same core: a pre-release comes before its release.
            if (pre == null || o.pre == null) {
                return pre == null ? (o.pre == null ? 0 : 1) : -1;
            }
            return comparePre(pre, o.pre);
        }

        /**
         * Pre-release precedence: dot-separated identifiers left to right, numeric ones by value
         * and below alphanumeric ones, the rest in ASCII order; a shorter list that is a prefix
         * of the other comes first (alpha < alpha.1 < beta < rc.1).
         */
        private static int comparePre(String a, String b) {
            String[] x = a.split("\\.", -1);
            String[] y = b.split("\\.", -1);
            for (int i = 0; i < Math.min(x.length, y.length); i++) {
                boolean xn = isNumber(x[i]);
                boolean yn = isNumber(y[i]);
                int c;
                if (xn && yn) {
                    // Compared as digit strings so an overlong number cannot overflow.
                    String p = x[i].replaceFirst("^0+(?=.)", "");
                    String q = y[i].replaceFirst("^0+(?=.)", "");
                    c = p.length() != q.length() ? Integer.compare(p.length(), q.length()) : p.compareTo(q);
                } else if (xn || yn) {
                    c = xn ? -1 : 1;
                } else {
                    c = x[i].compareTo(y[i]);
                }
                if (c != 0) return c;
            }
            return Integer.compare(x.length, y.length);
        }

        private static boolean isNumber(String s) {
            return !s.isEmpty() && s.chars().allMatch(ch -> ch >= '0' && ch <= '9');
        }
    }
}
