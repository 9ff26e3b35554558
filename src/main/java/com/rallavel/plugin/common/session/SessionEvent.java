/*
 * Models the buffered session lifecycle as three sealed record kinds that share a sid and a
 * monotonic timestamp. Join carries the full snapshot at connect, Info carries later partial
 * updates including ping, and Quit carries an optional reason. Each event converts to its
 * SyncEvent counterpart with an age measured against a flush-time now. Each also estimates its
 * serialized size, so a flusher can bound the bytes in one batch.
 */
package com.rallavel.plugin.common.session;

import com.rallavel.plugin.common.api.dto.ClientSettings;
import com.rallavel.plugin.common.api.dto.SyncEvent;

import java.util.UUID;

/**
 * One buffered sync lifecycle event. Timestamps are monotonic nanos; at flush
 * the delta becomes how many ms ago the event happened.
 */
public sealed interface SessionEvent {

    enum Kind {
        JOIN, INFO, QUIT
    }

    /** Panel-side session key. */
    String sid();

    /** {@link System#nanoTime()} at the moment the event happened. */
    long atNanos();

    Kind kind();

    /**
     * The wire form, with {@code now} as the age reference.
     *
     * @return the wire-facing sync event
     */
    SyncEvent toWire(long now);

    /** Rough serialized size in bytes, for budgeting flushes. */
    int estimatedBytes();

    /** Age in milliseconds, clamped to between zero and seven days. */
    static long agoMillis(long atNanos, long nowNanos) {
        // Integer division truncates to whole milliseconds. A now taken before the event gives a
        // negative value, which is clamped to 0.
        long ms = (nowNanos - atNanos) / 1_000_000L;
        // 604,800,000 ms is seven days, so any older event reports exactly seven days.
        return Math.max(0L, Math.min(SyncEvent.MAX_AGO_MS, ms));
    }

    /** Length of {@code s}, 0 for {@code null}. */
    private static int len(String s) {
        return s == null ? 0 : s.length();
    }

    /** Rough size charged for client settings. */
    private static int settingsBytes(ClientSettings s) {
        // Settings are charged a flat 200 bytes whatever they contain.
        return s == null ? 0 : 200;
    }

    /** Everything known at join time. */
    record Join(String sid,
                long atNanos,
                UUID uuid,
                String name,
                String ip,
                Long loginId,
                int protocol,
                String backend,
                boolean bedrock,
                String brand,
                String locale,
                ClientSettings settings) implements SessionEvent {

        /** Without client settings. */
        public Join(String sid, long atNanos, UUID uuid, String name, String ip,
                    Long loginId, int protocol, String backend, boolean bedrock,
                    String brand, String locale) {
            // Delegates with null settings, which adds nothing to the size estimate.
            this(sid, atNanos, uuid, name, ip, loginId, protocol, backend, bedrock, brand, locale, null);
        }

        @Override
        public Kind kind() {
            return Kind.JOIN;
        }

        @Override
        public SyncEvent toWire(long now) {
            // A protocol of 0 or below means unknown and is sent as null. uuid must be non-null
            // because toString is called on it.
            return new SyncEvent.Join(sid, agoMillis(atNanos, now), uuid.toString(), name,
                    ip, loginId, protocol > 0 ? protocol : null, backend, bedrock, brand, locale, settings);
        }

        @Override
        public int estimatedBytes() {
            return 240 + 3 * (len(name) + len(ip) + len(backend) + len(brand) + len(locale))
                    + settingsBytes(settings);
        }
    }

    /** Data reported after the join; any field may be {@code null}. */
    record Info(String sid,
                long atNanos,
                String brand,
                String locale,
                String backend,
                ClientSettings settings,
                Integer pingMs) implements SessionEvent {

        /** Without settings or ping. */
        public Info(String sid, long atNanos, String brand, String locale, String backend) {
            this(sid, atNanos, brand, locale, backend, null, null);
        }

        /** Without ping. */
        public Info(String sid, long atNanos, String brand, String locale, String backend,
                    ClientSettings settings) {
            this(sid, atNanos, brand, locale, backend, settings, null);
        }

        /** A ping-only update: no brand, locale or backend to report. */
        static Info ping(String sid, long atNanos, int pingMs) {
            // Brand, locale, backend and settings are all null, so the update reports only the
            // ping.
            return new Info(sid, atNanos, null, null, null, null, pingMs);
        }

        @Override
        public Kind kind() {
            return Kind.INFO;
        }

        @Override
        public SyncEvent toWire(long now) {
            return new SyncEvent.Info(sid, agoMillis(atNanos, now), brand, locale, backend, settings, pingMs);
        }

        @Override
        public int estimatedBytes() {
            // For example, a ping-only Info is estimated at 120 + 0 + 0 + 20 = 140 bytes.
            return 120 + 3 * (len(brand) + len(locale) + len(backend))
                    + settingsBytes(settings)
                    + (pingMs == null ? 0 : 20);
        }
    }

    /** The player left, with an optional {@code reason}. */
    record Quit(String sid,
                long atNanos,
                String reason) implements SessionEvent {

        @Override
        public Kind kind() {
            return Kind.QUIT;
        }

        @Override
        public SyncEvent toWire(long now) {
            return new SyncEvent.Quit(sid, agoMillis(atNanos, now), reason);
        }

        @Override
        public int estimatedBytes() {
            // A flat estimate that ignores the reason's length.
            return 100;
        }
    }
}
