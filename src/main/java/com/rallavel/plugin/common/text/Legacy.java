/*
 * The legacy colour-code handling shared by chat, console and the API events. Templates are
 * written with '&' codes: translate turns them into the '§' section codes that BungeeText and
 * VelocityText parse, strip removes them (in either form) for the console, and stripSections
 * removes only the '§' form from finished log lines. Data is kept apart from markup: plain drops
 * every '§' so text that is appended after the codes were handled can never colour itself, and
 * inert also drops the '&' codes, for data that still has a translate or strip ahead of it.
 * Every method answers null for null.
 */
package com.rallavel.plugin.common.text;

import java.util.regex.Pattern;

/**
 * Legacy ({@code &}/{@code §}) colour codes: translating, stripping and keeping them out of data.
 *
 * <p>A code is the marker followed by one of {@code 0-9 a-f k-o r x} (either case), as the
 * proxies read them; {@code x} starts the repeated-character hex form
 * ({@code &x&r&r&g&g&b&b}), whose digits are codes of their own.</p>
 */
public final class Legacy {

    /** The section sign the clients read. */
    private static final char SECTION = '\u00A7';

    /** The marker templates are written with. */
    private static final char AMPERSAND = '&';

    /** The characters that may follow a marker. */
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    /** A section code. */
    private static final Pattern SECTION_CODE = Pattern.compile("(?i)\u00A7[0-9a-fk-orx]");
    /** A code in either form, as the console drops it. */
    private static final Pattern ANY_CODE = Pattern.compile("(?i)[&\u00A7][0-9a-fk-orx]");
    /** A section code or a lone section sign: after plain no '§' is left at all. */
    private static final Pattern ANY_SECTION = Pattern.compile("(?i)\u00A7[0-9a-fk-orx]?");
    /** Everything inert takes out: ampersand codes and every section sign. */
    private static final Pattern MARKUP = Pattern.compile("(?i)&[0-9a-fk-orx]|\u00A7[0-9a-fk-orx]?");

    private Legacy() {
    }

    /**
     * Chat form: each {@code &} followed by a code character becomes {@code §} and the code is
     * lowercased; any other {@code &} stays as typed. "&cHi &Lyou & me" gives "§cHi §lyou & me".
     */
    public static String translate(String ampersandText) {
        if (ampersandText == null) {
            return null;
        }
        char[] chars = ampersandText.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == AMPERSAND && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = SECTION;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /**
     * Console form: codes in either form removed, so a template ("&cHi") and a translated line
     * ("§cHi") both give "Hi". One pass, like {@link #translate}: "&&aa" gives "&a", which is
     * what its chat form shows.
     */
    public static String strip(String text) {
        return text == null ? null : ANY_CODE.matcher(text).replaceAll("");
    }

    /**
     * Section codes removed, ampersands left alone: for finished lines, where an {@code &} is
     * the data's own.
     */
    public static String stripSections(String text) {
        return text == null ? null : SECTION_CODE.matcher(text).replaceAll("");
    }

    /**
     * Data for a line whose codes were already handled: every {@code §} is removed (with the code
     * it starts), and {@code &} stays as typed. Appended after the template's codes (a
     * {@link Messages.Literal} in chat or console) it therefore shows exactly as typed; panel text
     * that is translated after plain keeps only its {@code &} codes, never a raw {@code §}.
     */
    public static String plain(String text) {
        return text == null ? null : ANY_SECTION.matcher(text).replaceAll("");
    }

    /**
     * Data that still goes through {@link #translate} or {@link #strip} with the text around it:
     * it carries no colour code of either form afterwards, nor any section sign.
     */
    public static String inert(String text) {
        return removeAll(MARKUP, text);
    }

    /**
     * Removes every match, again and again until none is left: for data one pass is not enough,
     * since "&&aa" would leave a fresh "&a" behind.
     */
    private static String removeAll(Pattern codes, String text) {
        if (text == null) {
            return null;
        }
        String out = text;
        String before;
        do {
            before = out;
            out = codes.matcher(before).replaceAll("");
        } while (out.length() != before.length());
        return out;
    }
}
