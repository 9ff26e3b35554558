/*
 * Turns the tokens of a Kordon command into typed values and checks address text. sub and op map
 * verb and op tokens, aliases included, to canonical forms, and parseList builds on op, trimTyped
 * and Expiry.parse to split a list command into value, kind, expiry and note. isIp and isIpOrCidr
 * check shape only, while isLocalNetworkIp goes through literal to build a real InetAddress before
 * testing its ranges. All members are static and keep no state.
 */
package com.rallavel.plugin.common.command;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Argument parsing for the Kordon command: sub-command and op aliases
 * (including RU ones), whitelist/blacklist arguments, and address shape
 * checks.
 */
public final class ArgParser {

	/** Longest value accepted by {@link #parseList}. */
	static final int MAX_VALUE = 64;

	/** Longest note kept by {@link #parseList}; longer notes are clipped. */
	static final int MAX_NOTE = 200;

	/** Flags forcing the kind of a list value. */
	static final String FLAG_IP = "--ip";
	static final String FLAG_NAME = "--name";

	/** Kinds of a list value. */
	static final String KIND_AUTO = "auto";
	static final String KIND_IP = "ip";
	static final String KIND_NAME = "name";

	public enum Sub { HELP, STATUS, RELOAD, LOOKUP, WHITELIST, BLACKLIST, LINK, UNLINK }

	/**
	 * Result of a {@code <whitelist|blacklist> add|remove <value> [expiry] [note…]}
	 * parse. {@code value} keeps the typed case. {@code kind} is {@code "ip"} |
	 * {@code "name"} | {@code "auto"}. For {@code remove} the tail fields are
	 * null. {@code noteTruncated} tells whether the note was clipped to
	 * {@link #MAX_NOTE}.
	 */
	public record ListArgs(String list, String op, String value, String kind,
	                       String expiry, String note, boolean noteTruncated) {
	}

	private ArgParser() {
	}

	/** Resolves a command verb, its shortcuts and RU aliases to a {@link Sub};
	 *  {@code null} for anything unknown. */
	public static Sub sub(String token) {
		if (token == null) {
			return null;
		}
		// Lower-casing with Locale.ROOT keeps matching independent of the server locale and still
		// folds Cyrillic, so "WL" and "Белый" both resolve.
		return switch (token.toLowerCase(Locale.ROOT)) {
			case "help", "?" -> Sub.HELP;
			case "status" -> Sub.STATUS;
			case "reload" -> Sub.RELOAD;
			case "lookup" -> Sub.LOOKUP;
			case "whitelist", "wl", "белый" -> Sub.WHITELIST;
			case "blacklist", "bl", "чёрный", "черный" -> Sub.BLACKLIST;
			case "link" -> Sub.LINK;
			case "unlink" -> Sub.UNLINK;
			default -> null;
		};
	}

	/**
	 * Strips a typed key and removes one pair of surrounding double quotes,
	 * single quotes or angle brackets.
	 */
	static String cleanKey(String typed) {
		if (typed == null) {
			return null;
		}
		// strip runs before the wrapper check so a quoted key with outer spaces is still
		// unwrapped, and only one pair comes off: "<<k>>" gives "<k>", while a lone quote of
		// length 1 is returned unchanged.
		String s = typed.strip();
		// wrapper: "key", 'key', <key>
		if (s.length() >= 2) {
			char first = s.charAt(0);
			char last = s.charAt(s.length() - 1);
			if ((first == '"' && last == '"') || (first == '\'' && last == '\'')
					|| (first == '<' && last == '>')) {
				s = s.substring(1, s.length() - 1).strip();
			}
		}
		return s;
	}

	/** Resolves the op token ({@code add}, {@code remove}/{@code rm}/{@code del})
	 *  to the canonical {@code "add"}/{@code "remove"}, or {@code null} for
	 *  anything else. */
	public static String op(String token) {
		if (token == null) {
			return null;
		}
		return switch (token.toLowerCase(Locale.ROOT)) {
			case "add" -> "add";
			case "remove", "rm", "del" -> "remove";
			default -> null;
		};
	}

	/**
	 * Parses a whitelist/blacklist management command into typed, canonical
	 * fields.
	 *
	 * <p>{@code args} is the tokenised {@code <op> <value> [expiry] [note…]},
	 * with {@code from} the index of the op token. {@code null} when the op is
	 * unknown, there is no value, or the value is longer than
	 * {@link #MAX_VALUE}. A {@code --ip}/{@code --name} flag forces the kind;
	 * otherwise it's {@code "auto"}. A token after the value that is a known
	 * {@linkplain Expiry expiry} is taken as the expiry; otherwise it starts
	 * the note. The note keeps its typed case and is capped to
	 * {@link #MAX_NOTE}. A {@code remove} carries no expiry or note.
	 */
	public static ListArgs parseList(String list, String[] args, int from) {
		// from must index the op token; a from at or past the end yields null instead of an index
		// error.
		if (args == null || args.length <= from) {
			return null;
		}
		String op = op(args[from]);
		if (op == null) {
			return null;
		}

		// The last --ip or --name wins wherever it stands, since flags leave the token stream
		// before value, expiry and note are picked: "add Steve griefer --ip" gives value Steve,
		// note griefer, kind ip.
		String kind = KIND_AUTO;
		List<String> rest = new ArrayList<>();
		for (int i = from + 1; i < args.length; i++) {
			String a = args[i];
			// skip blank tokens so an empty one can't become the value
			if (a == null || a.isBlank()) {
				continue;
			}
			if (a.equalsIgnoreCase(FLAG_IP)) {
				kind = KIND_IP;
			} else if (a.equalsIgnoreCase(FLAG_NAME)) {
				kind = KIND_NAME;
			} else {
				// trimTyped rather than strip, so edge Unicode spaces such as a no-break space
				// stay part of the value.
				rest.add(trimTyped(a)); // value keeps its typed case
			}
		}
		if (rest.isEmpty()) {
			return null;
		}

		// Only the length is checked here; no IP or name shape test is made, even when kind is ip.
		String value = rest.get(0);
		if (value.length() > MAX_VALUE) {
			return null; // value too long
		}

		if (op.equals("remove")) {
			return new ListArgs(list, op, value, kind, null, null, false);
		}

		// noteStart is the index in rest where the note starts. Example: "add Steve 7d hello world"
		// gives expiry 7d and note "hello world"; "add Steve griefer" gives no expiry and note
		// "griefer".
		int noteStart = 1;
		String expiry = null;
		if (rest.size() > 1) {
			expiry = Expiry.parse(rest.get(1));
			if (expiry != null) {
				noteStart = 2;
			}
		}
		String joined = String.join(" ", rest.subList(noteStart, rest.size())).strip();
		// clip without leaving a lone high surrogate at the end
		boolean truncated = joined.length() > MAX_NOTE;
		if (truncated) {
			int cap = MAX_NOTE;
			// Example: a 201-char note whose 200th char is the high half of an emoji is cut to 199
			// chars, so the pair is dropped whole.
			if (Character.isHighSurrogate(joined.charAt(cap - 1))) {
				cap -= 1; // drop the half pair
			}
			joined = joined.substring(0, cap).strip();
		}
		// With no note tokens left the note is null, not an empty string.
		String note = joined.isEmpty() ? null : joined;
		return new ListArgs(list, op, value, kind, expiry, note, truncated);
	}

	/**
	 * Edge trim over typed whitespace only: U+0020 and tab/LF/VT/FF/CR.
	 * Other Unicode spaces are kept.
	 */
	static String trimTyped(String s) {
		int a = 0;
		int b = s.length();
		// Only the edges move; inner whitespace stays. A tab-led "Steve " gives "Steve", but a
		// leading no-break space is kept.
		while (a < b && typedBlank(s.charAt(a))) {
			a++;
		}
		while (b > a && typedBlank(s.charAt(b - 1))) {
			b--;
		}
		return s.substring(a, b);
	}

	private static boolean typedBlank(char c) {
		return c == ' ' || (c >= 0x09 && c <= 0x0D);
	}

	/** IPv4 dotted-quad, or IPv6 in hex-group, optionally bracketed, zoned
	 *  ({@code %eth0}) and v4-mapped ({@code ::ffff:1.2.3.4}) form. */
	private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
	/**
	 * Accepts any run of hex digits, colons and dots holding a colon, with optional brackets and
	 * zone, so "a:b" counts; literal does the real parse.
	 */
	private static final Pattern IPV6 = Pattern.compile("\\[?[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*(%[0-9A-Za-z._-]+)?]?");

	/** Whether {@code value} has the shape of an IP address. Syntax only. */
	public static boolean isIp(String value) {
		if (value == null || value.isEmpty()) {
			return false;
		}
		if (IPV4.matcher(value).matches()) {
			return true;
		}
		// every IPv6 literal contains a colon; spare the regex a run on plain names
		return value.indexOf(':') >= 0 && IPV6.matcher(value).matches();
	}

	/** A CIDR prefix length: 1–3 ASCII digits. */
	private static final Pattern PREFIX = Pattern.compile("\\d{1,3}");

	/** A bare address, or an address followed by {@code /} and a 1–3 digit
	 *  prefix length. Syntax only. */
	public static boolean isIpOrCidr(String value) {
		if (value == null) {
			return false;
		}
		int slash = value.indexOf('/');
		if (slash >= 0) {
			return isIp(value.substring(0, slash))
					&& PREFIX.matcher(value.substring(slash + 1)).matches();
		}
		return isIp(value);
	}

	/**
	 * Whether {@code ip} is a local-network address: unspecified, loopback,
	 * link-local, IPv4 site-local (10/8, 172.16/12, 192.168/16), CGNAT
	 * (100.64/10) or IPv6 unique-local ({@code fc00::/7}). Anything that isn't
	 * a recognisable address literal returns {@code false}.
	 */
	public static boolean isLocalNetworkIp(String ip) {
		// literal returns null for anything that fails isIp, out-of-range octets or unparsable
		// IPv6, so all of these count as not local.
		InetAddress a = literal(ip);
		if (a == null) {
			return false;
		}
		if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()) {
			return true;
		}
		// b holds 4 bytes for Inet4Address and 16 otherwise; the final IPv6 test masks the low bit
		// of the first byte, so fc and fd both match.
		byte[] b = a.getAddress();
		if (a instanceof Inet4Address) {
			int o1 = b[0] & 0xff;
			int o2 = b[1] & 0xff;
			// RFC 1918 private ranges
			if (a.isSiteLocalAddress()) {
				return true;
			}
			// CGNAT 100.64.0.0/10
			return o1 == 100 && o2 >= 64 && o2 <= 127;
		}
		// IPv6 unique-local fc00::/7
		return (b[0] & 0xfe) == 0xfc;
	}

	/** Converts an address literal to an {@link InetAddress}, or null if it
	 *  isn't one. Surrounding brackets and a {@code %zone} are dropped. IPv4
	 *  is built from its bytes; IPv6 goes to {@code getByName} only when it
	 *  contains a colon and starts with a hex digit or a colon. */
	private static InetAddress literal(String ip) {
		// The isIp gate keeps hostnames away from getByName, which would otherwise resolve them
		// through DNS.
		if (!isIp(ip)) {
			return null;
		}
		// Brackets come off only as a matched pair; "[::1" keeps its bracket, fails the
		// hex-or-colon check below and yields null.
		String s = ip.startsWith("[") && ip.endsWith("]")
				? ip.substring(1, ip.length() - 1)
				: ip;
		// drop the IPv6 zone
		int zone = s.indexOf('%');
		if (zone >= 0) {
			s = s.substring(0, zone);
		}
		try {
			if (IPV4.matcher(s).matches()) {
				String[] p = s.split("\\.");
				byte[] b = new byte[4];
				for (int i = 0; i < 4; i++) {
					int o = Integer.parseInt(p[i]); // ≤3 digits, never overflows
					if (o > 255) {
						return null;
					}
					b[i] = (byte) o;
				}
				return InetAddress.getByAddress(b);
			}
			if (s.isEmpty() || s.indexOf(':') < 0) {
				return null;
			}
			// only hex- or colon-led text is handed to getByName as an IPv6 literal
			if (Character.digit(s.charAt(0), 16) < 0 && s.charAt(0) != ':') {
				return null;
			}
			return InetAddress.getByName(s);
		} catch (UnknownHostException | RuntimeException e) {
			return null; // not a recognisable address
		}
	}

}
