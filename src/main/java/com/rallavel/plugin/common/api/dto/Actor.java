/*
 * Builds the actor value attached to list and lookup commands, with type holding the PLAYER or
 * CONSOLE token.
 */
package com.rallavel.plugin.common.api.dto;

import java.util.UUID;

/**
 * Who a lists/lookup command acted for: a player (name and UUID) or the console.
 */
public record Actor(String type, String name, String uuid) {

    public static final String PLAYER = "player";
    public static final String CONSOLE = "console";

    public static Actor player(String name, UUID uuid) {
        // A null UUID gives a null uuid field rather than an exception.
        return new Actor(PLAYER, name, uuid == null ? null : uuid.toString());
    }

    public static Actor console() {
        return new Actor(CONSOLE, null, null);
    }
}
