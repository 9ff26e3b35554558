/*
 * The shape of a Kordon key and the three things done with it: checking a typed or stored key,
 * cutting the short prefix that names a key in status and log lines, and masking every key in a
 * text before it is logged. A key is "kdn_" followed by 32 lowercase hex digits. The prefix is the
 * first 8 characters ("kdn_" and 4 digits); the mask keeps that prefix and replaces the rest with
 * "…", so a masked key still says which key it was and masking a masked text changes nothing.
 */
package com.rallavel.plugin.common.install;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kordon keys: {@code kdn_} and 32 lowercase hex digits, e.g.
 * {@code kdn_0123456789abcdef0123456789abcdef}.
 */
public final class Tokens {

    /** Characters of a key shown in lines: the start and 4 digits. */
    static final int PREFIX_LENGTH = 8;

    private static final Pattern VALID = Pattern.compile("kdn_[0-9a-f]{32}");

    /**
     * Anything that starts like a key and goes on past the shown prefix, in any case and of any
     * length, so a mistyped or cut key is masked too; a bare prefix (4 characters after the start)
     * is left alone.
     */
    private static final Pattern KEY_LIKE = Pattern.compile("(?i)kdn_[0-9a-z]{5,}");

    private Tokens() {
    }

    /** Whether {@code key} is a well-formed key; null is not. */
    public static boolean valid(String key) {
        return key != null && VALID.matcher(key).matches();
    }

    /**
     * The part of a key that may be shown: its first 8 characters, or the whole text when shorter;
     * null for null.
     */
    public static String prefix(String key) {
        if (key == null) return null;
        return key.length() <= PREFIX_LENGTH ? key : key.substring(0, PREFIX_LENGTH);
    }

    /**
     * The text with every key in it cut to its prefix and "…", e.g. "token=kdn_0123…" for a whole
     * key after "token="; null stays null.
     */
    public static String maskAll(String text) {
        if (text == null) return null;
        Matcher m = KEY_LIKE.matcher(text);
        // Most lines hold no key: they come back as the same string.
        if (!m.find()) return text;
        StringBuilder out = new StringBuilder(text.length());
        do {
            m.appendReplacement(out, Matcher.quoteReplacement(prefix(m.group()) + "…"));
        } while (m.find());
        m.appendTail(out);
        return out.toString();
    }
}
