/*
 * Stand-in for the Velocity API type com.velocitypowered.api.event.ResultedEvent: an event whose
 * outcome handlers can read and replace, with the allowed-or-denied-with-text result logins use.
 * Compiled for the build and the tests, never packed into the plugin jar.
 */
package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

/**
 * An event carrying a result.
 *
 * @param <R> the result type
 */
public interface ResultedEvent<R extends ResultedEvent.Result> {

    R getResult();

    void setResult(R result);

    /**
     * Whether the event's action goes ahead.
     */
    interface Result {
        boolean isAllowed();
    }

    /**
     * Allowed, or denied with a text the host shows the player.
     */
    final class ComponentResult implements Result {

        private static final ComponentResult ALLOWED = new ComponentResult(true, null);

        private final boolean allowed;
        private final Component reason;

        private ComponentResult(boolean allowed, Component reason) {
            this.allowed = allowed;
            this.reason = reason;
        }

        /** The result every resulted event starts with. */
        public static ComponentResult allowed() {
            return ALLOWED;
        }

        /** Refused, with the reason shown to the player. */
        public static ComponentResult denied(Component reason) {
            return new ComponentResult(false, reason);
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        /** The denial text; empty for an allowed result. */
        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }
    }
}
