/*
 * Stands in for the Floodgate plugin on Velocity: the plugin with id "floodgate" whose main
 * instance's class loader carries org.geysermc.floodgate.api.FloodgateApi, which is how Kordon
 * finds the API. It does nothing else: the host stand-in marks Bedrock players on the API itself.
 */
package kordon.stubs.floodgate;

import java.util.logging.Logger;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;

/**
 * The Floodgate stand-in's Velocity main class.
 */
public final class FloodgateVelocityPlugin {

    private final Logger logger;

    /**
     * @param logger the plugin's logger, injected by the proxy
     */
    @com.google.inject.Inject
    public FloodgateVelocityPlugin(Logger logger) {
        this.logger = logger;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        logger.info("Floodgate stand-in: answers isFloodgatePlayer for the players the host marks Bedrock");
    }
}
