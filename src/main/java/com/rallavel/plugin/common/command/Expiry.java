/*
 * Maps the expiry tokens users may type to a fixed set of codes, English and Russian forms alike.
 * ArgParser.parseList uses parse to decide whether the token after a value is an expiry, and
 * TabCompleter offers CODES in their list order.
 */
package com.rallavel.plugin.common.command;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Per-entry expiry codes. RU tokens are aliases mapping to the codes.
 */
public final class Expiry {

	/** the codes, short→long, {@code never} last. */
	public static final List<String> CODES = List.of("1h", "1d", "7d", "30d", "never");

	/**
	 * alias → canonical code. EN codes map to themselves; the RU shorthands
	 * resolve to the same set. Anything else is not an expiry —
	 * {@link #parse} returns null.
	 */
	private static final Map<String, String> ALIASES = Map.ofEntries(
			Map.entry("1h", "1h"),
			Map.entry("1d", "1d"),
			Map.entry("7d", "7d"),
			Map.entry("30d", "30d"),
			Map.entry("never", "never"),
			// RU shorthands
			Map.entry("1ч", "1h"),
			Map.entry("1д", "1d"),
			Map.entry("7д", "7d"),
			Map.entry("30д", "30d"),
			Map.entry("навсегда", "never")
	);

	private Expiry() {
	}

	/**
	 * The canonical code for {@code token}, or null when the token is not an
	 * expiry. Case-insensitive, surrounding whitespace ignored; a null token
	 * returns null.
	 */
	public static String parse(String token) {
		// Example: " 7D " is stripped and lower-cased to "7d"; a token outside the alias map, such
		// as "2d", gives null and starts the note instead.
		return token == null ? null : ALIASES.get(token.strip().toLowerCase(Locale.ROOT));
	}
}
