/*
 * Runs the periodic heartbeat cycle. scheduleLocked arms a single pending run on the worker, and
 * run captures the credentials and sends the request. The future's completion is handed back to
 * the worker as answered, handle maps the outcome to the next wait, and finishRun re-arms the
 * loop. The scheduling fields (started, stopped, inFlight, again, next, nextDueNanos,
 * lastSentNanos, sentOnce) are guarded by lock; the log-state fields used by ok are not. start
 * must run before requestNow has any effect, and stop is final. Good answers replace the cached
 * settings and connection state and are passed to onSuccess.
 */
package com.rallavel.plugin.common.heartbeat;

import com.rallavel.plugin.common.KordonInfo;
import com.rallavel.plugin.common.api.ApiResult;
import com.rallavel.plugin.common.api.KordonApi;
import com.rallavel.plugin.common.api.dto.HeartbeatRequest;
import com.rallavel.plugin.common.api.dto.HeartbeatResponse;
import com.rallavel.plugin.common.http.PingMeter;
import com.rallavel.plugin.common.install.ApiBase;
import com.rallavel.plugin.common.install.Credentials;
import com.rallavel.plugin.common.platform.Platform;
import com.rallavel.plugin.common.state.ConnectionState;
import com.rallavel.plugin.common.state.ConnectionStateHolder;
import com.rallavel.plugin.common.state.ServerSettings;
import com.rallavel.plugin.common.state.SettingsHolder;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.util.Clock;
import com.rallavel.plugin.common.util.ProxyIdentity;
import com.rallavel.plugin.common.util.Scheduler;
import com.rallavel.plugin.common.util.SemVer;
import com.rallavel.plugin.common.util.ThrottledLog;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The heartbeat loop.
 *
 * <p>Sends the heartbeat to the Kordon API every interval the panel asks for and
 * caches the settings it returns. Every entry point limits itself: at most one
 * heartbeat runs at a time (a run still in flight keeps the later request as a
 * flag) and two heartbeats are never sent less than a second apart. So bursts
 * of triggers collapse to roughly one HTTP call a second. The "API lost"
 * warning is throttled by the platform's log.
 */
public final class HeartbeatTask
{
	/** Not two heartbeats less than this apart, whatever asks. */
	static final Duration MIN_SPACING = Duration.ofSeconds(1);

	/** The version notice goes to the console at most once a day. */
	static final Duration UPDATE_NOTICE_EVERY = Duration.ofHours(24);

	// Throttle keys of the failure warnings.
	public static final String LOG_UNAUTHORIZED = "log.unauthorized";
	/**
	 * ok clears these three keys when an answer succeeds after a failure state, so each warning
	 * can print again on the next failure.
	 */
	public static final String LOG_BAD_PANEL_URL = "log.bad_panel_url";
	public static final String LOG_PANEL_REDIRECT = "log.panel_redirect";

	private final Platform platform;
	private final KordonApi api;
	private final Supplier<Credentials> credentials;

	/**
	 * The install's server, to build the panel link when no heartbeat answer
	 * has carried a page URL yet; null without one.
	 */
	private final String installServerId;

	private final SettingsHolder settings;
	private final ConnectionStateHolder state;

	/**
	 * Tracks the contact with the API, to say it came back again. Optional.
	 */
	private final ConnectionWatch watch;

	private final Messages messages;
	private final ThrottledLog log;
	private final Scheduler worker;
	private final Clock clock;

	/** This process's instance id. */
	private final String instance;

	/** Reports the median ping. Optional. */
	private final PingMeter ping;

	/** The cluster identity. Optional. */
	private final ProxyIdentity identity;

	/** Called with the settings after every good answer. */
	private final Consumer<ServerSettings> onSuccess;

	/** Guards the fields below. */
	private final Object lock = new Object();

	/** Once {@link #start} has run. */
	private boolean started;

	/** Once {@link #stop} has run; a stopped task does nothing. */
	private boolean stopped;

	/** A heartbeat is on its way. */
	private boolean inFlight;

	/** A trigger arrived mid-flight. */
	private boolean again;

	/** The pending run. */
	private Scheduler.Cancellable next;

	/** Due time of the pending run, on the {@link Clock#nanos()} clock. */
	private long nextDueNanos;

	/** Send time of the last heartbeat. */
	private long lastSentNanos;

	/** A heartbeat has been sent. */
	private boolean sentOnce;

	/** Settings state for the change logs. */
	private ServerSettings lastApplied;

	/**
	 * connectedLogged makes the "connected" line print once per task; legacyLogged and
	 * disabledLogged keep their warnings to one per episode and are cleared when that episode
	 * ends.
	 */
	private boolean connectedLogged;
	private boolean legacyLogged;
	private boolean disabledLogged;

	/** Send time of the last version notice. */
	private long lastUpdateNoticeNanos;

	/**
	 * Stays false until the first notice, so the 24-hour comparison is skipped while
	 * lastUpdateNoticeNanos still holds its initial zero on an arbitrary-origin nano clock.
	 */
	private boolean updateNoticed;

	/**
	 * @param platform the platform (server id, version, players)
	 * @param api the Kordon API client
	 * @param credentials supplies the set-up credentials, or
	 *            {@link Credentials#NONE}
	 * @param installServerId the install's server, or null when not set up
	 * @param settings the settings cache
	 * @param state the connection state
	 * @param watch the connection watch, or null
	 * @param messages the platform translations (for log lines)
	 * @param log the platform's throttled logger
	 * @param worker the dedicated heartbeat worker (cancellable)
	 * @param clock the clock
	 * @param instance this process's stable UUID
	 * @param ping the ping meter, or null to send none
	 * @param identity the cluster identity, or null
	 * @param onSuccess called with the freshest settings after every good answer
	 */
	public HeartbeatTask(Platform platform, KordonApi api, Supplier<Credentials> credentials, String installServerId,
			SettingsHolder settings, ConnectionStateHolder state, ConnectionWatch watch, Messages messages,
			ThrottledLog log, Scheduler worker, Clock clock, String instance, PingMeter ping,
			ProxyIdentity identity, Consumer<ServerSettings> onSuccess)
	{
		this.platform = platform;
		this.api = api;
		// A null supplier becomes one that always yields NONE, so run and pluginPage can call
		// get() without a null check on the supplier.
		this.credentials = credentials == null ? () -> Credentials.NONE : credentials;
		this.installServerId = installServerId;
		this.settings = settings;
		this.state = state;
		this.watch = watch;
		this.messages = messages;
		this.log = log;
		this.worker = worker;
		this.clock = clock;
		this.instance = instance;
		this.ping = ping;
		this.identity = identity;
		this.onSuccess = onSuccess;
	}

	/**
	 * Builds the request from the platform's player, instance and ping figures.
	 *
	 * @param platform supplies the platform id, the version and the players
	 * @param instance the process's stable UUID
	 * @param identity the cluster identity, or null
	 * @param ping the ping meter, or null to send none
	 * @return the request
	 */
	public static HeartbeatRequest request(Platform platform, String instance, ProxyIdentity identity,
			PingMeter ping)
	{
		// The node, host and ping fields are sent as null when their optional sources were not
		// given.
		return new HeartbeatRequest(
				platform.platformId(),
				platform.serverVersion(),
				KordonInfo.version(),
				platform.onlineMode(),
				platform.onlineCount(),
				instance,
				KordonInfo.FEATURES,
				identity == null ? null : identity.node(),
				identity == null ? null : identity.host(),
				ping == null ? null : ping.medianMs());
	}

	/**
	 * Sends one heartbeat right away and schedules the next one.
	 */
	public void start()
	{
		this.start(Duration.ZERO);
	}

	/**
	 * Schedules the first heartbeat after {@code firstDelay}. A tick arriving
	 * meanwhile goes earlier, never later.
	 *
	 * @param firstDelay the wait before the first heartbeat; negative or
	 *            null counts as immediate
	 */
	public void start(Duration firstDelay)
	{
		synchronized (this.lock)
		{
			if (this.started || this.stopped)
			{
				return;
			}
			this.started = true;
			// Example: start(Duration.ofSeconds(-5)) or start(null) schedules with delay 0. A
			// repeated start is ignored because of started.
			this.scheduleLocked(firstDelay == null || firstDelay.isNegative() ? 0 : firstDelay.toNanos(), true);
		}
	}

	/**
	 * Applies an answer that was already obtained elsewhere and counts it as
	 * a sent heartbeat, so the spacing holds for the next one.
	 *
	 * @param body the answered heartbeat
	 */
	public void prime(HeartbeatResponse body)
	{
		if (body == null)
		{
			return;
		}
		synchronized (this.lock)
		{
			if (this.stopped)
			{
				return;
			}
			// Counts as a send, so the next beat keeps the minimum spacing.
			this.lastSentNanos = this.clock.nanos();
			this.sentOnce = true;
		}
		try
		{
			// ok runs outside the lock, like the answer path; any failure in it is only logged at
			// debug so the caller never sees an exception.
			this.ok(body);
		}
		catch (Throwable t)
		{
			this.log.debug(() -> "heartbeat answer not handled: " + t);
		}
	}

	/**
	 * Asks for a heartbeat as soon as possible, honouring the spacing. A run
	 * still in flight keeps this request as a flag, so the next answer is
	 * followed by one straight away instead of after a full interval.
	 */
	public void requestNow()
	{
		synchronized (this.lock)
		{
			if (!this.started || this.stopped)
			{
				return;
			}
			// The flag is consumed by finishRun, which then schedules with zero delay, still
			// subject to the one-second spacing.
			if (this.inFlight)
			{
				// Run again as soon as the current one finishes.
				this.again = true;
				return;
			}
			// keepEarlier is true, so a pending run that is already due sooner is left in place.
			this.scheduleLocked(0, true);
		}
	}

	/**
	 * Stops the loop, for example on unload.
	 */
	public void stop()
	{
		synchronized (this.lock)
		{
			this.stopped = true;
			if (this.next != null)
			{
				// Only the pending run is cancelled; a run already in flight still completes, and
				// answered drops its result because stopped is set.
				this.next.cancel();
			}
			this.next = null;
		}
	}

	/**
	 * Schedules the next run: due after {@code delayNanos}, and never before
	 * {@link #MIN_SPACING} since the last send. {@code keepEarlier} keeps a
	 * run that is due sooner unless the new one is earlier still.
	 *
	 * @param delayNanos the desired wait
	 * @param keepEarlier keep a sooner pending run
	 */
	private void scheduleLocked(long delayNanos, boolean keepEarlier)
	{
		if (this.stopped)
		{
			return;
		}
		long now = this.clock.nanos();
		long delay = Math.max(0, delayNanos);
		if (this.sentOnce)
		{
			// Example: last send at 10.0 s, now 10.3 s, wanted delay 0, giving max(0, 10.0 + 1.0 -
			// 10.3) = 0.7 s.
			delay = Math.max(delay, this.lastSentNanos + MIN_SPACING.toNanos() - now);
		}
		long due = now + delay;
		if (this.next != null)
		{
			// Wrap-safe; due falling after the pending one means later.
			if (keepEarlier && this.nextDueNanos - due <= 0)
			{
				// Example: a pending run due in 5 s and a new request due in 30 s with keepEarlier
				// leaves the 5 s run untouched.
				return;
			}
			// Reached when the new time is earlier, or when finishRun passes keepEarlier false,
			// which always replaces the pending run.
			this.next.cancel();
		}
		this.nextDueNanos = due;
		// The worker's handle is kept in next so stop and later reschedules can cancel it.
		this.next = this.worker.schedule(this::run, delay, TimeUnit.NANOSECONDS);
	}

	/**
	 * Re-arms the loop after an answer: now if another tick arrived while the
	 * run was in flight, otherwise after {@code nextIn} (throttled by the
	 * spacing).
	 *
	 * @param nextIn the wait the answer asked for
	 */
	private void finishRun(Duration nextIn)
	{
		synchronized (this.lock)
		{
			this.inFlight = false;
			boolean runAgain = this.again;
			this.again = false;
			// Example: again was set, so delay 0 is asked for; scheduleLocked still delays it to
			// one second after the send that just finished.
			this.scheduleLocked((runAgain ? Duration.ZERO : nextIn).toNanos(), false);
		}
	}

	/**
	 * The poll interval currently configured by the panel.
	 *
	 * @return the interval
	 */
	private Duration interval()
	{
		// Reads the currently cached settings, so a new interval from the panel applies from the
		// next reschedule on.
		return Duration.ofSeconds(this.settings.get().heartbeatIntervalSec());
	}

	/**
	 * Sends one heartbeat on the worker thread. The credentials used for the
	 * call are captured first, so credentials changing mid-flight never make
	 * the answer blame the new key.
	 */
	private void run()
	{
		synchronized (this.lock)
		{
			// This run is the pending one being executed, so the reference is dropped before
			// anything can return.
			this.next = null;
			// Guards against overlapping runs; the run already in flight re-arms the loop itself
			// when it finishes.
			if (this.stopped || this.inFlight)
			{
				return;
			}
			this.inFlight = true;
		}
		// Captured once and passed through to answered, so the error messages name the key the
		// call actually used.
		Credentials used = this.credentials.get();
		// finishRun is still called on this path, because skipping it would leave inFlight set and
		// stop the loop.
		if (this.state.get() == ConnectionState.NOT_CONFIGURED || used == null || !used.configured())
		{
			// Not set up: nothing to send, check again after an interval.
			this.finishRun(this.interval());
			return;
		}
		CompletableFuture<ApiResult<HeartbeatResponse>> call;
		try
		{
			HeartbeatRequest request = request(this.platform, this.instance, this.identity, this.ping);
			synchronized (this.lock)
			{
				// Recorded before the call, so the spacing counts from the send rather than from
				// the answer.
				this.lastSentNanos = this.clock.nanos();
				this.sentOnce = true;
			}
			call = this.api.heartbeat(request);
		}
		catch (Throwable t)
		{
			// Building or sending failed; handled like no answer.
			this.log.debug(() -> "heartbeat not sent: " + t);
			// A failure to build or send becomes a NETWORK result, which handle treats like any
			// other unanswered call.
			call = CompletableFuture.completedFuture(ApiResult.noAnswer(ApiResult.Outcome.NETWORK));
		}
		// The completion callback may run on another thread, so handling is posted back to the
		// worker before answered runs.
		call.whenComplete((result, error) -> this.worker.execute(() -> this.answered(used, result, error)));
	}

	/**
	 * Handles an answer and re-arms the loop. Nothing propagates: a throwing
	 * answer path would leave {@code inFlight} set forever and silence the
	 * heartbeat for good.
	 *
	 * @param used the credentials the call went out with
	 * @param result the heartbeat result
	 * @param error a completion error, or null
	 */
	private void answered(Credentials used, ApiResult<HeartbeatResponse> result, Throwable error)
	{
		synchronized (this.lock)
		{
			if (this.stopped)
			{
				// Stopped meanwhile: drop the answer.
				this.inFlight = false;
				// inFlight is cleared but nothing is rescheduled, since a stopped task must stay
				// idle.
				return;
			}
		}
		Duration nextIn;
		try
		{
			// An exceptional completion or a null result is handled as a NETWORK outcome.
			ApiResult<HeartbeatResponse> r = error == null && result != null
					? result : ApiResult.noAnswer(ApiResult.Outcome.NETWORK);
			nextIn = this.handle(used, r);
		}
		catch (Throwable t)
		{
			this.log.debug(() -> "heartbeat answer not handled: " + t);
			// Falls back to the configured interval so finishRun is always reached and the loop
			// keeps going.
			nextIn = this.interval();
		}
		this.finishRun(nextIn);
	}

	/**
	 * Picks the next wait from the result. When the API stops answering
	 * properly it says so here too, through the throttled log, so the
	 * operator sees it without enabling debug.
	 *
	 * @param used the credentials the call went out with
	 * @param r the heartbeat result
	 * @return the wait until the next heartbeat
	 */
	private Duration handle(Credentials used, ApiResult<HeartbeatResponse> r)
	{
		switch (r.outcome())
		{
			case OK:
				// The next wait comes from the settings just stored, so a changed interval takes
				// effect at once.
				return Duration.ofSeconds(this.ok(r.body()).heartbeatIntervalSec());
			case UNAUTHORIZED:
				this.setState(ConnectionState.UNAUTHORIZED);
				ServerSettings s = this.settings.get();
				// The warning is throttled by its key; lost receives whether it actually printed,
				// so the watch opens an outage only for a visible warning.
				this.lost(this.log.warn(LOG_UNAUTHORIZED, this.messages.console(MessageKey.LOG_UNAUTHORIZED,
						"tokenPrefix", used.tokenPrefix(), "pluginPage", this.pluginPage(),
						"failOpenAction", this.messages.english().get(MessageKey.failOpenAction(s.failOpen())))));
				return this.interval();
			case ACCOUNT_DISABLED:
				// Set directly: DISABLED overrides every other state.
				this.state.set(ConnectionState.DISABLED);
				if (!this.disabledLogged)
				{
					this.disabledLogged = true;
					this.log.warn(this.messages.console(MessageKey.LOG_ACCOUNT_DISABLED));
				}
				return this.interval();
			case UNSUPPORTED:
				// The panel answered without our endpoint; status and the
				// probed panel URL make it actionable from the log alone.
				this.setState(ConnectionState.UNREACHABLE);
				this.lost(this.log.warn(LOG_BAD_PANEL_URL,
						this.messages.console(MessageKey.LOG_BAD_PANEL_URL, "apiUrl", used.apiUrl(),
								"status", r.status(), "panelUrl", ApiBase.pagesUrl(used.apiUrl()))));
				return this.interval();
			case REDIRECT:
				// The redirect is not followed; it is logged as its own event.
				this.setState(ConnectionState.UNREACHABLE);
				String location = r.redirectOrigin() == null ? "?" : r.redirectOrigin();
				this.lost(this.log.warn(LOG_PANEL_REDIRECT,
						this.messages.console(MessageKey.LOG_PANEL_REDIRECT, "apiUrl", used.apiUrl(),
								"location", location, "panelUrl", ApiBase.pagesUrl(used.apiUrl()))));
				return this.interval();
			case RATE_LIMITED:
				// Example: retryAfterSec of 0 waits 1 s. No state change or warning happens here,
				// so rate limiting alone never opens an outage.
				return Duration.ofSeconds(Math.max(1, r.retryAfterSec()));
			default:
				// Every other outcome, including NETWORK, is logged only at debug and retried
				// after the normal interval.
				this.log.debug(() -> "heartbeat failed: " + r.outcome()
						+ (r.status() > 0 ? " " + r.status() : ""));
				return this.interval();
		}
	}

	/**
	 * Tells the connection watch, if any, that the API was lost.
	 *
	 * @param printed what the throttled log returned
	 */
	private void lost(boolean printed)
	{
		if (this.watch != null)
		{
			this.watch.lost(printed);
		}
	}

	/**
	 * Stores the settings from a good answer, sets the connection state and
	 * logs what changed.
	 *
	 * @param body the heartbeat body
	 * @return the stored settings
	 */
	private ServerSettings ok(HeartbeatResponse body)
	{
		ServerSettings previous = this.settings.get();
		ServerSettings next = this.settingsOf(body, previous);
		this.settings.set(next);
		ConnectionState before = this.state.get();
		this.state.answered(next.legacyPanel() ? ConnectionState.LEGACY_PANEL : ConnectionState.OK);
		// Coming back from a failure or a not-configured state clears the failure throttles; a run
		// of good answers leaves them alone.
		if (before != ConnectionState.OK && before != ConnectionState.LEGACY_PANEL)
		{
			// Back from a failure: let the failure warnings print again next time.
			this.log.reset(LOG_UNAUTHORIZED);
			this.log.reset(LOG_BAD_PANEL_URL);
			this.log.reset(LOG_PANEL_REDIRECT);
		}
		// Cleared on every good answer, so a later account block warns again.
		this.disabledLogged = false;
		if (this.watch != null)
		{
			// restored does nothing unless a printed loss opened an outage.
			this.watch.restored();
		}
		// Mode and fail-open names come from the English catalogue for the console line.
		String mode = this.messages.english().get(MessageKey.mode(next.mode()));
		String failOpen = this.messages.english().get(MessageKey.failOpen(next.failOpen()));
		if (!this.connectedLogged)
		{
			this.connectedLogged = true;
			String server = next.serverName() == null ? "" : next.serverName();
			this.log.info(this.messages.console(MessageKey.LOG_CONNECTED,
					"server", server, "mode", mode, "failOpen", failOpen));
		}
		else if (this.lastApplied != null && (!next.mode().equals(this.lastApplied.mode())
				|| next.failOpen() != this.lastApplied.failOpen()))
		{
			// Only changes to mode or failOpen since the previous answer are logged; changes to
			// other settings stay silent.
			this.log.info(this.messages.console(MessageKey.LOG_SETTINGS_CHANGED,
					"mode", mode, "failOpen", failOpen));
		}
		this.features(next);
		this.updateNotice(next);
		// Updated only after features has run, because features compares the new settings against
		// the previous lastApplied.
		this.lastApplied = next;
		try
		{
			// A failing listener is logged at debug and does not stop ok from returning the stored
			// settings.
			this.onSuccess.accept(next);
		}
		catch (Throwable t)
		{
			this.log.debug(() -> "heartbeat listener failed: " + t);
		}
		return next;
	}

	/**
	 * Logs the feature lines: legacy panel, or a feature switched off since
	 * the last answer.
	 *
	 * @param next the stored settings
	 */
	private void features(ServerSettings next)
	{
		if (next.legacyPanel())
		{
			if (!this.legacyLogged)
			{
				this.legacyLogged = true;
				this.log.warn(this.messages.console(MessageKey.LOG_LEGACY_PANEL));
			}
			return;
		}
		// Cleared so that a later switch back to a legacy panel warns again.
		this.legacyLogged = false;
		ServerSettings last = this.lastApplied;
		// Only compare against an earlier answer from a current panel.
		if (last == null || last.legacyPanel())
		{
			return;
		}
		// A section that was present and is now null: switched off on the panel.
		if (last.lists() != null && next.lists() == null)
		{
			this.featureOff(MessageKey.FEATURE_LISTS);
		}
		if (last.lookup() != null && next.lookup() == null)
		{
			this.featureOff(MessageKey.FEATURE_LOOKUP);
		}
	}

	/**
	 * Writes one feature-off line; the feature name comes from the English
	 * catalogue.
	 *
	 * @param feature the feature key
	 */
	private void featureOff(MessageKey feature)
	{
		this.log.warn(this.messages.console(MessageKey.LOG_FEATURE_OFF,
				"feature", this.messages.english().get(feature)));
	}

	/**
	 * Logs the version notice: the running version against the panel's
	 * latest, at most once per {@link #UPDATE_NOTICE_EVERY}.
	 *
	 * @param next the stored settings
	 */
	private void updateNotice(ServerSettings next)
	{
		String latest = next.latestVersion();
		// The notice is logged only when SemVer.isOlder reports the running version as older than
		// the panel's latest.
		if (latest == null || !SemVer.isOlder(KordonInfo.version(), latest))
		{
			return;
		}
		long now = this.clock.nanos();
		// Example: after a notice, an answer 23 hours later is skipped, and the first answer 24 or
		// more hours later logs the notice again.
		if (this.updateNoticed && now - this.lastUpdateNoticeNanos < UPDATE_NOTICE_EVERY.toNanos())
		{
			return;
		}
		this.updateNoticed = true;
		this.lastUpdateNoticeNanos = now;
		this.log.info(this.messages.console(MessageKey.LOG_UPDATE_AVAILABLE,
				"latest", latest, "current", KordonInfo.version(), "pluginPage", this.pluginPage()));
	}

	/**
	 * Sets the connection state, except while DISABLED: the account block
	 * trumps every other signal.
	 *
	 * @param next the wanted state
	 */
	private void setState(ConnectionState next)
	{
		// Every failure branch except ACCOUNT_DISABLED goes through this method, so a DISABLED
		// state is left for ok to replace.
		if (this.state.get() != ConnectionState.DISABLED)
		{
			this.state.set(next);
		}
	}

	/**
	 * The panel URL for the server: the link the panel sent, else built from
	 * the install's server id (or the stored one), else empty.
	 *
	 * @return the panel page URL for this server, or an empty string
	 */
	private String pluginPage()
	{
		ServerSettings s = this.settings.get();
		// A blank page from the panel is ignored, like a missing one.
		if (s.pluginPage() != null && !s.pluginPage().isBlank())
		{
			return s.pluginPage();
		}
		Credentials c = this.credentials.get();
		String apiUrl = c == null ? null : c.apiUrl();
		if (apiUrl == null)
		{
			return "";
		}
		// The install's server id is preferred over the one stored from earlier answers.
		return ApiBase.pluginPage(apiUrl, this.installServerId != null
				? this.installServerId : s.serverId());
	}

	/**
	 * Maps a response to {@link ServerSettings}. A legacy panel (no
	 * {@code features}) just looks like one without pacing.
	 *
	 * @param body the heartbeat body
	 * @param previous the stored settings, for the server fields the panel omitted
	 * @return the settings
	 */
	private ServerSettings settingsOf(HeartbeatResponse body, ServerSettings previous)
	{
		HeartbeatResponse.Features f = body.features();
		// A missing features section marks the panel as legacy, which leaves pacing, lists and
		// lookup null.
		boolean legacy = f == null;
		HeartbeatResponse.Sync sync = legacy ? null : f.sync();
		ServerSettings.SyncPacing pacing = sync == null ? null : ServerSettings.SyncPacing.of(
				ServerSettings.SyncPacing.DEFAULT,
				sync.intervalSec(), sync.idleIntervalSec(), sync.snapshotSec(),
				sync.maxEvents(), sync.maxBodyBytes());
		HeartbeatResponse.Messages m = body.messages();
		HeartbeatResponse.Server server = body.server();
		HeartbeatResponse.Plugin plugin = body.plugin();
		// Server id, name, mode and failOpen fall back to the previous settings when omitted. A
		// missing notices section gives null, while a missing blocked text gives an empty string.
		// A missing interval defaults to 60 seconds.
		return new ServerSettings(
				server != null && server.id() != null ? server.id() : previous.serverId(),
				server != null && server.name() != null ? server.name() : previous.serverName(),
				body.mode() != null ? body.mode() : previous.mode(),
				body.failOpen() != null ? body.failOpen() : previous.failOpen(),
				new ServerSettings.Messages(m.vpn(), m.blacklist(), m.country(), m.checkFailed(),
						body.notices() == null ? null
								: body.notices().blocked() == null ? "" : body.notices().blocked()),
				body.settingsVersion(),
				body.heartbeatIntervalSec() != null ? body.heartbeatIntervalSec() : ServerSettings.DEFAULT_HEARTBEAT_INTERVAL_SEC,
				legacy, pacing,
				legacy ? null : f.lists(),
				legacy ? null : f.lookup(),
				plugin == null ? null : plugin.latestVersion(),
				plugin == null ? null : plugin.page(),
				this.clock.millis());
	}
}
