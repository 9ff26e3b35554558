/*
 * Stands in for the event bus BungeeCord gives its plugin manager: bungeecord-api's own EventBus,
 * which delivers every event to the listeners, and after that shows on the console each of
 * Kordon's public events (KordonLoginCheckedEvent, KordonRemoteKickEvent) as its listeners left
 * it. Those classes live in the plugin jar, behind the plugin's class loader, so they are known
 * here by name and read through their public getters.
 */
package kordon.stubs.bungee;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import net.md_5.bungee.event.EventBus;

/**
 * The event bus of the host's plugin manager.
 */
final class HostEventBus extends EventBus {

    /** Package of Kordon's public Bungee events. */
    private static final String KORDON_EVENTS = "com.rallavel.plugin.bungee.api.";

    HostEventBus(Logger logger) {
        super(logger);
    }

    @Override
    public void post(Object event) {
        super.post(event);
        String type = event.getClass().getName();
        if (type.equals(KORDON_EVENTS + "KordonLoginCheckedEvent")) {
            show(event, "isWouldBlock", "getDecidedBy", "getReasons", "getKickMessage");
        } else if (type.equals(KORDON_EVENTS + "KordonRemoteKickEvent")) {
            show(event, "getMessage");
        }
    }

    /** The event's own toString, then the named getters it does not already show. */
    private static void show(Object event, String... getters) {
        StringBuilder line = new StringBuilder("[event] ").append(event);
        for (String getter : getters) {
            line.append(' ').append(label(getter)).append('=');
            try {
                Method m = event.getClass().getMethod(getter);
                Object value = m.invoke(event);
                line.append(value instanceof String s ? '"' + Out.plain(s) + '"' : String.valueOf(value));
            } catch (ReflectiveOperationException | RuntimeException e) {
                line.append("<").append(e).append(">");
            }
        }
        Out.line(line.toString());
    }

    /** "getKickMessage" → "kickMessage", "isWouldBlock" → "wouldBlock". */
    private static String label(String getter) {
        String bare = getter.startsWith("is") ? getter.substring(2) : getter.substring(3);
        return Character.toLowerCase(bare.charAt(0)) + bare.substring(1);
    }
}
