/*
 * Stands in for Velocity's console output: the proxy's and the plugins' loggers, and Adventure
 * components shown as plain text, with the address of any clickable link after them. Lines go out
 * one whole line at a time through the shared host Out (stubs/host), which this extends.
 */
package kordon.stubs.velocity;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;

/**
 * Console printing for the host stand-in.
 */
final class Out extends kordon.stubs.host.Out {

    private Out() {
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
        for (Handler h : logger.getHandlers()) {
            logger.removeHandler(h);
        }
        return printing(logger, prefix);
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
