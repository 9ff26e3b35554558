/*
 * Stands in for Floodgate's API entry point. The plugin asks it, through Floodgate's class loader
 * and by reflection, whether a UUID belongs to a Bedrock player: getInstance, then
 * isFloodgatePlayer(UUID). Floodgate learns that from Geyser's handshake; here a host stand-in
 * tells it, with setBedrock, for the players it lets connect as Bedrock. Nothing in this class is
 * tied to one proxy, so the BungeeCord and Velocity host stand-ins share it.
 */
package org.geysermc.floodgate.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which connected players are Bedrock players.
 */
public final class FloodgateApi {

    private static final FloodgateApi INSTANCE = new FloodgateApi();

    /** Read from the proxy's login and player threads, written by the host. */
    private final Set<UUID> bedrock = ConcurrentHashMap.newKeySet();

    private FloodgateApi() {
    }

    /** The one API instance. */
    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    /** Whether the player with this UUID connected from Bedrock. */
    public boolean isFloodgatePlayer(UUID uuid) {
        return uuid != null && bedrock.contains(uuid);
    }

    /** Called by a host stand-in: the player with this UUID is (or is no longer) a Bedrock player. */
    public void setBedrock(UUID uuid, boolean isBedrock) {
        if (isBedrock) {
            bedrock.add(uuid);
        } else {
            bedrock.remove(uuid);
        }
    }
}
