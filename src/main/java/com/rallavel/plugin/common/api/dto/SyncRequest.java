package com.rallavel.plugin.common.api.dto;

import java.util.List;

/**
 * A batch of session events plus an optional online snapshot.
 */
public record SyncRequest(
        String instance,
        List<SyncEvent> events,
        Online online,
        boolean stopping) {

    /** The online snapshot: when it was taken and the sids online. */
    public record Online(long ago, List<String> sids) {}
}
