/*
 * Builds tab suggestions for the kordon command from the tokens typed so far. complete picks the
 * stage by token count: the first token gets verb names filtered by permission, later tokens go
 * through ArgParser.sub and, for list verbs, ArgParser.op to reach list, which counts the finished
 * tokens to decide between value, expiry and flag suggestions. Value suggestions come from the
 * platform's online players, passed through listable. The only state is the Platform given at
 * construction.
 */
package com.rallavel.plugin.common.command;

import com.rallavel.plugin.common.platform.OnlinePlayer;
import com.rallavel.plugin.common.platform.Permissions;
import com.rallavel.plugin.common.platform.Platform;
import com.rallavel.plugin.common.platform.Sender;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Tab completion for the {@code /kordon} sub-commands, following the
 * {@link ArgParser#sub} table and the per-verb permissions.
 */
public final class TabCompleter {

	/** Online usernames offered at most. */
	static final int MAX_NAMES = 50;

	/** Longest username offered. */
	static final int MAX_NAME = 16;

	private static final List<String> OPS = List.of("add", "remove");
	private static final List<String> FLAGS = List.of(ArgParser.FLAG_IP, ArgParser.FLAG_NAME);

	private final Platform platform;

	public TabCompleter(Platform platform) {
		this.platform = Objects.requireNonNull(platform, "platform");
	}

	/** Suggestions for the tokenised command line {@code args} (the partial
	 *  token last). Empty for a verb that takes no completion. */
	public List<String> complete(Sender sender, String[] args) {
		// Null or empty args become one empty token, so the first-token branch runs and offers
		// every permitted verb.
		String[] a = args == null || args.length == 0 ? new String[]{""} : args;
		String partial = a[a.length - 1] == null ? "" : a[a.length - 1];

		// first token: the subcommand names, gated per permission
		if (a.length == 1) {
			return subCommands(sender, partial);
		}
		// Resolving through ArgParser.sub lets aliases such as "wl" or "bl" complete exactly like
		// the full verb.
		ArgParser.Sub sub = ArgParser.sub(a[0]);
		if (sub == null) {
			return List.of();
		}
		return switch (sub) {
			// lookup takes a username
			case LOOKUP -> a.length == 2 && sender.hasPermission(Permissions.LOOKUP)
					? names(partial) : List.of();
			case WHITELIST -> sender.hasPermission(Permissions.WHITELIST)
					? list(a, partial) : List.of();
			case BLACKLIST -> sender.hasPermission(Permissions.BLACKLIST)
					? list(a, partial) : List.of();
			// freeform input — nothing to complete
			case LINK, UNLINK -> List.of();
			// no arguments to complete
			default -> List.of();
		};
	}

	/** The subcommand names the sender may use ({@code unlink} shares
	 *  {@code link}'s permission). */
	private List<String> subCommands(Sender sender, String partial) {
		// Only canonical English verbs are offered, in this fixed order; aliases are accepted by
		// ArgParser.sub but never suggested.
		List<String> verbs = new ArrayList<>();
		if (sender.hasPermission(Permissions.COMMAND)) {
			verbs.add("help");
			verbs.add("status");
		}
		if (sender.hasPermission(Permissions.RELOAD)) {
			verbs.add("reload");
		}
		if (sender.hasPermission(Permissions.LOOKUP)) {
			verbs.add("lookup");
		}
		if (sender.hasPermission(Permissions.WHITELIST)) {
			verbs.add("whitelist");
		}
		if (sender.hasPermission(Permissions.BLACKLIST)) {
			verbs.add("blacklist");
		}
		if (sender.hasPermission(Permissions.LINK)) {
			verbs.add("link");
			verbs.add("unlink");
		}
		return filter(verbs, partial);
	}

	/** {@code [wl|bl] <op> <value> [flag] [expiry] [note…]} — the argument
	 *  grammar {@link ArgParser#parseList} accepts. */
	private List<String> list(String[] a, String partial) {
		// a[0] is the verb and a[1] the op, so a length of 2 means the op itself is being typed.
		if (a.length == 2) {
			return filter(OPS, partial);
		}
		String op = ArgParser.op(a[1]);
		if (op == null) {
			return List.of();
		}
		List<String> flags = new ArrayList<>(FLAGS);
		int values = 0;
		// Scans the finished tokens between op and partial. Flags already used are dropped from
		// the offer, matched case-insensitively; other non-blank tokens count as values. Example:
		// "wl add --ip Steve 7d" plus a partial gives values 2 and leaves only "--name".
		for (int i = 2; i < a.length - 1; i++) {
			String t = a[i] == null ? "" : a[i];
			if (FLAGS.contains(t.toLowerCase(Locale.ROOT))) {
				flags.remove(t.toLowerCase(Locale.ROOT));
			} else if (!t.isBlank()) {
				values++;
			}
		}
		if (partial.startsWith("-")) {
			return filter(flags, partial);
		}
		// No value yet, so online names are offered even when --ip was given.
		if (values == 0) {
			return names(partial);
		}
		// after the value of an add: the expiry codes and the unused flags;
		// otherwise only the unused flags
		if (values == 1 && op.equals("add")) {
			List<String> options = new ArrayList<>(Expiry.CODES);
			options.addAll(flags);
			return filter(options, partial);
		}
		return filter(flags, partial);
	}

	/**
	 * Online usernames matching {@code partial} that pass {@link #listable},
	 * sorted case-insensitively and capped to {@link #MAX_NAMES}.
	 */
	private List<String> names(String partial) {
		// Matching is a case-insensitive prefix test, so "st" finds "Steve".
		String p = partial.toLowerCase(Locale.ROOT);
		var out = new ArrayList<String>();
		var online = platform.onlinePlayers();
		if (online == null) {
			return out;
		}
		for (OnlinePlayer player : online) {
			String name = player == null ? null : player.name();
			if (name != null && listable(name)
					&& name.toLowerCase(Locale.ROOT).startsWith(p)) {
				out.add(name);
			}
		}
		out.sort(String.CASE_INSENSITIVE_ORDER);
		// The cap applies after sorting, so the first 50 names alphabetically are kept.
		return out.size() > MAX_NAMES ? List.copyOf(out.subList(0, MAX_NAMES)) : out;
	}

	/**
	 * Whether a name may be offered: 1 to {@link #MAX_NAME} chars, no space,
	 * control, {@code DEL}, {@code §}, U+FFFD or U+2423, not wrapped in
	 * guillemets, and no edge char that JS {@code String#trim} would drop.
	 */
	static boolean listable(String name) {
		int n = name.length();
		if (n < 1 || n > MAX_NAME) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			char c = name.charAt(i);
			// c <= ' ' covers every ASCII control and the space in one test.
			if (c <= ' ' || c == 0x7F || c == '\u00A7' || c == '\uFFFD' || c == '\u2423') {
				return false;
			}
		}
		// Only a name with both guillemets is rejected; "«Bob" still passes.
		if (name.charAt(0) == '\u00AB' && name.charAt(n - 1) == '\u00BB') {
			return false; // wrapped in «»
		}
		return !jsTrimmed(name.charAt(0)) && !jsTrimmed(name.charAt(n - 1));
	}

	/**
	 * Chars JS {@code String#trim} removes beyond ASCII whitespace and
	 * controls: nbsp, ogham space, the U+2000–U+200A band, line/paragraph
	 * separators, narrow nbsp, medium math space, ideographic space and the
	 * BOM.
	 */
	private static boolean jsTrimmed(char c) {
		return c == 0x00A0 || c == 0x1680 || (c >= 0x2000 && c <= 0x200A)
				|| c == 0x2028 || c == 0x2029 || c == 0x202F || c == 0x205F
				|| c == 0x3000 || c == 0xFEFF;
	}

	private static List<String> filter(List<String> options, String partial) {
		// Keeps the order of options; an empty partial returns them all.
		String p = partial.toLowerCase(Locale.ROOT);
		var out = new ArrayList<String>();
		for (String o : options) {
			if (o.toLowerCase(Locale.ROOT).startsWith(p)) {
				out.add(o);
			}
		}
		return out;
	}
}
