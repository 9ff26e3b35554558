/*
 * Immutable record of a login decision, plus the rule for folding the outcome of the public login
 * event into it. The compact constructor normalizes null reasons and notices, so readers such as
 * LoginReporter and RecentAllows can call reasons().isEmpty() or read notices without null checks;
 * the shorter constructors pass null for the notice fields.
 */
package com.rallavel.plugin.common.login;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The login component's decision, carrying everything needed to enforce it and report it.
 *
 * <p>{@code source} says <em>how</em> the decision was reached (used to log accurately);
 * {@code decidedBy} carries who decided it.</p>
 */
public record LoginVerdict(
        boolean allow,
        String kickMessage,
        Source source,
        String result,
        String decidedBy,
        List<String> reasons,
        boolean wouldBlock,
        Long loginId,
        /**
         * Staff notice for this login, with legacy color codes; may be null.
         */
        String notice,
        /**
         * Localized variants of {@link #notice}. Null reads empty; the compact constructor copies
         * it into an immutable map.
         */
        Map<String, String> notices) {

    /**
     * REUSED is produced by RecentAllows.find and OVERRIDDEN by afterPublicEvent below.
     */
    public enum Source { PANEL, REUSED, FAIL_OPEN, FAIL_CLOSED, ACCOUNT_DISABLED, NOT_CONFIGURED, OVERRIDDEN }

    public LoginVerdict {
        // A non-null reasons list is kept as given, unlike notices, which are copied; Map.copyOf
        // also throws NullPointerException on a null key or value.
        reasons = reasons == null ? List.of() : reasons;
        notices = notices == null ? Map.of() : Map.copyOf(notices);
    }

    /** A verdict without notice. */
    public LoginVerdict(final boolean allow, final String kickMessage,
            final Source source, final String result, final String decidedBy,
            final List<String> reasons, final boolean wouldBlock, final Long loginId) {
        this(allow, kickMessage, source, result, decidedBy, reasons, wouldBlock, loginId, null);
    }

    /** A verdict with a notice but no localized variants. */
    public LoginVerdict(final boolean allow, final String kickMessage,
            final Source source, final String result, final String decidedBy,
            final List<String> reasons, final boolean wouldBlock, final Long loginId, final String notice) {
        this(allow, kickMessage, source, result, decidedBy, reasons, wouldBlock, loginId, notice, null);
    }

    /**
     * Applies the outcome of the public login event to a verdict. Allows are returned unchanged. A
     * cancelled event turns a rejection into an {@code OVERRIDDEN} allow; a changed kick message
     * replaces the rejection's kick text.
     */
    public static LoginVerdict afterPublicEvent(final LoginVerdict verdict,
            final boolean cancelled, final String kickMessage) {
        // verdict must not be null. Allows pass through unchanged even when the event was
        // cancelled or carried a kick message.
        if (verdict.allow()) return verdict;
        // Cancellation wins over any kick message, and the eight-argument constructor drops the
        // kick text, the notice and the notices.
        if (cancelled) return new LoginVerdict(true, null, Source.OVERRIDDEN, verdict.result(),
                verdict.decidedBy(), verdict.reasons(), verdict.wouldBlock(), verdict.loginId());
        // Example: a block with kick text A and event kick text B yields a copy with B and the
        // same source; a null or unchanged kick text returns the original instance.
        if (kickMessage != null && !Objects.equals(kickMessage, verdict.kickMessage())) {
            return new LoginVerdict(false, kickMessage, verdict.source(), verdict.result(),
                    verdict.decidedBy(), verdict.reasons(), verdict.wouldBlock(), verdict.loginId(),
                    verdict.notice(), verdict.notices());
        }
        return verdict;
    }
}
