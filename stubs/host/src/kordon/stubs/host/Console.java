/*
 * Stands in for the proxy's console reader (BungeeCord's or Velocity's), and for the clients the
 * proxy would have. Each line is one of the host's own lines below (a client joining, switching
 * backend, sending its brand or settings, quitting; a permission change; a command run as a
 * player; tab completion) or else a proxy command run as the console, as typed on the proxy's
 * console. Lines run one after the other; a join returns once its login is decided. Both host
 * stand-ins read these lines, each through its HostProxy (Host).
 */
package kordon.stubs.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;

import com.google.common.net.InetAddresses;

/**
 * The console of a host stand-in.
 */
public final class Console<S, P extends S, B> {

    static final String HELP = String.join(System.lineSeparator(),
            "console lines:",
            "  join <name> <ip> [bedrock] [staff] [locale=<tag>] [brand=<brand>] [protocol=<n>] [host=<virtual host>] [ping=<ms>]",
            "                                   a client logs in (then brand, settings, backend " + Host.DEFAULT_SERVER + ")",
            "  server <name> <backend>          the player switches backend",
            "  brand <name> <brand>             the client sends its brand",
            "  settings <name> <locale> [<view distance>]   the client sends its settings",
            "  perm <name> <node>               grant a permission node; unperm <name> <node> takes it away",
            "  quit <name>                      the client disconnects",
            "  as <name> <command...>           a command typed by the player (as <name> tab <line>: its tab completion)",
            "  tab <command line>               tab completion on the console",
            "  players                          who is online, where, with which nodes",
            "  wait <seconds>                   pause (for scripts: lets replies arrive)",
            "  stop                             stop the proxy",
            "  <command...>                     a proxy command on the console, e.g. kordon status");

    private final Host<S, P, B> proxy;
    private final boolean echo;

    public Console(Host<S, P, B> proxy, boolean echo) {
        this.proxy = proxy;
        this.echo = echo;
    }

    /**
     * The host's start after its plugins are up: console lines from stdin until "stop" or the end
     * of input (or Ctrl-C), then {@code shutdown} stops the proxy and the JVM exits.
     */
    public static void runStdin(Host<?, ?, ?> proxy, Runnable shutdown) throws IOException {
        // Ctrl-C stops the proxy as "stop" does.
        Runtime.getRuntime().addShutdownHook(new Thread(shutdown, "Shutdown Hook"));
        // -Dkordon.host.echo=true repeats each line read, for input that is not typed.
        Console<?, ?, ?> console = new Console<>(proxy, Boolean.getBoolean("kordon.host.echo"));
        console.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        shutdown.run();
        System.exit(0);
    }

    /** Reads lines until "stop" or the end of input. */
    public void run(BufferedReader in) throws IOException {
        String raw;
        while ((raw = in.readLine()) != null) {
            // Leading blanks go; trailing ones matter to tab completion only.
            String line = raw.stripLeading();
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (echo) {
                Out.line("> " + line);
            }
            if (line.strip().equals("stop")) {
                return;
            }
            try {
                run(line);
            } catch (RuntimeException e) {
                proxy.getLogger().log(Level.WARNING, "console line failed: " + line, e);
            }
        }
    }

    private void run(String line) {
        String[] words = line.strip().split("\\s+");
        switch (words[0]) {
            case "help" -> Out.line(HELP);
            case "join" -> join(words);
            case "server" -> {
                P player = player(words, 3, "server <name> <backend>");
                if (player != null) {
                    proxy.connect(player, proxy.server(words[2]));
                }
            }
            case "brand" -> {
                P player = player(words, 3, "brand <name> <brand>");
                if (player != null) {
                    proxy.brand(player, rest(line, 2).strip());
                }
            }
            case "settings" -> {
                P player = player(words, 3, "settings <name> <locale> [<view distance>]");
                if (player != null) {
                    byte distance = words.length > 3 ? Byte.parseByte(words[3]) : 10;
                    proxy.settings(player, words[2], distance);
                }
            }
            case "perm", "unperm" -> {
                P player = player(words, 3, words[0] + " <name> <node>");
                if (player != null) {
                    proxy.permission(player, words[2], words[0].equals("perm"));
                    Out.host(proxy.name(player) + (words[0].equals("perm") ? " now has " : " no longer has ") + words[2]);
                }
            }
            case "quit" -> {
                P player = player(words, 2, "quit <name>");
                if (player != null) {
                    proxy.quit(player);
                }
            }
            case "as" -> {
                P player = player(words, 3, "as <name> <command...>");
                if (player != null) {
                    command(player, withoutSlash(rest(line, 2)));
                }
            }
            case "tab" -> complete(proxy.console(), withoutSlash(rest(line, 1)));
            case "players" -> players();
            case "wait" -> pause(words);
            default -> command(proxy.console(), withoutSlash(line.strip()));
        }
    }

    private void join(String[] words) {
        if (words.length < 3) {
            Out.host("usage: join <name> <ip> [bedrock] [staff] [locale=<tag>] [brand=<brand>] [protocol=<n>] [host=<virtual host>] [ping=<ms>]");
            return;
        }
        InetAddress ip;
        try {
            // A literal address only: nothing is ever looked up.
            ip = InetAddresses.forString(words[2]);
        } catch (IllegalArgumentException e) {
            Out.host("not an IP address: " + words[2]);
            return;
        }
        boolean bedrock = false;
        boolean staff = false;
        String locale = "en_US";
        String brand = "vanilla";
        int protocol = proxy.clientProtocol();
        String host = "localhost";
        long ping = proxy.clientPing();
        for (int i = 3; i < words.length; i++) {
            String option = words[i];
            int eq = option.indexOf('=');
            String value = eq < 0 ? null : option.substring(eq + 1);
            switch (eq < 0 ? option : option.substring(0, eq) + "=") {
                case "bedrock" -> bedrock = true;
                case "staff" -> staff = true;
                case "locale=" -> locale = value;
                // brand= with nothing after it: a client that sends no brand.
                case "brand=" -> brand = value.isEmpty() ? null : value;
                case "protocol=" -> protocol = Integer.parseInt(value);
                case "host=" -> host = value;
                case "ping=" -> ping = Long.parseLong(value);
                default -> {
                    Out.host("unknown join option: " + option);
                    return;
                }
            }
        }
        proxy.join(new Join(words[1], ip, bedrock, staff, locale, brand, protocol, host, ping));
    }

    private void command(S source, String commandLine) {
        // Any source but the console is a player here.
        boolean fromPlayer = source != proxy.console();
        if (commandLine.startsWith("tab ") && fromPlayer) {
            complete(source, commandLine.substring(4));
            return;
        }
        if (!proxy.dispatch(source, commandLine.strip())) {
            // On the proxy a player's unknown command goes on to the backend; the console's fails.
            Out.host(fromPlayer
                    ? "not a proxy command: /" + commandLine + " would go to the backend"
                    : "Command not found: " + commandLine);
        }
    }

    private void complete(S source, String commandLine) {
        List<String> suggestions = proxy.complete(source, commandLine);
        Out.line("[tab " + proxy.name(source) + "] \"" + commandLine + "\" -> " + suggestions);
    }

    private void players() {
        if (proxy.players().isEmpty()) {
            Out.host("nobody online");
        }
        for (P p : proxy.players()) {
            Out.host(proxy.describe(p));
        }
    }

    private static void pause(String[] words) {
        try {
            Thread.sleep((long) (Double.parseDouble(words.length > 1 ? words[1] : "1") * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The online player named by the second word, or null after saying why. */
    private P player(String[] words, int needed, String usage) {
        if (words.length < needed) {
            Out.host("usage: " + usage);
            return null;
        }
        P player = proxy.player(words[1]);
        if (player == null) {
            Out.host(words[1] + " is not online");
        }
        return player;
    }

    /** A command line without the slash a player would type. */
    private static String withoutSlash(String text) {
        return text.startsWith("/") ? text.substring(1) : text;
    }

    /** The line after its first {@code skip} words, as typed (trailing blanks kept). */
    private static String rest(String line, int skip) {
        String s = line.stripLeading();
        for (int i = 0; i < skip; i++) {
            int space = indexOfBlank(s);
            s = space < 0 ? "" : s.substring(space).stripLeading();
        }
        return s;
    }

    private static int indexOfBlank(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
