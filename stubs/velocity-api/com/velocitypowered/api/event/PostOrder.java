/*
 * Stand-in for the Velocity API type com.velocitypowered.api.event.PostOrder: when a subscriber runs
 * among the others for the same event. Only the orders the plugin names are here, in running
 * order. Compiled for the build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.event;

/**
 * Subscriber order; earlier constants run first.
 */
public enum PostOrder {
    NORMAL,
    LATE,
    LAST
}
