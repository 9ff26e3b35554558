/*
 * Stand-in for the Velocity API type com.velocitypowered.api.proxy.player.PlayerSettings: the
 * settings a player's client sends, of which the plugin reads view distance, chat mode, chat
 * colours, main hand and skin parts. The host supplies the implementation. Compiled for the build
 * and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.proxy.player;

/**
 * A client's settings.
 */
public interface PlayerSettings {

    /** View distance in chunks. */
    byte getViewDistance();

    ChatMode getChatMode();

    boolean hasChatColors();

    MainHand getMainHand();

    /** The skin layers the client shows. */
    SkinParts getSkinParts();

    /**
     * Which chat the client shows, as the client's settings offer it.
     */
    enum ChatMode {
        SHOWN,
        COMMANDS_ONLY,
        HIDDEN
    }

    /**
     * The hand the client uses as its main hand.
     */
    enum MainHand {
        LEFT,
        RIGHT
    }
}
