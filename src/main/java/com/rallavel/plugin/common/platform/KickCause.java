/*
 * Translates a wire reason string into a kick cause; any unrecognized or null reason becomes
 * PANEL.
 */
package com.rallavel.plugin.common.platform;

/** Why a player is being disconnected remotely. */
public enum KickCause {
    PANEL,
    BLACKLIST,
    GAME;

    public static KickCause fromWire(String reason) {
        if ("blacklist".equals(reason)) return BLACKLIST;
        if ("game".equals(reason)) return GAME;
        return PANEL;
    }
}
