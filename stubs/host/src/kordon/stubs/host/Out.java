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

/**
 * Console printing for the host stand-ins; not final, as each host's Out extends it.
 */
public class Out {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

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
