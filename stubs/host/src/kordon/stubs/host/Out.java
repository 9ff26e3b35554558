/*
 * The console output of the host stand-ins, which each extend it (their Out) with the printing of
 * their own chat types. Every line a host prints goes through here, one whole line at a time, so
 * lines from the plugin's threads never interleave: the loggers (time, level, message, stack
 * trace), what players are sent, why they are disconnected and the events the host shows.
 */
package kordon.stubs.host;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Console printing for the host stand-ins; not final, as each host's Out extends it.
 */
public class Out {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** A section-sign colour or format code. */
    private static final Pattern LEGACY_CODE = Pattern.compile("(?i)\u00A7[0-9a-fk-orx]");

    protected Out() {
    }

    /** Prints one line to stdout. */
    public static synchronized void line(String text) {
        System.out.println(text);
        System.out.flush();
    }

    /** A host line: what the stand-in itself did. */
    public static void host(String text) {
        line("[host] " + text);
    }

    /** Legacy text without its colour codes. */
    public static String stripLegacy(String legacy) {
        return legacy == null ? "" : LEGACY_CODE.matcher(legacy).replaceAll("");
    }

    /**
     * Shows Kordon's public events (those in the package {@code eventsPackage}): their own toString,
     * then the named getters it does not show. Other events print nothing.
     */
    public static void event(Object event, String eventsPackage) {
        String type = event.getClass().getName();
        if (type.equals(eventsPackage + "KordonLoginCheckedEvent")) {
            show(event, "isWouldBlock", "getDecidedBy", "getReasons", "getKickMessage");
        } else if (type.equals(eventsPackage + "KordonRemoteKickEvent")) {
            show(event, "getMessage");
        }
    }

    private static void show(Object event, String... getters) {
        StringBuilder line = new StringBuilder("[event] ").append(event);
        for (String getter : getters) {
            line.append(' ').append(label(getter)).append('=');
            try {
                Object value = event.getClass().getMethod(getter).invoke(event);
                line.append(value instanceof String s ? '"' + stripLegacy(s) + '"' : String.valueOf(value));
            } catch (ReflectiveOperationException | RuntimeException e) {
                line.append("<").append(e).append(">");
            }
        }
        line(line.toString());
    }

    /** "getKickMessage" → "kickMessage", "isWouldBlock" → "wouldBlock". */
    private static String label(String getter) {
        String bare = getter.startsWith("is") ? getter.substring(2) : getter.substring(3);
        return Character.toLowerCase(bare.charAt(0)) + bare.substring(1);
    }

    /**
     * Has the logger print its records here instead of through its parents, at INFO and up, each
     * message after {@code prefix}.
     */
    protected static Logger printing(Logger logger, String prefix) {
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
}
