/*
 * Replaces {NAME} placeholders in text, filling NICK and IP from the given values, other known
 * names with a dash, and leaving unrecognized names as typed. Nick and IP pass through
 * Legacy.inert, then blank results become the dash and the rest is stripped of surrounding
 * whitespace.
 */
package com.rallavel.plugin.common.text;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills player placeholders in text templates.
 */
public final class Placeholders {

    /**
     * Rendered for values that are unknown.
     */
    public static final String UNKNOWN = "—";

    /**
     * Letters and underscores only: "{ip}" matches and is upper-cased to IP, while "{IP1}" never
     * matches and stays as typed.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z_]+)\\}");
    private static final Set<String> KNOWN = Set.of("NICK", "IP", "COUNTRY", "ISP", "REASON", "ID", "SERVER");

    private Placeholders() {
    }

    /**
     * Substitutes the player's nick and IP. The other known placeholders
     * (COUNTRY, ISP, REASON, ID, SERVER) render as {@link #UNKNOWN}; an unknown name
     * ({@code {NICK_X}}, {@code {player}}) is left verbatim. Names are matched case-insensitively.
     *
     * @param text  the template
     * @param nick  the player's nick
     * @param ip    the player's IP
     * @return the template with the placeholders filled
     */
    public static String fill(String text, String nick, String ip) {
        if (text == null || text.indexOf('{') < 0) {
            return text;
        }

        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder(text.length() + 16);
        while (m.find()) {
            // Locale.ROOT keeps upper-casing independent of the default locale.
            String key = m.group(1).toUpperCase(Locale.ROOT);

            String value;
            if (!KNOWN.contains(key)) {
                value = m.group(); // verbatim: {NICK_X}, {player} survive
            } else if (key.equals("NICK")) {
                // Player-controlled data goes through Legacy.inert so it carries no colour codes.
                value = orUnknown(Legacy.inert(nick));
            } else if (key.equals("IP")) {
                value = orUnknown(Legacy.inert(ip));
            } else {
                value = UNKNOWN;
            }

            // quoteReplacement keeps a '$' or '\' in a nick or IP from being read as a group
            // reference.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String orUnknown(String value) {
        // A null or blank value becomes UNKNOWN; any other value loses its leading and trailing
        // whitespace.
        return (value == null || value.isBlank()) ? UNKNOWN : value.strip();
    }
}
