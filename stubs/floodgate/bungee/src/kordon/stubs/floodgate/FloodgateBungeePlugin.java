/*
 * Stands in for the Floodgate plugin on BungeeCord: the plugin named "floodgate" whose class
 * loader carries org.geysermc.floodgate.api.FloodgateApi, which is how Kordon finds the API. It
 * does nothing else: the host stand-in marks Bedrock players on the API itself.
 */
package kordon.stubs.floodgate;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * The Floodgate stand-in's BungeeCord main class.
 */
public final class FloodgateBungeePlugin extends Plugin {

    @Override
    public void onEnable() {
        getLogger().info("Floodgate stand-in: answers isFloodgatePlayer for the players the host marks Bedrock");
    }
}
