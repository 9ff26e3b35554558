/*
 * Models the sync reply. Because the defaults nest, a reply with no resync object still yields a
 * Resync whose unknown and closed lists are both empty.
 */
package com.rallavel.plugin.common.api.dto;

import java.util.List;

/**
 * The sync answer. Missing kicks and resync lists decode as empty.
 */
public record SyncResponse(
        boolean ok,
        int accepted,
        int skipped,
        List<Kick> kicks,
        Resync resync,
        Integer syncIntervalSec,
        Integer idleSyncIntervalSec,
        Integer snapshotSec,
        String settingsVersion) {

    public record Resync(List<String> unknown, List<String> closed) {
        public Resync {
            unknown = unknown == null ? List.of() : unknown;
            closed = closed == null ? List.of() : closed;
        }
    }

    public SyncResponse {
        kicks = kicks == null ? List.of() : kicks;
        // Resync's own compact constructor also swaps null lists inside a resync that is present.
        resync = resync == null ? new Resync(List.of(), List.of()) : resync;
    }

    /** True for a well-formed success. */
    public boolean wellFormed() {
        // Counts and intervals go unchecked, so a reply with ok true is well-formed even when
        // every optional field is null.
        return ok;
    }
}
