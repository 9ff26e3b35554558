/*
 * Defines the closed set of session events a sync batch carries, each keyed by a sid and an ago
 * value. The interface is sealed to Join, Info and Quit, so every event is exactly one of the
 * three. Convenience constructors on the records set trailing optional fields to null.
 */
package com.rallavel.plugin.common.api.dto;

/**
 * One sync event: a join, an info update, or a quit.
 */
public sealed interface SyncEvent permits SyncEvent.Join, SyncEvent.Info, SyncEvent.Quit {

    /** Maximum event age: seven days in milliseconds. */
    long MAX_AGO_MS = 604_800_000L;

    // Wire type tokens.
    String JOIN = "join";
    String INFO = "info";
    String QUIT = "quit";

    String sid();

    long ago();

    /** The type token of this variant. */
    default String type() {
        // This pattern switch over the sealed variants needs no default. Adding a new variant
        // without a case here stops compilation instead of falling through at runtime.
        return switch (this) {
            case Join j -> JOIN;
            case Info i -> INFO;
            case Quit q -> QUIT;
        };
    }

    /** A player joined. */
    record Join(
            String sid,
            long ago,
            String uuid,
            String name,
            String ip,
            Long loginId,
            Integer protocol,
            String backend,
            boolean bedrock,
            String brand,
            String locale,
            ClientSettings settings) implements SyncEvent {

        public Join(String sid, long ago, String uuid, String name, String ip, Long loginId,
                    Integer protocol, String backend, boolean bedrock,
                    String brand, String locale) {
            // Leaves only settings null; bedrock is a primitive boolean and must always be given.
            this(sid, ago, uuid, name, ip, loginId, protocol, backend, bedrock, brand, locale, null);
        }
    }

    /** Client details that arrived after the join. */
    record Info(
            String sid,
            long ago,
            String brand,
            String locale,
            String backend,
            ClientSettings settings,
            Integer pingMs) implements SyncEvent {

        /** Convenience without latency. */
        public Info(String sid, long ago, String brand, String locale,
                    String backend, ClientSettings settings) {
            // pingMs becomes null, meaning the latency is unknown.
            this(sid, ago, brand, locale, backend, settings, null);
        }

        /** Convenience without settings and latency. */
        public Info(String sid, long ago, String brand, String locale,
                    String backend) {
            // Both settings and pingMs become null.
            this(sid, ago, brand, locale, backend, null, null);
        }
    }

    /**
     * A player left. {@code reason} is {@link #REASON_QUIT}, {@link #REASON_KICKED} or
     * {@link #REASON_GONE}.
     */
    record Quit(String sid, long ago, String reason) implements SyncEvent {

        /**
         * REASON_QUIT has the same text as the QUIT type token, but the two are separate constants
         * for separate fields.
         */
        public static final String REASON_QUIT = "quit";
        public static final String REASON_KICKED = "kicked";
        public static final String REASON_GONE = "gone";
    }
}
