/*
 * Carries a client's settings as nullable values. skinMask packs seven skin-layer flags into one
 * int, and token turns an enum constant into a lowercase string.
 */
package com.rallavel.plugin.common.api.dto;

import java.util.Locale;

/**
 * A player's own Minecraft client settings. Every field is nullable; null means unknown.
 */
public record ClientSettings(
        Integer viewDistance,
        String chatMode,
        Boolean chatColors,
        String mainHand,
        /** Skin-layer bitmask (bit 0 cape … bit 6 hat); null when unknown. */
        Integer skinParts,
        Boolean listing,
        Boolean filtering,
        String particles) {

    /** {@link #skinParts} bits. */
    public static final int CAPE = 0x01;
    public static final int JACKET = 0x02;
    public static final int LEFT_SLEEVE = 0x04;
    public static final int RIGHT_SLEEVE = 0x08;
    public static final int LEFT_PANTS = 0x10;
    public static final int RIGHT_PANTS = 0x20;
    public static final int HAT = 0x40;

    /** The skin-layer bitmask: bit 0 cape … bit 6 hat. */
    public static int skinMask(boolean cape, boolean jacket, boolean leftSleeve, boolean rightSleeve,
                               boolean leftPants, boolean rightPants, boolean hat) {
        // Each true flag ORs in its own bit, so all seven true gives 0x7F (127), and cape plus hat
        // gives 0x01 | 0x40 = 0x41 (65).
        return (cape ? CAPE : 0) | (jacket ? JACKET : 0)
                | (leftSleeve ? LEFT_SLEEVE : 0) | (rightSleeve ? RIGHT_SLEEVE : 0)
                | (leftPants ? LEFT_PANTS : 0) | (rightPants ? RIGHT_PANTS : 0)
                | (hat ? HAT : 0);
    }

    /** Enum wire token: lowercased constant name. */
    public static String token(Enum<?> e) {
        return e == null ? null : e.name().toLowerCase(Locale.ROOT);
    }
}
