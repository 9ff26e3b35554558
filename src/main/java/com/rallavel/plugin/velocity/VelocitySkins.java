/*
 * Reads a skin from a Velocity player's profile properties. It returns null for offline-mode
 * players, when no property is named textures, or when anything throws.
 */
package com.rallavel.plugin.velocity;

import com.rallavel.plugin.common.login.Skin;
import com.rallavel.plugin.common.login.SkinTextures;
import com.rallavel.plugin.common.util.ThrottledLog;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.util.GameProfile;

import java.util.concurrent.atomic.AtomicBoolean;

public final class VelocitySkins {

    private final ThrottledLog log;
    /**
     * Flipped on the first failure, so only that one is logged at debug level and later failures
     * return null silently.
     */
    private final AtomicBoolean reported = new AtomicBoolean();

    public VelocitySkins(ThrottledLog log) {
        this.log = log;
    }

    public Skin read(Player player) {
        try {
            if (!player.isOnlineMode()) {
                return null;
            }
            for (GameProfile.Property property : player.getGameProfileProperties()) {
                if (property == null || !"textures".equals(property.getName())) {
                    continue;
                }
                // The first textures property wins, and whatever SkinTextures.parse returns for
                // its value is passed back as is.
                return SkinTextures.parse(property.getValue());
            }
        } catch (Throwable t) {
            if (reported.compareAndSet(false, true) && log != null) {
                log.debug("Kordon: skin not read (" + t + ")");
            }
        }
        return null;
    }
}
