/*
 * Packs how each API call ended into one immutable value, so callers branch on outcome instead of
 * catching exceptions. Each static factory fills only the fields that matter for its kind of
 * ending and leaves the rest zero or null. withRetried copies a result with the retried flag set.
 * Only ok() sets body, so callers test ok() before reading it.
 */
package com.rallavel.plugin.common.api;

/**
 * The outcome of one API call as a single value: the decoded body when {@link #ok()}, otherwise
 * the failure details.
 */
public record ApiResult<T>(
        Outcome outcome,
        T body,
        int status,
        String errorCode,
        String errorMessage,
        int retryAfterSec,
        boolean retried,
        String redirectOrigin) {

    public enum Outcome {
        OK,
        UNAUTHORIZED,
        ACCOUNT_DISABLED,
        COMMANDS_DISABLED,
        RATE_LIMITED,
        INVALID_VALUE,
        BAD_REQUEST,
        TOO_LARGE,
        UNSUPPORTED,
        REDIRECT,
        SERVER_ERROR,
        NETWORK,
        TIMEOUT,
        NOT_CONFIGURED
    }

    public boolean ok() {
        return outcome == Outcome.OK;
    }

    /** A success carrying its decoded body. */
    public static <T> ApiResult<T> ok(T body, int status) {
        // Every factory starts from retryAfterSec 0 and retried false; only rateLimited sets a
        // delay and only withRetried sets the flag.
        return new ApiResult<>(Outcome.OK, body, status, null, null, 0, false, null);
    }

    public static <T> ApiResult<T> failure(Outcome outcome, int status, String errorCode, String errorMessage) {
        return new ApiResult<>(outcome, null, status, errorCode, errorMessage, 0, false, null);
    }

    /**
     * Status 0 stands for no HTTP reply at all; the outcome given is used unchecked.
     */
    public static <T> ApiResult<T> noAnswer(Outcome outcome) {
        return new ApiResult<>(outcome, null, 0, null, null, 0, false, null);
    }

    public static <T> ApiResult<T> rateLimited(int status, int retryAfterSec) {
        // Fixes errorCode to rate_limited and leaves errorMessage null.
        return new ApiResult<>(Outcome.RATE_LIMITED, null, status, "rate_limited", null, retryAfterSec, false, null);
    }

    public static <T> ApiResult<T> redirect(int status, String redirectOrigin) {
        return new ApiResult<>(Outcome.REDIRECT, null, status, null, null, 0, false, redirectOrigin);
    }

    /** The same result, flagged as retried. */
    public ApiResult<T> withRetried() {
        // Builds a new record and leaves the original unchanged; calling it on an already retried
        // result gives an equal one.
        return new ApiResult<>(outcome, body, status, errorCode, errorMessage, retryAfterSec, true, redirectOrigin);
    }
}
