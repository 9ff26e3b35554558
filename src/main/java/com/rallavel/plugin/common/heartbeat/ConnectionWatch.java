/*
 * Pairs a printed "API lost" warning with a later console line saying the connection came back and
 * how long it was gone. lost opens an outage only when the warning really printed, restored closes
 * it and logs, and reset discards it silently. down and sinceNanos are shared under the object's
 * monitor. The expected order is lost, then restored or reset, and restored does nothing without
 * an open outage.
 */
package com.rallavel.plugin.common.heartbeat;

import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.util.Clock;
import com.rallavel.plugin.common.util.ThrottledLog;

/**
 * Watches the plugin-to-API connection and logs when it comes back after a
 * logged loss.
 */
public final class ConnectionWatch
{
	/** Outages shorter than this get the short "restored" line. */
	private static final long MINUTE_NANOS = 60_000_000_000L;

	private final ThrottledLog log;
	private final Messages texts;
	private final Clock clock;

	/** True between the API being lost and restored. */
	private boolean down;

	/** When the API was lost, on the nano clock. */
	private long sinceNanos;

	/**
	 * @param log your platform's {@link ThrottledLog} (used for the "restored" line)
	 * @param texts your platform's {@link Messages}
	 * @param clock your platform's {@link Clock}
	 */
	public ConnectionWatch(ThrottledLog log, Messages texts, Clock clock)
	{
		this.log = log;
		this.texts = texts;
		this.clock = clock;
	}

	/**
	 * Notes that the API was lost. Call right after your caller warns
	 * (passes what {@link ThrottledLog#warn} returned), so "restored" never
	 * follows a warning that never appeared.
	 *
	 * @param printed what {@code log.warn(...)} returned
	 */
	public synchronized void lost(boolean printed)
	{
		// A repeated loss while already down keeps the first timestamp, so the outage is measured
		// from the first printed warning.
		if (printed && !this.down)
		{
			this.down = true;
			this.sinceNanos = this.clock.nanos();
		}
	}

	/**
	 * Notes that the API answered again. An outage of a minute or more gets
	 * its length in minutes, a brief one gets one short line. No-op unless
	 * preceded by {@link #lost}.
	 */
	public void restored()
	{
		long downNanos;
		synchronized (this)
		{
			if (!this.down)
			{
				return;
			}
			this.down = false;
			// The length is taken inside the monitor, but logging happens after it is released so
			// log output never holds the lock.
			downNanos = this.clock.nanos() - this.sinceNanos;
		}
		// Example: a 45 s outage gets the short line; a 90 s outage gets minutes(90e9), which is
		// round(1.5) = 2.
		this.log.info(downNanos < MINUTE_NANOS
				? this.texts.console(MessageKey.LOG_CONNECTION_RESTORED_SHORT)
				: this.texts.console(MessageKey.LOG_CONNECTION_RESTORED, "min", minutes(downNanos)));
	}

	/**
	 * Drops an open outage without a "restored" line.
	 */
	public synchronized void reset()
	{
		this.down = false;
	}

	/**
	 * Whether the API is currently lost.
	 *
	 * @return true between {@link #lost} and {@link #restored}
	 */
	public synchronized boolean down()
	{
		return this.down;
	}

	/**
	 * Converts an outage length to minutes, never zero.
	 *
	 * @param nanos the outage length
	 * @return whole minutes, at least 1
	 */
	static long minutes(long nanos)
	{
		// Math.round rounds halves up, so 150 s gives 2.5 and then 3. The floor of 1 only matters
		// for lengths under 30 s, which restored never passes here.
		return Math.max(1, Math.round(nanos / (double) MINUTE_NANOS));
	}
}
