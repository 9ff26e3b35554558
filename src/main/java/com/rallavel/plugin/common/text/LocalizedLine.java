/*
 * Holds one line of text with a required fallback and an immutable map from two-letter language
 * codes to translations, and picks the translation for a caller's locale string. The static
 * languages method turns an untyped map into one fit for the constructor. language extracts the
 * key that forLocale looks up, and forLocale falls back when no key comes out or the map lacks it.
 */
package com.rallavel.plugin.common.text;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * One line of text in several languages with a fallback.
 */
public record LocalizedLine(String fallback, Map<String, String> byLanguage) {

    /**
     * Most languages kept by {@link #languages(Object)}.
     */
    public static final int MAX_LANGUAGES = 32;

    /**
     * Exactly two lowercase ASCII letters; used both to filter keys in languages and to check the
     * result of language.
     */
    private static final Pattern LANGUAGE = Pattern.compile("[a-z]{2}");

    public LocalizedLine {
        if (fallback == null) {
            throw new IllegalArgumentException("fallback");
        }
        // Map.copyOf gives an immutable map and throws NullPointerException on a null key or
        // value; a null map becomes empty.
        byLanguage = byLanguage == null ? Map.of() : Map.copyOf(byLanguage);
    }

    /**
     * A plain single-language line.
     */
    public static LocalizedLine of(String line) {
        // A null line reaches the constructor and throws, since the fallback is required.
        return new LocalizedLine(line, Map.of());
    }

    /**
     * Normalizes a raw language map, keeping at most {@link #MAX_LANGUAGES} entries with
     * two-lowercase-letter language keys and non-blank string lines.
     */
    public static Map<String, String> languages(Object raw) {
        if (!(raw instanceof Map<?, ?> map) || map.isEmpty()) {
            return Map.of();
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            // The cap counts kept entries, not visited ones, so rejected entries use no slot;
            // which 32 survive follows the source map's iteration order.
            if (out.size() >= MAX_LANGUAGES) {
                break;
            }
            if (e.getKey() instanceof String key && LANGUAGE.matcher(key).matches()
                    && e.getValue() instanceof String line && !line.isBlank()) {
                out.put(key, line);
            }
        }
        return Map.copyOf(out);
    }

    /**
     * Resolves a locale to its two-lowercase-letter language key, or null when it has none.
     */
    public static String language(String locale) {
        if (locale == null || locale.length() < 2) {
            return null;
        }
        // For "en_US" this yields "en", and "EN" is lowered to "en" first.
        String lang = locale.substring(0, 2).toLowerCase(Locale.ROOT);
        // A letter in third place means the language code is longer than two letters.
        if (locale.length() > 2 && Character.isLetter(locale.charAt(2))) {
            // So "eng" gives null, while "en-US" passes because its third character is not a
            // letter.
            return null;
        }
        return LANGUAGE.matcher(lang).matches() ? lang : null;
    }

    /**
     * With byLanguage {"de": "Hallo"}, "de_DE" gives "Hallo", while "fr" or null gives the
     * fallback.
     */
    public String forLocale(String locale) {
        String lang = language(locale);
        String line = lang == null ? null : byLanguage.get(lang);
        return line == null ? fallback : line;
    }

    /**
     * True when the line has translations.
     */
    public boolean localized() {
        return !byLanguage.isEmpty();
    }

    /**
     * Applies a transformation to every language and the fallback.
     */
    public LocalizedLine map(UnaryOperator<String> f) {
        Map<String, String> out = new LinkedHashMap<>();
        // If f returns null for any line, Map.copyOf or the fallback check in the constructor
        // throws.
        byLanguage.forEach((lang, line) -> out.put(lang, f.apply(line)));
        return new LocalizedLine(f.apply(fallback), out);
    }
}
