/*
 * Converts a login verdict's raw reason codes into one comma-separated line of localized texts.
 * render normalizes each code (strip, lowercase in the root locale, alias) and scans the whole
 * list once for flags. A second pass then maps each code to a label, so one code's label can
 * depend on others in the same verdict, such as nick versus nick:kordon or attack sub-signals.
 * Labels are looked up through Messages by key, either a MessageKey constant or a "reason." string
 * built from the code, so every code in KNOWN, TYPES, BASE_CATEGORIES and ATTACK_SIGNALS needs a
 * matching message entry. When no reasons survive, decidedBy supplies a single fallback label.
 */
package com.rallavel.plugin.common.text;

import com.rallavel.plugin.common.login.LoginVerdict;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns the backend's reason codes into localized {@code reason.*} texts. A
 * verdict may carry several reasons ({@code vpn, proxy, risk>=70}); all of them
 * are shown, not just the first.
 */
public final class ReasonLabels {

    /** Connection kinds. */
    private static final Set<String> TYPES = Set.of("vpn", "proxy", "resproxy", "tor", "hosting");
    /**
     * Categories of a "kordon_base:" code that have their own "reason.kordon_base.{category}"
     * text; any other category falls back to the generic base text.
     */
    private static final Set<String> BASE_CATEGORIES = Set.of("bot", "fraud", "cheat", "abuse");
    /** Reason codes that have a {@code reason.*} text. */
    private static final Set<String> KNOWN = Set.of("vpn", "proxy", "resproxy", "tor", "hosting", "suspicious",
            "country", "blacklist", "whitelist", "check_failed", "private_ip", "mobile", "nick", "version", "attack",
            "repeat_bot", "maintenance", "plan_limit");
    /** Sub-signals of {@code attack:*} that have a localized detail text. */
    private static final Set<String> ATTACK_SIGNALS = Set.of("brandsame", "brandmissing", "gibberish", "digits",
            "prefixcounter", "nearduplicate", "sameshape", "protocol");
    /** Codes mapped onto a known reason code. */
    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("budget", "check_failed"),
            Map.entry("compromised", "proxy"),
            Map.entry("iphub:block1", "hosting"),
            Map.entry("challenge", "suspicious"),
            Map.entry("scraper", "suspicious"),
            Map.entry("risk", "suspicious"),
            Map.entry("iphub:block2", "suspicious"),
            Map.entry("provider_error", "check_failed"),
            Map.entry("unavailable", "check_failed"),
            Map.entry("error", "check_failed"),
            Map.entry("secondary_unavailable", "check_failed"),
            Map.entry("ip:denylist", "blacklist"),
            Map.entry("ip:allowlist", "whitelist"));

    /**
     * Any "risk>=" code aliases to suspicious, whatever its threshold, e.g. "risk>=70".
     */
    private static final String RISK_PREFIX = "risk>=";
    /**
     * Every "country:XX" code collapses to "country", so all of them share one country label.
     */
    private static final String COUNTRY_PREFIX = "country:";
    /**
     * Used both as a bare code and as a family prefix; "kordon_base:{category}" is matched by its
     * literal "kordon_base:" prefix, which "kordon_base_auto:..." does not share.
     */
    private static final String BASE = "kordon_base";
    private static final String BASE_AUTO = "kordon_base_auto";
    private static final String STALE = "previously_detected";
    private static final String BASE_EXCEPTION = "base_exception";
    private static final String ATTACK = "attack";
    private static final String NICK = "nick";
    private static final String NICK_KORDON = "nick:kordon";
    private static final String MOBILE = "mobile";

    private ReasonLabels() {}

    /**
     * Renders the verdict's reasons joined by ", " (or an em dash when there is
     * nothing to show).
     */
    public static String render(LoginVerdict v, Messages m) {
        // Normalized codes in input order; null and blank entries are skipped and aliasing happens
        // here, so every later check sees only canonical codes, e.g. " Risk>=70 " becomes
        // "suspicious".
        List<String> codes = new ArrayList<>();
        for (var raw : v.reasons()) {
            if (raw == null) continue;
            var c = raw.strip().toLowerCase(java.util.Locale.ROOT);
            if (!c.isEmpty()) codes.add(alias(c));
        }
        // A stale "previously detected" match without an automatic base entry
        // drops the connection-kind labels; if nothing else is left, it is shown
        // as suspicious.
        boolean hasType = false;
        boolean hasStale = false;
        boolean hasAuto = false;
        boolean hasBaseCategory = false;
        boolean hasNickKordon = false;
        // First pass: flags that need the whole list, since the second pass decides per code and
        // the stale rule and the nick:kordon choice depend on codes that may come later.
        for (String c : codes) {
            hasType |= TYPES.contains(c);
            hasStale |= is(c, STALE);
            hasAuto |= is(c, BASE_AUTO);
            hasBaseCategory |= c.startsWith(BASE + ":");
            hasNickKordon |= c.equals(NICK_KORDON);
        }

        // A set: dedups what several codes map to (e.g. country + country:XX),
        // so a kind is never printed twice.
        Set<String> labels = new LinkedHashSet<>();
        for (String c : codes) {
            // Branch order matters: this "kordon_base:" branch must run before the broader
            // startsWith(BASE) catch-all below, or every base category would get no label.
            // Example: "kordon_base:vpn" gives the vpn text, "kordon_base:bot" gives
            // reason.kordon_base.bot, "kordon_base:x" the generic base text.
            if (c.startsWith(BASE + ":")) {
                String category = c.substring(BASE.length() + 1);
                if (TYPES.contains(category)) {
                    labels.add(reason(m, category));
                } else if (BASE_CATEGORIES.contains(category)) {
                    labels.add(m.get("reason.kordon_base." + category));
                } else {
                    labels.add(m.get(MessageKey.REASON_KORDON_BASE));
                }
            } else if (c.equals(BASE)) {
                // A bare base code adds the generic text only when no categorized base code is
                // present, so the more specific label wins.
                if (!hasBaseCategory) labels.add(m.get(MessageKey.REASON_KORDON_BASE));
            } else if (c.startsWith(BASE_AUTO + ":")) {
                String category = c.substring(BASE_AUTO.length() + 1);
                // An automatic-base category shows its connection kind only when no direct
                // connection-kind code is present in the list.
                if (!hasType && TYPES.contains(category)) labels.add(reason(m, category));
            } else if (c.startsWith(BASE) || is(c, STALE) || is(c, BASE_EXCEPTION)) {
                // stale / base exception — no label of their own
            } else if (is(c, ATTACK)) {
                // Every attack-family code, bare or "attack:signal", builds the same combined
                // label from the full list; the set keeps a single copy.
                labels.add(attackLabel(m, codes));
            } else if (is(c, NICK)) {
                // A nick:kordon code anywhere in the list switches every nick label to the kordon
                // variant.
                labels.add(m.get(hasNickKordon ? MessageKey.REASON_NICK_KORDON : MessageKey.REASON_NICK));
            } else if (is(c, MOBILE)) {
                labels.add(m.get(MessageKey.REASON_MOBILE));
            } else if (KNOWN.contains(c)) {
                labels.add(reason(m, c));
            } else {
                // An unknown reason still means the player is blocked: show a
                // neutral "other reason" instead of hiding it.
                labels.add(m.get(MessageKey.REASON_OTHER));
            }
        }
        // Labels are compared by their localized text, so this removes any label equal to a
        // connection-kind text, including one added from "kordon_base:vpn". Example:
        // ["previously_detected", "vpn"] loses its vpn label, the set is empty, and the next line
        // adds suspicious.
        if (hasStale && !hasAuto) labels.removeIf(l -> TYPES.stream().anyMatch(t -> l.equals(reason(m, t))));
        if (labels.isEmpty() && hasStale) labels.add(m.get(MessageKey.REASON_SUSPICIOUS));
        // With no reasons listed, derive the label from decided_by
        // ("clean" means no decision, leave the em dash).
        var decidedBy = v.decidedBy() == null ? null : v.decidedBy().strip().toLowerCase(java.util.Locale.ROOT);
        if (labels.isEmpty() && decidedBy != null && !decidedBy.isEmpty() && !"clean".equals(decidedBy)) {
            labels.add(decidedByLabel(m, decidedBy));
        }
        return labels.isEmpty() ? "—" : String.join(", ", labels);
    }

    /** Label derived from {@code decided_by} when the backend sent no reasons. */
    private static String decidedByLabel(Messages m, String decidedBy) {
        // The prefix checks run first, so "kordon_base_auto" or "previously_detected:x" match here
        // before the exact comparisons; "error" is mapped explicitly because it is not in KNOWN.
        if (decidedBy.startsWith(BASE)) return m.get(MessageKey.REASON_KORDON_BASE);
        if (decidedBy.startsWith(STALE)) return m.get(MessageKey.REASON_SUSPICIOUS);
        if (decidedBy.equals("antivpn") || decidedBy.equals("monitor")) return m.get(MessageKey.REASON_SUSPICIOUS);
        if (decidedBy.equals("error")) return m.get(MessageKey.REASON_CHECK_FAILED);
        // No reason codes are available on this path, so the attack label carries no signal
        // details.
        if (decidedBy.equals(ATTACK)) return attackLabel(m, List.of());
        if (KNOWN.contains(decidedBy)) return reason(m, decidedBy);
        return m.get(MessageKey.REASON_OTHER);
    }

    /**
     * The localized attack label with the known {@code attack:{signal}} details
     * appended in parentheses; unknown signals are skipped.
     */
    private static String attackLabel(Messages m, List<String> codes) {
        // LinkedHashSet keeps first-seen signal order and drops repeats. Example: ["attack",
        // "attack:digits", "attack:foo", "attack:digits"] yields the attack text followed by " ("
        // plus the digits text plus ")", foo being skipped.
        Set<String> details = new LinkedHashSet<>();
        for (String c : codes) {
            if (!c.startsWith(ATTACK + ":")) continue;
            var sig = c.substring(ATTACK.length() + 1);
            if (ATTACK_SIGNALS.contains(sig)) details.add(m.get("reason.attack." + sig));
        }
        var bots = m.get(MessageKey.REASON_ATTACK);
        return details.isEmpty() ? bots : bots + " (" + String.join(", ", details) + ")";
    }

    /**
     * Exact alias entries are checked before the prefix rules; a code matched by neither is
     * returned unchanged.
     */
    private static String alias(String c) {
        String to = ALIASES.get(c);
        if (to != null) return to;
        if (c.startsWith(RISK_PREFIX)) return "suspicious";
        if (c.startsWith(COUNTRY_PREFIX)) return "country";
        return c;
    }

    /**
     * Matches a family's bare code or any "family:" sub-code, but not a longer word sharing the
     * prefix: is("nickname", "nick") is false.
     */
    private static boolean is(String c, String family) {
        return c.equals(family) || c.startsWith(family + ":");
    }

    private static String reason(Messages m, String code) {
        return m.get("reason." + code);
    }
}
