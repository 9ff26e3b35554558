/*
 * Stands in for the event bus BungeeCord gives its plugin manager: bungeecord-api's own EventBus,
 * which delivers every event to the listeners, and after that shows on the console each of
 * Kordon's public events (KordonLoginCheckedEvent, KordonRemoteKickEvent) as its listeners left
 * it. Those classes live in the plugin jar, behind the plugin's class loader, so they are known
 * here by name and read through their public getters.
 */
package kordon.stubs.bungee;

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
        Out.event(event, KORDON_EVENTS);
    }
}
