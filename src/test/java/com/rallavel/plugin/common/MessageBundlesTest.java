/*
 * The message bundles against the code that reads them: every key the code uses (each MessageKey,
 * the platform names, the cause.* texts of the login causes, the reason.* labels ReasonLabels
 * builds) has a template in both bundles, and no template names a placeholder that no caller of
 * its key passes; the callers are read from src/main/java. And /kordon help, through the running
 * core's CommandService, answers in rendered text rather than keys.
 */
package com.rallavel.plugin.common;

import com.rallavel.plugin.common.TestPlatform.TestSender;
import com.rallavel.plugin.common.login.LoginGate;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.text.ReasonLabels;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessageBundlesTest {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)}");

    @Test
    void everyKeyTheCodeUsesHasTemplatesWhosePlaceholdersItsCallersPass() throws Exception {
        Map<String, Set<String>> passed = namesPassedPerKey();
        Set<String> used = new TreeSet<>();
        for (MessageKey k : MessageKey.values()) used.add(k.key());
        // Looked up by text: the platform ids (BungeePlatform's fallback, VelocityPlatform's).
        used.add("platform.bungeecord");
        used.add("platform.velocity");
        // A failed login's cause; overload has a line of its own and is never looked up.
        for (Field f : LoginGate.class.getFields()) {
            if (f.getName().startsWith("CAUSE_") && !f.getName().equals("CAUSE_OVERLOAD")) used.add("cause." + f.get(null));
        }
        for (String code : codes("TYPES", "KNOWN")) used.add("reason." + code);
        for (String code : codes("BASE_CATEGORIES")) used.add("reason.kordon_base." + code);
        for (String code : codes("ATTACK_SIGNALS")) used.add("reason.attack." + code);

        List<String> problems = new ArrayList<>();
        for (String resource : List.of(Messages.RESOURCE_RU, Messages.RESOURCE_EN)) {
            Properties bundle = bundle(resource);
            for (String key : used) {
                String template = bundle.getProperty(key);
                if (template == null) {
                    problems.add(resource + ": no template for " + key);
                    continue;
                }
                Matcher m = PLACEHOLDER.matcher(template);
                while (m.find()) {
                    if (!passed.getOrDefault(key, Set.of()).contains(m.group(1))) {
                        problems.add(resource + ": " + key + " names {" + m.group(1) + "}, which no caller passes");
                    }
                }
            }
        }
        assertEquals(List.of(), problems);
    }

    @Test
    void helpAnswersInRenderedText(@TempDir Path root) throws Exception {
        try (TestPlatform host = new TestPlatform(root, "velocity")) {
            KordonCore core = host.startCore();
            TestSender console = TestSender.ofConsole();

            core.commands().execute(console, new String[] {"help"});

            List<String> lines = console.received();
            assertEquals(8, lines.size(), "a sender with every permission sees every line: " + lines);
            assertTrue(lines.get(0).contains(KordonInfo.version()), lines.get(0));
            for (String line : lines) {
                assertTrue(!line.contains("cmd.") && !line.contains("&"), "rendered, not a key: " + line);
            }
        }
    }

    // ── Reading the bundles and the callers ─────────────────────────────────

    private static Properties bundle(String resource) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Messages.class.getClassLoader().getResourceAsStream(resource)) {
            assertTrue(in != null, resource + " is on the classpath");
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }

    /** The codes in ReasonLabels' private sets, each of which it turns into a reason.* key. */
    @SuppressWarnings("unchecked")
    private static Set<String> codes(String... sets) throws ReflectiveOperationException {
        Set<String> codes = new TreeSet<>();
        for (String name : sets) {
            Field f = ReasonLabels.class.getDeclaredField(name);
            assertTrue(Modifier.isStatic(f.getModifiers()));
            f.setAccessible(true);
            codes.addAll((Set<String>) f.get(null));
        }
        return codes;
    }

    /**
     * For each MessageKey, the string literals passed after it in the same call, anywhere in
     * src/main/java: {@code get(MessageKey.X, "name", value)} passes "name" for X.
     */
    private static Map<String, Set<String>> namesPassedPerKey() throws IOException {
        Map<String, Set<String>> passed = new HashMap<>();
        List<Path> sources;
        try (Stream<Path> walk = Files.walk(Path.of("src/main/java"))) {
            sources = walk.filter(p -> p.toString().endsWith(".java")).toList();
        }
        assertTrue(sources.size() > 50, "the sources are read from the project folder");
        for (Path source : sources) {
            List<String> t = tokens(Files.readString(source));
            for (int i = 0; i + 2 < t.size(); i++) {
                if (!t.get(i).equals("MessageKey") || !t.get(i + 1).equals(".")) continue;
                String constant = t.get(i + 2);
                MessageKey key = Stream.of(MessageKey.values()).filter(k -> k.name().equals(constant))
                        .findFirst().orElse(null);
                if (key == null) continue;
                Set<String> names = passed.computeIfAbsent(key.key(), k -> new TreeSet<>());
                // The rest of the enclosing call: literals at its own level are the names passed.
                int depth = 0;
                for (int j = i + 3; j < t.size(); j++) {
                    String s = t.get(j);
                    if (s.equals("(") || s.equals("[") || s.equals("{")) {
                        depth++;
                    } else if (s.equals(")") || s.equals("]") || s.equals("}")) {
                        if (depth-- == 0) break;
                    } else if (s.equals(";") && depth == 0) {
                        break;
                    } else if (depth == 0 && s.startsWith("\"")) {
                        names.add(s.substring(1, s.length() - 1));
                    }
                }
            }
        }
        return passed;
    }

    /** Java source as tokens: words, string and char literals (quotes kept), single characters; comments dropped. */
    private static List<String> tokens(String src) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < src.length()) {
            char c = src.charAt(i);
            if (src.startsWith("//", i)) {
                int end = src.indexOf('\n', i);
                i = end < 0 ? src.length() : end;
            } else if (src.startsWith("/*", i)) {
                i = src.indexOf("*/", i + 2) + 2;
            } else if (c == '"' || c == '\'') {
                int j = i + 1;
                while (src.charAt(j) != c) j += src.charAt(j) == '\\' ? 2 : 1;
                out.add(src.substring(i, j + 1));
                i = j + 1;
            } else if (Character.isJavaIdentifierStart(c)) {
                int j = i;
                while (j < src.length() && Character.isJavaIdentifierPart(src.charAt(j))) j++;
                out.add(src.substring(i, j));
                i = j;
            } else {
                if (!Character.isWhitespace(c)) out.add(String.valueOf(c));
                i++;
            }
        }
        return out;
    }
}
