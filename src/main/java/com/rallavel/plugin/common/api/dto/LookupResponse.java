/*
 * Holds a lookup reply; wellFormed needs ok plus a non-null found, while url may stay null.
 */
package com.rallavel.plugin.common.api.dto;

import java.util.List;

/**
 * The lookup answer. A missing lines list decodes as empty.
 */
public record LookupResponse(
        boolean ok,
        String found,
        List<String> lines,
        String url) {

    public LookupResponse {
        lines = lines == null ? List.of() : lines;
    }

    /** True for a well-formed reply. */
    public boolean wellFormed() {
        return ok && found != null;
    }
}
