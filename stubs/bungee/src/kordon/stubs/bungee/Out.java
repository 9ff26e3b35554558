/*
 * Stands in for BungeeCord's console output. Every line the host prints goes through here, one
 * whole line at a time, so lines from the plugin's threads never interleave: the proxy logger
 * (time, level, message, stack trace), what players are sent, why they are disconnected and the
 * events the host shows. Chat components are shown as plain text, with the address of any
 * clickable link after them.
 */
package kordon.stubs.bungee;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

/**
 * Console printing for the host stand-in.
 */
final class Out {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private Out() {
    }

    /** Prints one line to stdout. */
    static synchronized void line(String text) {
        System.out.println(text);
        System.out.flush();
    }

    /** A host line: what the stand-in itself did. */
    static void host(String text) {
        line("[host] " + text);
    }

    /**
     * The proxy's logger: plugin loggers (PluginLogger) hand their records up to it, so every
     * plugin line is printed here with its "[Plugin] " prefix.
     */
    static Logger proxyLogger() {
        // Anonymous: outside the LogManager's names, so its reset at JVM exit leaves this handler
        // in place while the shutdown hook still logs the plugins being disabled.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        Handler handler = new Handler() {
            private final Formatter format = new ConsoleHandler().getFormatter();

            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                // formatMessage fills {0}-style parameters the way the proxy's own lines use them.
                StringBuilder text = new StringBuilder()
                        .append(LocalTime.now().format(TIME)).append(' ')
                        .append(record.getLevel().getName()).append(": ")
                        .append(format.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                line(text.toString());
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        };
        handler.setLevel(Level.ALL);
        logger.addHandler(handler);
        logger.setLevel(Level.INFO);
        return logger;
    }

    /** A legacy string without its colour codes. */
    static String plain(String legacy) {
        return legacy == null ? "" : ChatColor.stripColor(legacy);
    }

    /** Components as the plain text a player would read, then the links they carry. */
    static String plain(BaseComponent... components) {
        if (components == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // A set: a link shared by a component and its children is shown once.
        Set<String> links = new LinkedHashSet<>();
        for (BaseComponent c : components) {
            if (c != null) {
                text.append(c.toPlainText());
                links(c, links);
            }
        }
        for (String url : links) {
            text.append(" <").append(url).append('>');
        }
        return text.toString();
    }

    private static void links(BaseComponent c, Collection<String> out) {
        ClickEvent click = c.getClickEvent();
        if (click != null && click.getAction() == ClickEvent.Action.OPEN_URL) {
            out.add(click.getValue());
        }
        if (c.getExtra() != null) {
            for (BaseComponent child : c.getExtra()) {
                links(child, out);
            }
        }
    }
}
