/*
 * Holds the join check verdict. allow is the decision, and wellFormed treats a reply without it as
 * having no decision, whatever the other fields hold.
 */
package com.rallavel.plugin.common.api.dto;

import java.util.List;

/**
 * The join check answer. {@code allow} is nullable; a missing reasons list decodes as empty.
 */
public record LoginResponse(
        Boolean allow,
        String result,
        String decidedBy,
        List<String> reasons,
        String message,
        boolean wouldBlock,
        Long loginId,
        String notice,
        Object notices) {

    public LoginResponse {
        // Only reasons gets a default; message, notice, notices and loginId stay null when absent.
        reasons = reasons == null ? List.of() : reasons;
    }

    /** Convenience without notices. */
    public LoginResponse(Boolean allow, String result, String decidedBy, List<String> reasons,
                         String message, boolean wouldBlock, Long loginId, String notice) {
        this(allow, result, decidedBy, reasons, message, wouldBlock, loginId, notice, null);
    }

    /** Convenience without notice and notices. */
    public LoginResponse(Boolean allow, String result, String decidedBy, List<String> reasons,
                         String message, boolean wouldBlock, Long loginId) {
        // Both convenience constructors chain to the canonical one, so the compact constructor's
        // reasons default still applies.
        this(allow, result, decidedBy, reasons, message, wouldBlock, loginId, null, null);
    }

    /** True when the answer carries a decision. */
    public boolean wellFormed() {
        return allow != null;
    }
}
