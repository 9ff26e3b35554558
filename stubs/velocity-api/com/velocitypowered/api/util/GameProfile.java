/*
 * Stand-in for the Velocity API type com.velocitypowered.api.util.GameProfile, of which the plugin
 * uses only the nested profile Property (name and value, such as the skin "textures"). Compiled for
 * the build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.util;

/**
 * A player's profile; here only the holder of {@link Property}.
 */
public final class GameProfile {

    private GameProfile() {}

    /**
     * One named profile property.
     */
    public static final class Property {

        private final String name;
        private final String value;

        public Property(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        /** The property's value; for "textures", base64 JSON. */
        public String getValue() {
            return value;
        }
    }
}
