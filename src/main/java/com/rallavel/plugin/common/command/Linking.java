/*
 * Declares the asynchronous link and unlink operations behind the link and unlink commands. Each
 * returns a CompletableFuture completed with a result record whose outcome enum tells which case
 * happened; the other record fields carry details for some outcomes, such as cause for REFUSED and
 * retryAfterSec for RATE_LIMITED. Both flows report BUSY while another one is in flight, so
 * callers must expect either operation to refuse work.
 */
package com.rallavel.plugin.common.command;

import java.util.concurrent.CompletableFuture;

/**
 * The {@code /kordon link} and {@code /kordon unlink} flows, platform-agnostic.
 */
public interface Linking {

	/** Outcome of {@link #link}. */
	enum Outcome {
		/** Linked. */
		LINKED,
		/** The same key is already linked. */
		SAME_KEY,
		/** The key is invalid. */
		INVALID,
		/** The API refused the link; the cause rides on {@link LinkResult#cause}. */
		REFUSED,
		/** The account is disabled. */
		ACCOUNT_DISABLED,
		/** Rate-limited; retry after {@code retryAfterSec}. */
		RATE_LIMITED,
		/** API unreachable. */
		UNREACHABLE,
		/** Saving the credentials failed. */
		SAVE_FAILED,
		/** No API available. */
		NO_API,
		/** Another link/unlink is still in flight. */
		BUSY,
		/** Not running — nothing done. */
		NOT_RUNNING
	}

	/**
	 * Runs the link flow; completes the future with a {@link LinkResult}.
	 */
	CompletableFuture<LinkResult> link(String key, String playerName);

	/** Result of {@link #link}. */
	record LinkResult(Outcome outcome, String serverName, String tokenPrefix, String apiUrl,
	                  String cause, int retryAfterSec, String error) {
		/**
		 * Builds a result that carries only an outcome: text fields null and retryAfterSec 0, for
		 * outcomes needing no detail.
		 */
		public static LinkResult of(Outcome outcome) {
			return new LinkResult(outcome, null, null, null, null, 0, null);
		}
	}

	/** Outcome of {@link #unlink}. */
	enum UnlinkOutcome {
		/** Unlinked. */
		UNLINKED,
		/** Nothing was linked. */
		NOT_LINKED,
		/** Unlinking failed. */
		FAILED,
		/** Another link/unlink is still in flight. */
		BUSY,
		/** Not running — nothing done. */
		NOT_RUNNING
	}

	/**
	 * Runs the unlink flow; completes the future with an {@link UnlinkResult}.
	 */
	CompletableFuture<UnlinkResult> unlink(String key);

	/** Result of {@link #unlink}. */
	record UnlinkResult(UnlinkOutcome outcome, String embeddedPrefix, String error) {
		/**
		 * Builds an unlink result with only an outcome; embeddedPrefix and error are null.
		 */
		public static UnlinkResult of(UnlinkOutcome outcome) {
			return new UnlinkResult(outcome, null, null);
		}
	}

}
