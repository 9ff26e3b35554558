/*
 * Stores message templates by dotted key and renders them with named placeholders: chat translates
 * colour codes, and console renders from the English set with codes stripped. load reads two UTF-8
 * properties resources into immutable sorted maps, and of(russian, english) builds the English map
 * as the Russian one overlaid with English values. The constructor places that map in a nested
 * instance reached through english(). get and getOr only fill placeholders, while chat and console
 * go through render, which also keeps Literal values away from the colour handling applied to the
 * template.
 */
package com.rallavel.plugin.common.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

/**
 * The plugin's localized message store: one properties bundle for Russian and one for English.
 */
public final class Messages {

    /**
     * Bundle for Russian.
     */
    public static final String RESOURCE_RU = "kordon/messages_ru.properties";

    /**
     * Bundle for English; keys it lacks are taken from the Russian one.
     */
    public static final String RESOURCE_EN = "kordon/messages_en.properties";

    /**
     * Immutable sorted map from key string to raw template, never null; every lookup in this class
     * reads it.
     */
    private final Map<String, String> texts;

    /**
     * The English translation of this set, or this set itself when it has none of its own.
     */
    private final Messages english;

    /**
     * Marks a placeholder value as data rather than markup.
     *
     * In {@link Messages#chat} and {@link Messages#console} a literal is rendered through
     * {@link Legacy#plain} instead of the colour handling of the template around it; as a plain
     * string it renders through {@link Legacy#inert}.
     *
     * @param text the data exactly as it must display
     */
    public record Literal(String text) {

        @Override
        public String toString() {
            // Reached when a Literal goes through format, get or getOr, which append it through
            // String.valueOf; only render unwraps the text and sends it through Legacy.plain
            // instead.
            return Legacy.inert(text);
        }
    }

    /**
     * Marks a placeholder value as data, so colour codes in it are not acted upon.
     *
     * @param value the value to mark; null becomes the empty string
     * @return the value wrapped as a literal
     */
    public static Literal literal(Object value) {
        // So literal(null) gives Literal("") and literal(42) gives Literal("42").
        return new Literal(value == null ? "" : String.valueOf(value));
    }

    private Messages(Map<String, String> texts, Map<String, String> englishTexts) {
        this.texts = texts;
        // Without English texts the set serves as its own English branch.
        this.english = englishTexts == null ? this : new Messages(englishTexts, null);
    }

    /**
     * Loads the Russian and English bundles from the classpath.
     */
    public static Messages load() {
        // A missing resource yields an empty bundle, so a set can end up with no keys, and then
        // get returns each key as its own text.
        return of(read(RESOURCE_RU), read(RESOURCE_EN));
    }

    /**
     * Reads one bundle as UTF-8: an absent or unreadable resource degrades to an empty bundle so
     * rendering falls back to showing the key instead of throwing at the call site.
     */
    private static Properties read(String resource) {
        Properties p = new Properties();
        // getResourceAsStream returns null for an absent resource, which leaves p empty; the inner
        // try closes the reader and the outer one the stream.
        try (InputStream in = Messages.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    p.load(reader);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // an unreadable resource degrades to an empty bundle
        }
        return p;
    }

    /**
     * Wraps a pre-loaded bundle.
     *
     * @param properties the bundle to render from
     * @return a Messages over that bundle
     */
    public static Messages of(Properties properties) {
        // With no English map, english() returns this same instance, so console renders from these
        // texts too.
        return new Messages(toMap(properties), null);
    }

    /**
     * Builds the Russian/English set from the two bundles already parsed by the caller.
     *
     * The English set keeps its own values and fills any key it lacks from the Russian bundle.
     *
     * @param russian the Russian bundle
     * @param english the English bundle
     * @return a Messages over the Russian bundle with the English one as its English branch
     */
    public static Messages of(Properties russian, Properties english) {
        Map<String, String> ru = toMap(russian);

        // Copying Russian first and then adding English makes English win on shared keys: ru {a=x,
        // b=y} and en {a=z} give en {a=z, b=y}.
        Map<String, String> en = new TreeMap<>(ru);
        en.putAll(toMap(english));

        return new Messages(ru, Collections.unmodifiableMap(en));
    }

    private static Map<String, String> toMap(Properties properties) {
        Map<String, String> map = new TreeMap<>();
        // stringPropertyNames also includes default properties and skips non-string entries; the
        // TreeMap gives keys() its sorted order.
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * The English branch of this set, or this set itself when it has none.
     *
     * @return the set that renders messages in English
     */
    public Messages english() {
        return english;
    }

    /**
     * Resolves and fills a key.
     *
     * @param key       the message to render
     * @param namedArgs `name, value` pairs filled into the template
     * @return the rendering; when no message matches, the key itself
     */
    public String get(MessageKey key, Object... namedArgs) {
        // Renders from this set's own texts, which is the Russian map for a set built by load or
        // of(russian, english).
        return get(key.key(), namedArgs);
    }

    /**
     * Resolves and fills a key given as a string.
     *
     * @param key       the message key to look up
     * @param namedArgs `name, value` pairs filled into the template
     * @return the rendering; when no message matches, the key itself
     */
    public String get(String key, Object... namedArgs) {
        String template = texts.get(key);
        // No colour handling happens here; a missing key comes back as the key string itself, such
        // as "log.start".
        return (template == null) ? key : format(template, namedArgs);
    }

    /**
     * Resolves and fills a key, using the supplied fallback when the bundle lacks it.
     *
     * @param key       the message key to look up
     * @param fallback  the text used when no message matches
     * @param namedArgs `name, value` pairs filled into the template
     * @return the filled template, or the fallback unchanged when the key is absent
     */
    public String getOr(String key, String fallback, Object... namedArgs) {
        String template = texts.get(key);
        // The fallback is returned as given, without placeholder filling.
        return (template == null) ? fallback : format(template, namedArgs);
    }

    /**
     * Renders a message with colour codes translated for chat.
     */
    public String chat(MessageKey key, Object... namedArgs) {
        // Uses this set's own texts, unlike console, which always switches to the English branch.
        return render(key.key(), namedArgs, Legacy::translate);
    }

    /**
     * Renders a message for the console from the English set, with colour codes stripped.
     */
    public String console(MessageKey key, Object... namedArgs) {
        // For a set without English, english is this instance, so the same texts are used.
        return english.render(key.key(), namedArgs, Legacy::strip);
    }

    /**
     * Checks whether a key exists in the loaded bundle.
     *
     * @param key the message key to test
     * @return whether {@link #get} would render a message for the key
     */
    public boolean has(String key) {
        return texts.containsKey(key);
    }

    /**
     * Exposes the keys available in this bundle.
     *
     * @return the loaded message keys
     */
    public Set<String> keys() {
        // An unmodifiable view in sorted order, coming from the TreeMap built in toMap.
        return texts.keySet();
    }

    /**
     * Substitutes one template's `{name}` placeholders from the `namedArgs` pairs.
     *
     * Unmatched braces survive as typed, unknown placeholder names remain visible in the message, and a null value renders as the empty string.
     * With a null array or fewer than two arguments the template is returned unchanged.
     *
     * @param template  the raw message text
     * @param namedArgs `name, value` pairs
     * @return the filled template
     */
    public static String format(String template, Object... namedArgs) {
        // Fewer than two arguments cannot form a name, value pair, and a template without '{' has
        // nothing to fill, so both return early.
        if (namedArgs == null || namedArgs.length < 2 || template.indexOf('{') < 0) {
            return template;
        }

        StringBuilder out = new StringBuilder(template.length() + 32);
        for (int i = 0; i < template.length(); ) {
            char c = template.charAt(i);
            if (c != '{') {
                out.append(c);
                i++;
                continue;
            }

            // end <= i + 1 covers both a missing '}' (-1) and an empty "{}"; the brace is copied
            // and the scan resumes one character later, so "{a{b}" still fills {b}.
            int end = template.indexOf('}', i + 1);
            if (end <= i + 1) {
                out.append(c);
                i++;
                continue;
            }

            // Names are matched by equals against even-indexed arguments, so a name must be a
            // String; when a name repeats, the first pair wins.
            int arg = indexOf(namedArgs, template.substring(i + 1, end));
            if (arg < 0) {
                out.append(c);
                i++;
                continue;
            }

            Object value = namedArgs[arg + 1];
            // StringBuilder.append(Object) uses String.valueOf, so a Literal shows through its
            // toString.
            out.append(value == null ? "" : value);
            // Scanning resumes after the '}', so braces inside a substituted value are never read
            // as placeholders.
            i = end + 1;
        }
        return out.toString();
    }

    /**
     * Fills a template and passes it through `codes`; a missing key is passed through `codes` itself.
     *
     * {@link Literal} values are kept out of `codes`: the text before each one is passed through
     * `codes` and the literal is appended through {@link Legacy#plain}. Other values go through
     * `codes` together with the template.
     */
    private String render(String key, Object[] namedArgs, UnaryOperator<String> codes) {
        String template = texts.get(key);
        if (template == null) {
            // A missing key still goes through codes, so a bare key is coloured or stripped like
            // any rendered template.
            return codes.apply(key);
        }

        if (!hasLiteral(namedArgs)) {
            // Without any Literal, filling first and coding the whole string gives the same result
            // as get followed by codes.
            return codes.apply(format(template, namedArgs));
        }

        StringBuilder out = new StringBuilder(template.length() + 32);
        // coded holds template text and plain values waiting for codes, and out holds finished
        // text. With "&cHi {n}!" and n = Literal("&aBob"), the output is codes("&cHi ") +
        // plain("&aBob") + codes("!").
        StringBuilder coded = new StringBuilder(template.length() + 32);

        for (int i = 0; i < template.length(); ) {
            char c = template.charAt(i);
            if (c != '{') {
                coded.append(c);
                i++;
                continue;
            }

            int end = template.indexOf('}', i + 1);
            if (end <= i + 1) {
                coded.append(c);
                i++;
                continue;
            }

            int arg = indexOf(namedArgs, template.substring(i + 1, end));
            if (arg < 0) {
                coded.append(c);
                i++;
                continue;
            }

            Object value = namedArgs[arg + 1];
            if (value instanceof Literal literal) {
                // Flushing before the literal means codes never sees literal text, while the
                // template text around it keeps its colour handling.
                out.append(codes.apply(coded.toString()));
                coded.setLength(0);
                out.append(Legacy.plain(literal.text()));
            } else {
                coded.append(value == null ? "" : value);
            }
            i = end + 1;
        }

        // The segment after the last literal, which may be empty, is flushed through codes last.
        return out.append(codes.apply(coded.toString())).toString();
    }

    private static boolean hasLiteral(Object[] namedArgs) {
        if (namedArgs == null) {
            return false;
        }
        // Only odd indexes hold values, so a Literal in a name position does not switch render to
        // the split path.
        for (int i = 1; i < namedArgs.length; i += 2) {
            if (namedArgs[i] instanceof Literal) {
                return true;
            }
        }
        return false;
    }

    private static int indexOf(Object[] namedArgs, String name) {
        // i + 1 < length skips a trailing name with no value: with ("a", 1, "b"), the name "b"
        // never matches.
        for (int i = 0; i + 1 < namedArgs.length; i += 2) {
            if (name.equals(namedArgs[i])) {
                return i;
            }
        }
        return -1;
    }
}
