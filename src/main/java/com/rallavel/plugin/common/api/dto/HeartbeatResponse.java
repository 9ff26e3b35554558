/*
 * Models the heartbeat reply as nested records: server identity, player-facing messages, feature
 * switches with sync timings, plugin update info and notices. Most fields are boxed, so an absent
 * value stays null. wellFormed checks only ok and messages, so the other parts may still be null.
 */
package com.rallavel.plugin.common.api.dto;

/**
 * The heartbeat answer.
 */
public record HeartbeatResponse(
        boolean ok,
        Server server,
        String mode,
        Boolean failOpen,
        Messages messages,
        Integer heartbeatIntervalSec,
        String settingsVersion,
        Features features,
        Plugin plugin,
        Notices notices) {

    /** Convenience without notices. */
    public HeartbeatResponse(boolean ok, Server server, String mode, Boolean failOpen,
                             Messages messages, Integer heartbeatIntervalSec,
                             String settingsVersion, Features features, Plugin plugin) {
        // notices is set to null, so callers must handle a null Notices.
        this(ok, server, mode, failOpen, messages, heartbeatIntervalSec, settingsVersion, features, plugin, null);
    }

    public record Server(String id, String name) {}

    public record Messages(String vpn, String blacklist, String country, String checkFailed) {}

    public record Notices(String blocked) {}

    public record Features(Sync sync, Boolean lists, Boolean lookup) {}

    /**
     * Every timing and limit is a boxed Integer, so each one can be missing on its own and then
     * reads as null.
     */
    public record Sync(Integer intervalSec, Integer idleIntervalSec, Integer snapshotSec,
                       Integer maxEvents, Integer maxBodyBytes) {}

    public record Plugin(String latestVersion, String page) {}

    /** True for a well-formed success: ok with messages present. */
    public boolean wellFormed() {
        return ok && messages != null;
    }
}
