/*
 * Stands in for Velocity's console output. Every line the host prints goes through here, one
 * whole line at a time, so lines from the plugin's threads never interleave: the proxy's and the
 * plugins' loggers (time, level, message, stack trace), what players are sent, why they are
 * disconnected and the events the host shows. Adventure components are shown as plain text, with
 * the address of any clickable link after them.
 */
package kordon.stubs.velocity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;

/**
 * Console printing for the host stand-in.
 */
final class Out {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** A section-sign colour or format code. */
    private static final Pattern LEGACY_CODE = Pattern.compile("(?i)\u00A7[0-9a-fk-orx]");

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

    /** The proxy's own logger. */
    static Logger proxyLogger() {
        return logger("Velocity", "");
    }

    /**
     * A plugin's logger, as the injector hands it to the plugin's constructor: named after the
     * main class, its lines marked with the plugin id.
     */
    static Logger pluginLogger(String name, String pluginId) {
        return logger(name, "[" + pluginId + "] ");
    }

    private static Logger logger(String name, String prefix) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) {
            logger.removeHandler(h);
        }
        Handler handler = new Handler() {
            private final Formatter format = new ConsoleHandler().getFormatter();

            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                // formatMessage fills {0}-style parameters.
                StringBuilder text = new StringBuilder()
                        .append(LocalTime.now().format(TIME)).append(' ')
                        .append(record.getLevel().getName()).append(": ")
                        .append(prefix)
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

    /** A legacy (section-sign) string without its colour and format codes. */
    static String stripLegacy(String legacy) {
        return legacy == null ? "" : LEGACY_CODE.matcher(legacy).replaceAll("");
    }

    /** A component as the plain text a player would read, then the links it carries. */
    static String plain(Component component) {
        if (component == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // A set: a link shared by a component and its children is shown once.
        Set<String> links = new LinkedHashSet<>();
        walk(component, text, links);
        for (String url : links) {
            text.append(" <").append(url).append('>');
        }
        return text.toString();
    }

    private static void walk(Component c, StringBuilder text, Collection<String> links) {
        if (c instanceof TextComponent t) {
            text.append(t.content());
        }
        ClickEvent click = c.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.OPEN_URL
                && click.payload() instanceof ClickEvent.Payload.Text url) {
            links.add(url.value());
        }
        for (Component child : c.children()) {
            walk(child, text, links);
        }
    }
}
