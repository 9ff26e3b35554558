/*
 * Stand-in for the Velocity API type com.velocitypowered.api.proxy.player.SkinParts: the skin layers
 * a client shows, read from the bit mask the client sends (bit 0 cape, then jacket, left sleeve,
 * right sleeve, left pants, right pants, bit 6 hat). Compiled for the build and the tests, never
 * packed into the plugin jar.
 */
package com.velocitypowered.api.proxy.player;

/**
 * The displayed skin layers.
 */
public final class SkinParts {

    private final byte bitmask;

    public SkinParts(byte bitmask) {
        this.bitmask = bitmask;
    }

    public boolean hasCape() {
        return (bitmask & 0x01) != 0;
    }

    public boolean hasJacket() {
        return (bitmask & 0x02) != 0;
    }

    public boolean hasLeftSleeve() {
        return (bitmask & 0x04) != 0;
    }

    public boolean hasRightSleeve() {
        return (bitmask & 0x08) != 0;
    }

    public boolean hasLeftPants() {
        return (bitmask & 0x10) != 0;
    }

    public boolean hasRightPants() {
        return (bitmask & 0x20) != 0;
    }

    public boolean hasHat() {
        return (bitmask & 0x40) != 0;
    }
}
