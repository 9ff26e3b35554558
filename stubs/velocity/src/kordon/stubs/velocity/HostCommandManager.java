/*
 * Stands in for Velocity's command manager. A plugin builds a meta for an alias (metaBuilder,
 * plugin, build) and registers a command under it; unregister removes exactly what that meta
 * registered. Only SimpleCommand is served, as Kordon's command is one. A command line (the alias,
 * then the arguments, split on spaces) runs for a source when the command's hasPermission lets it:
 * otherwise the proxy answers as if there were no such command, as Velocity hides commands a
 * source may not use. Tab completion hands the command every argument including the last,
 * unfinished one (an empty string after a trailing space); with no space yet, the aliases that
 * match are offered.
 */
package kordon.stubs.velocity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

/**
 * The command manager of the host stand-in.
 */
final class HostCommandManager implements CommandManager {

    /** A built meta: the alias, lower case, and the owning plugin. */
    record Meta(String alias, Object plugin) implements CommandMeta {
    }

    /** One run of a command, as the command is handed it. */
    private record Invocation(CommandSource source, String alias, String[] arguments)
            implements SimpleCommand.Invocation {
    }

    /** A registered command and the meta it was registered with. */
    private record Registered(Meta meta, SimpleCommand command) {
    }

    private final Logger logger;
    private final Map<String, Registered> commands = new ConcurrentHashMap<>();

    HostCommandManager(Logger logger) {
        this.logger = logger;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder() {
            private Object plugin;

            @Override
            public CommandMeta.Builder plugin(Object owner) {
                this.plugin = owner;
                return this;
            }

            @Override
            public CommandMeta build() {
                return new Meta(alias.toLowerCase(Locale.ROOT), plugin);
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        if (!(meta instanceof Meta m)) {
            throw new IllegalArgumentException("meta not built by this command manager: " + meta);
        }
        if (!(command instanceof SimpleCommand simple)) {
            throw new IllegalArgumentException("the host serves SimpleCommand only: " + command.getClass().getName());
        }
        commands.put(m.alias(), new Registered(m, simple));
    }

    @Override
    public void unregister(CommandMeta meta) {
        if (meta instanceof Meta m) {
            commands.computeIfPresent(m.alias(), (alias, r) -> r.meta() == meta ? null : r);
        }
    }

    /**
     * Runs a command line (without a slash) for the source.
     *
     * @return {@code false} when no command the source may use has that alias
     */
    boolean execute(CommandSource source, String line) {
        String[] words = line.strip().split(" +", -1);
        String alias = words[0].toLowerCase(Locale.ROOT);
        Registered r = commands.get(alias);
        if (r == null) {
            return false;
        }
        String[] args = line.strip().contains(" ") ? Arrays.copyOfRange(words, 1, words.length) : new String[0];
        Invocation invocation = new Invocation(source, alias, args);
        if (!r.command().hasPermission(invocation)) {
            return false;
        }
        try {
            r.command().execute(invocation);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Exception executing command /" + line, e);
        }
        return true;
    }

    /** Tab completion of a command line (without a slash) for the source. */
    List<String> suggest(CommandSource source, String line) {
        String text = line.stripLeading();
        int space = text.indexOf(' ');
        if (space < 0) {
            // Still typing the alias: the aliases it may complete to.
            List<String> out = new ArrayList<>();
            for (Registered r : commands.values()) {
                if (r.meta().alias().startsWith(text.toLowerCase(Locale.ROOT))
                        && r.command().hasPermission(new Invocation(source, r.meta().alias(), new String[0]))) {
                    out.add(r.meta().alias());
                }
            }
            out.sort(null);
            return out;
        }
        String alias = text.substring(0, space).toLowerCase(Locale.ROOT);
        Registered r = commands.get(alias);
        if (r == null) {
            return List.of();
        }
        // Every word after the alias, the last one kept even when empty.
        String[] args = text.substring(space + 1).split(" ", -1);
        Invocation invocation = new Invocation(source, alias, args);
        if (!r.command().hasPermission(invocation)) {
            return List.of();
        }
        try {
            return List.copyOf(r.command().suggest(invocation));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Exception completing command /" + line, e);
            return List.of();
        }
    }
}
