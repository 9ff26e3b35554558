/*
 * Models the answer to a list write. result is meant to hold one of the ADDED, UPDATED, REMOVED or
 * NOT_FOUND tokens, and entry may be null.
 */
package com.rallavel.plugin.common.api.dto;

import java.util.List;

/**
 * The list-write answer. Missing lines and kicks decode as empty lists.
 */
public record ListsResponse(
        boolean ok,
        /** added/updated/removed/not_found. */
        String result,
        List<String> lines,
        Entry entry,
        boolean removedFromOther,
        List<Kick> kicks,
        int kickedElsewhere) {

    public ListsResponse {
        // A non-null list is kept as given, not copied, so a mutable list passed in stays mutable.
        lines = lines == null ? List.of() : lines;
        kicks = kicks == null ? List.of() : kicks;
    }

    public static final String ADDED = "added";
    public static final String UPDATED = "updated";
    public static final String REMOVED = "removed";
    public static final String NOT_FOUND = "not_found";

    public record Entry(String list, String kind, String value,
                        String display, String note,
                        String expiresAt) {}

    /** True for a well-formed success. */
    public boolean wellFormed() {
        return ok && result != null;
    }
}
