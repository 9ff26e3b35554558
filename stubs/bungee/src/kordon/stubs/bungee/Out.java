/*
 * Stands in for BungeeCord's console output: the proxy logger, and chat components shown as plain
 * text, with the address of any clickable link after them. Lines go out one whole line at a time
 * through the shared host Out (stubs/host), which this extends.
 */
package kordon.stubs.bungee;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

/**
 * Console printing for the host stand-in.
 */
final class Out extends kordon.stubs.host.Out {

    private Out() {
    }

    /**
     * The proxy's logger: plugin loggers (PluginLogger) hand their records up to it, so every
     * plugin line is printed here with its "[Plugin] " prefix.
     */
    static Logger proxyLogger() {
        // Anonymous: outside the LogManager's names, so its reset at JVM exit leaves this handler
        // in place while the shutdown hook still logs the plugins being disabled.
        return printing(Logger.getAnonymousLogger(), "");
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
