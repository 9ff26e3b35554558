/*
 * Builds, starts and stops the whole plugin: executors, console log, install stamp, credentials,
 * state holders, HTTP transport, login gate and hold, session tracker, kicks, the heartbeat and
 * sync loops and the command service, each wired from the parts built before it. start runs wire
 * under the lifecycle lock, and any throw goes to failStart, which closes whatever exists; stop
 * halts the loops, releases held logins, gives the final sync its budget, then closes HTTP and
 * joins the pools. Between the two, reload, link and unlink run their work on the single worker
 * scheduler. Link and unlink swap credentials, instance id and loop tasks in place through
 * volatile fields, and the linking flag lets only one of them run at a time. Callbacks and
 * credential suppliers read these fields on every call, so after a swap they reach the current
 * objects.
 */
package com.rallavel.plugin.common;

import com.rallavel.plugin.common.api.ApiResult;
import com.rallavel.plugin.common.api.KordonApi;
import com.rallavel.plugin.common.api.dto.HeartbeatRequest;
import com.rallavel.plugin.common.api.dto.HeartbeatResponse;
import com.rallavel.plugin.common.command.CommandService;
import com.rallavel.plugin.common.command.Linking;
import com.rallavel.plugin.common.heartbeat.ConnectionWatch;
import com.rallavel.plugin.common.heartbeat.HeartbeatTask;
import com.rallavel.plugin.common.http.HttpKordonApi;
import com.rallavel.plugin.common.http.HttpTransport;
import com.rallavel.plugin.common.http.OutboundProxy;
import com.rallavel.plugin.common.http.PingMeter;
import com.rallavel.plugin.common.install.ApiBase;
import com.rallavel.plugin.common.install.Credentials;
import com.rallavel.plugin.common.install.InstallInfo;
import com.rallavel.plugin.common.install.InstallReader;
import com.rallavel.plugin.common.install.KeyResolver;
import com.rallavel.plugin.common.install.KeySource;
import com.rallavel.plugin.common.install.LegacyFiles;
import com.rallavel.plugin.common.install.Tokens;
import com.rallavel.plugin.common.json.Json;
import com.rallavel.plugin.common.kick.KickExecutor;
import com.rallavel.plugin.common.login.LoginGate;
import com.rallavel.plugin.common.login.LoginHold;
import com.rallavel.plugin.common.login.LoginReporter;
import com.rallavel.plugin.common.platform.Platform;
import com.rallavel.plugin.common.session.EventQueue;
import com.rallavel.plugin.common.session.SessionEvent;
import com.rallavel.plugin.common.session.SessionTracker;
import com.rallavel.plugin.common.state.ConnectionState;
import com.rallavel.plugin.common.state.ConnectionStateHolder;
import com.rallavel.plugin.common.state.ServerSettings;
import com.rallavel.plugin.common.state.SettingsHolder;
import com.rallavel.plugin.common.sync.SyncTask;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.util.Clock;
import com.rallavel.plugin.common.util.ExecutorScheduler;
import com.rallavel.plugin.common.util.MachineName;
import com.rallavel.plugin.common.util.ProxyIdentity;
import com.rallavel.plugin.common.util.Scheduler;
import com.rallavel.plugin.common.util.SystemClock;
import com.rallavel.plugin.common.util.Threads;
import com.rallavel.plugin.common.util.ThrottledLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The assembly point: the one place that builds every part of a running plugin and hands the right
 * one to the right part. Each part is built here, in order, from what came before, and reachable
 * afterwards through exactly what it needs. {@link #start()} raises the whole thing, and nothing is
 * left behind if it fails. {@link #stop(Duration)} lowers it again: its time goes first to the last
 * sync, then the HTTP clients close and the threads stop.
 *
 * <p>Started at most once and stopped at most once; both are checked under a lock.
 */
public final class KordonCore implements Linking {

    /**
     * Sizes of the fixed pools built in wire: login checks, general HTTP calls and login-path HTTP
     * calls each get their own threads, so login-path requests never queue behind general HTTP
     * work.
     */
    static final int LOGIN_THREADS = 4;
    static final int HTTP_THREADS = 4;
    static final int LOGIN_HTTP_THREADS = 2;

    /** What a reload changed, so the caller can say so. */
    public record ReloadResult(boolean jarReplaced, boolean configured) {}

    /**
     * The one wait shutdownExecutors passes to Threads.shutdown for all six pools together.
     */
    static final Duration EXECUTOR_AWAIT = Duration.ofMillis(500L);
    /**
     * Period of the not-configured line; remindNotConfigured schedules itself again with it for as
     * long as the state stays NOT_CONFIGURED.
     */
    static final Duration NOT_CONFIGURED_REMINDER = Duration.ofMinutes(5L);
    /**
     * If the worker has not answered a reload within this time, orTimeout fails the reload future
     * with a TimeoutException.
     */
    static final Duration RELOAD_TIMEOUT = Duration.ofSeconds(30L);
    /**
     * Flush budget the outgoing sync gets in relink and unlinkOnWorker; unlike stop's budget it is
     * fixed.
     */
    static final Duration RELINK_FLUSH = Duration.ofSeconds(2L);
    /**
     * Link and unlink futures complete exceptionally after this, and that completion also clears
     * the linking flag.
     */
    static final Duration LINK_TIMEOUT = Duration.ofSeconds(30L);

    /**
     * Host services: logger, data folder, plugin jar, ids and versions; required non-null by the
     * constructor.
     */
    private final Platform platform;
    /**
     * Handed to every time-dependent part built in wire, so a test clock drives the whole graph.
     */
    private final Clock clock;
    /** null in production; the test scheduler when a test wires the live graph. */
    private final Scheduler testScheduler;

    /**
     * Both flags are read by the lock-free accessors {@link #started()} and {@link #stopped()}; the
     * volatile keeps the {@code synchronized} write in {@link #start()}/{@link #stop(Duration)} visible
     * to them, and the locked read-then-write keeps a caller racing {@code start} and {@code stop} from
     * slipping in between.
     */
    private final Object lifecycle = new Object();

    /**
     * failStart also sets stopped, so a failed start can never be retried: start returns at once
     * once stopped is true.
     */
    private volatile boolean started, stopped;

    /** Set once the heartbeat and sync loops run; cleared again by an unlink. */
    private final AtomicBoolean loopsStarted = new AtomicBoolean();

    /**
     * Set while a link or an unlink is being validated, and cleared the moment the command has its answer, whatever
     * the answer was: no command changes the key while another one is changing it.
     */
    private final AtomicBoolean linking = new AtomicBoolean();

    /* Executors: owned here, made here, joined here. */
    private ScheduledThreadPoolExecutor workerExecutor;
    /**
     * Stays null when a test scheduler was given, like workerExecutor; the other four pools are
     * always built.
     */
    private ScheduledThreadPoolExecutor loginTimerExecutor;
    private ExecutorService loginExecutor;
    private ExecutorService eventsExecutor;
    private ExecutorService httpExecutor;
    private ExecutorService loginHttpExecutor;

    /* Components: each built here, in order. Volatile: the lock-free status accessors and reload/listenersReady read them. */
    private volatile Scheduler worker;
    /**
     * Drives LoginHold's timers; under test it is the same scheduler as worker.
     */
    private volatile Scheduler loginTimer;
    private volatile Messages messages;
    private volatile ThrottledLog log;
    /**
     * NONE until wire reads the stamp, so embeddedServerId and reloadOnWorker never see null;
     * clearComponents leaves it as it is.
     */
    private volatile InstallInfo install = InstallInfo.NONE;
    /**
     * relink replaces it with the id it validated under; unlinkOnWorker keeps it and builds the
     * idle tasks with it.
     */
    private volatile String instance;
    /**
     * Read through the () -> credentials suppliers given to the API, heartbeat, sync and commands,
     * so one assignment here reaches all of them at their next call; reset to NONE by
     * clearComponents and by unlink (with the URL kept).
     */
    private volatile Credentials credentials = Credentials.NONE;
    /**
     * Written by a successful link and deleted by unlink; both happen only on the worker.
     */
    private volatile com.rallavel.plugin.common.install.KeyFile keyFile;
    private volatile SettingsHolder settings;
    private volatile ConnectionStateHolder state;
    /**
     * Connection history; unlinkOnWorker resets it so the next key starts with none.
     */
    private volatile ConnectionWatch watch;
    private volatile ProxyIdentity identity;
    private volatile PingMeter ping;
    private volatile HttpTransport transport;
    private volatile KordonApi api;
    private volatile LoginGate loginGate;
    private volatile LoginHold loginHold;
    private volatile SessionTracker sessions;
    private volatile KickExecutor kicks;
    private volatile HeartbeatTask heartbeat;
    private volatile SyncTask syncTask;
    private volatile CommandService commands;
    /**
     * Handle of the pending reminder; cancelled before a new one is scheduled, by relink, and by
     * stop.
     */
    private volatile Scheduler.Cancellable notConfiguredReminder;

    /**
     * Production entry: the system clock and no test scheduler, so wire builds the real scheduled
     * executors.
     */
    public KordonCore(Platform platform) {
        this(platform, SystemClock.INSTANCE, null);
    }

    /** Test seam: a test clock and a test scheduler, driven by the caller. */
    KordonCore(Platform platform, Clock clock, Scheduler scheduler) {
        // The test scheduler may be null; platform and clock may not.
        this.platform = Objects.requireNonNull(platform, "platform");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.testScheduler = scheduler;
    }

    /**
     * Start every loop, or nothing. A throw in any stage leaves nothing running and nothing thrown.
     */
    public void start() {
        // The lock is held across all of wire, so a concurrent stop waits until wiring has
        // finished or failed before it sets stopped.
        synchronized (lifecycle) {
            // A second start, or a start after stop or after a failed start, does nothing.
            if (started || stopped) return;
            try {
                // started is set only after wire returns normally; a throw anywhere leaves it
                // false.
                wire();
                started = true;
            } catch (Throwable t) {
                // Runs inside the lock: the failure is logged, stopped is set and everything built
                // so far is torn down, and nothing is rethrown.
                failStart(t);
            }
        }
    }

    /**
     * Bring everything down in order within a bounded budget: the loops halt, held logins are
     * released, the final sync gets the budget, then the HTTP clients close and the threads stop.
     * Every step is guarded; driven again, it returns at once.
     */
    public void stop(Duration flushBudget) {
        // Only the flag flip is under the lock; the cascade runs outside it, so a slow final sync
        // never blocks a caller of start.
        synchronized (lifecycle) {
            if (stopped) return;
            stopped = true;
        }
        // A null or negative budget becomes zero; for example Duration.ofSeconds(-3) gives
        // Duration.ZERO, while ofSeconds(5) passes unchanged.
        Duration budget = flushBudget == null || flushBudget.isNegative() ? Duration.ZERO : flushBudget;
        // Each stage is wrapped by step, so a throw in one is logged and the next still runs.
        step("cancel reminder", () -> {
            var reminder = notConfiguredReminder;
            if (reminder != null) reminder.cancel();
        });
        // The loops halt before the final sync, so no scheduled tick runs alongside the last
        // flush.
        step("halt heartbeat", () -> { if (heartbeat != null) heartbeat.stop(); });
        step("halt sync", () -> { if (syncTask != null) syncTask.halt(); });
        step("release pending logins", () -> { if (loginHold != null) loginHold.releaseAll(); });
        step("final sync", () -> {
            // The final sync runs only after a successful start with a key; an unconfigured server
            // has nothing to send.
            if (started && syncTask != null && credentials.configured()) {
                syncTask.finalSync(budget);
            }
        });
        // The HTTP clients close only after the final sync, which sends its last batch through
        // them.
        step("close HTTP clients", () -> { if (transport != null) transport.close(); });
        step("stop threads", this::shutdownExecutors);
        // Runs after the executors are shut down, so no queued task still reads the fields being
        // nulled.
        clearComponents();
    }

    /**
     * A host's reload: re-read the embedded install stamp and judge what changed by fingerprint,
     * then ask for a heartbeat now when configured. No transport closes, no executor stops.
     */
    public CompletableFuture<ReloadResult> reload() {
        // Failed rather than thrown when not running, so the caller handles every outcome on the
        // future.
        CompletableFuture<ReloadResult> result = new CompletableFuture<>();
        var w = worker;
        // worker is read once into w, so a stop that nulls the field cannot make execute throw
        // after the check.
        if (!started || stopped || w == null) {
            result.completeExceptionally(new IllegalStateException("Kordon is not running"));
            return result;
        }
        w.execute(() -> {
            try {
                // Any throw from the body, such as the stopping check, fails the future instead of
                // escaping the worker.
                result.complete(reloadOnWorker());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Never an await: a stalled worker fails the command with a reason instead of hanging it.
        return result.orTimeout(RELOAD_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Called by the platform once its listeners are registered: registers the players already
     * online, unless the server is not configured.
     */
    public void listenersReady() {
        // Both fields are read before the check, so the queued task keeps its own references even
        // if stop clears the fields.
        var w = worker;
        var tracker = sessions;
        if (!started || stopped || w == null || tracker == null) return;
        w.execute(() -> {
            var s = state;
            // The state is checked again on the worker, because an unlink may have run between the
            // call and the task.
            if (stopped || s == null || s.get() == ConnectionState.NOT_CONFIGURED) return;
            // Registers the players online right now, on the worker, after the platform has its
            // listeners in place.
            tracker.registerOnlineAtStart();
        });
    }

    /**
     * True only while running with a key: a NOT_CONFIGURED state makes it false even though the
     * loops' objects exist.
     */
    public boolean active() {
        var s = state;
        return started && !stopped && s != null && s.get() != ConnectionState.NOT_CONFIGURED;
    }

    /** Whether {@link #start()} ran; a no-op repeat reads true too, a failed start false. */
    public boolean started() { return started; }

    /** Whether {@link #stop(Duration)} ran. */
    public boolean stopped() { return stopped; }

    /**
     * The accessors below return the live fields, null before start and after stop.
     */
    public Platform platform() { return platform; }

    public LoginGate loginGate() { return loginGate; }

    public LoginHold loginHold() { return loginHold; }

    public SessionTracker sessions() { return sessions; }

    public CommandService commands() { return commands; }

    public Messages messages() { return messages; }

    public ThrottledLog log() { return log; }

    HttpTransport transport() { return transport; }

    /** The run instance id: minted once at boot, changed only by {@link #relink}. */
    String instance() { return instance; }

    Credentials credentials() { return credentials; }

    /**
     * Null before wiring and after stop, otherwise the holder's current state.
     */
    ConnectionState connectionState() {
        var s = state;
        return s == null ? null : s.get();
    }

    /**
     * Build every part in order, each from what came before, then start the loops, or remind that
     * the server is not configured. Runs on {@link #start()}'s thread.
     */
    private void wire() {
        // wire runs inside start's lock; any throw from here on ends in failStart.
        Logger logger = platform.logger();

        /* 1. Inert leaves: the dictionary the console lines are read from, the executors that own their threads, the clocks. */
        Messages texts = messages = Messages.load();
        // Every later console line goes through this throttled log with the shared clock.
        ThrottledLog console = log = new ThrottledLog(logger, clock);
        // JSON debug lines go to the console log until stop.
        Json.debugLog(console::debug);
        // Named pools, each handed the platform logger.
        loginExecutor = Threads.fixed("Kordon-Login", LOGIN_THREADS, logger);
        eventsExecutor = Threads.single("Kordon-Events", logger);
        httpExecutor = Threads.fixed("Kordon-HTTP", HTTP_THREADS, logger);
        loginHttpExecutor = Threads.fixed("Kordon-LoginHTTP", LOGIN_HTTP_THREADS, logger);
        // Under test, one caller-driven scheduler serves as both worker and login timer and no
        // scheduled pools exist.
        if (testScheduler != null) {
            worker = loginTimer = testScheduler;
        } else {
            workerExecutor = Threads.scheduled("Kordon-Worker", logger);
            loginTimerExecutor = Threads.scheduled("Kordon-Login-Timer", logger);
            worker = new ExecutorScheduler(workerExecutor);
            loginTimer = new ExecutorScheduler(loginTimerExecutor);
        }
        // The debug flag is read from the system property once; later changes to the property are
        // not seen.
        console.setDebug(debugFlag());
        Path dataFolder = platform.dataFolder();
        // The check for the old config file runs before LegacyFiles.cleanUp touches the data
        // folder.
        warnLegacyConfig(dataFolder, texts, console);
        LegacyFiles.cleanUp(dataFolder, console);

        /* 2. Install stamp and panel address. */
        InstallInfo embedded = install = new InstallReader(console).read(platform.pluginJar());
        // The panel URL comes from the system property, the stamp or the built-in default; the
        // resolution also reports an invalid property and an old embedded address.
        ApiBase.Resolution base = ApiBase.resolve(systemProperty(KordonInfo.PANEL_URL_PROPERTY),
                embedded, KordonInfo.defaultApiUrl());
        // An unusable property only warns; the resolution still carries the URL that was chosen.
        if (base.propertyInvalid()) {
            console.warn(texts.console(MessageKey.LOG_PANEL_URL_PROPERTY_INVALID));
        }
        if (base.origin() == ApiBase.Origin.PROPERTY) {
            console.info(texts.console(MessageKey.LOG_PANEL_URL_PROPERTY, "apiUrl", base.url()));
        }
        if (base.legacyNormalised()) {
            console.debug("the address built into Kordon.jar is an old Kordon address: using https://api.panel.example");
        }

        /* 3. Credentials. */
        var file = keyFile = new com.rallavel.plugin.common.install.KeyFile(dataFolder);
        KeyResolver.Resolution key = new KeyResolver(file, platform.pluginJar(), console, texts)
                .resolve(embedded);
        // The credential triple every request reads through the suppliers given below.
        Credentials resolved = credentials = new Credentials(base.url(), key.token(), key.source());
        // Only a warning: a plain-HTTP public panel URL is still used.
        if (resolved.plainHttpPublic()) {
            console.warn(texts.console(MessageKey.LOG_PANEL_HTTP, "apiUrl", resolved.apiUrl()));
        }

        /* 4. Holders and identity. */
        var settingsHolder = settings = new SettingsHolder();
        var stateHolder = state = new ConnectionStateHolder(clock);
        // A fresh random id for each boot; the loops built below speak under it.
        instance = UUID.randomUUID().toString();
        var connectionWatch = watch = new ConnectionWatch(console, texts, clock);
        // The machine name comes through a supplier whose debug lines go to the console.
        identity = new ProxyIdentity(dataFolder, () -> MachineName.resolve(console::debug));

        /* 5. Outbound HTTP and the loop's measurement instruments. */
        OutboundProxy proxy = OutboundProxy.fromSystemProperties();
        // The flag, if any, that keeps a login to the panel from going through this proxy.
        String blockedBy = proxy.loginBlockedBy(base.url(), OutboundProxy::netProperty);
        logProxy(proxy, blockedBy, texts, console);
        // The line the transport logs when the proxy refuses a connection.
        String proxyRejected = blockedBy != null
                ? texts.console(MessageKey.LOG_PROXY_BASIC_TUNNEL, "proxy", proxy.address(), "flag", blockedBy)
                : texts.console(MessageKey.LOG_PROXY_REJECTED, "proxy", proxy.address());
        // Login-path requests use their own pool and general requests the other, both through the
        // same proxy.
        HttpTransport http = transport = new HttpTransport(
                KordonInfo.userAgent(platform.platformId()),
                loginHttpExecutor,
                httpExecutor,
                proxy,
                () -> console.warn("proxy.rejected", proxyRejected));
        PingMeter pingMeter = ping = new PingMeter(clock);
        // The API reads credentials through a supplier on each call, so a relink's swap reaches
        // requests without rebuilding it.
        KordonApi kordonApi = api = new HttpKordonApi(http, () -> credentials, console, pingMeter);

        // Decides logins from the API, current settings and connection state.
        LoginGate gate = loginGate =
                new LoginGate(kordonApi, settingsHolder, stateHolder, console, clock, texts);

        /* 6. Presentation, tracking and the loops' tasks that nothing here starts. */
        LoginReporter reporter = new LoginReporter(
                platform, texts, console, eventsExecutor, clock, connectionWatch);
        // Held logins wait on loginTimer and are checked on the login pool; stop releases them
        // all.
        loginHold = new LoginHold(gate, reporter, loginTimer, loginExecutor, console);
        // Queued session events call onEnqueued, which nudges the current sync task.
        SessionTracker tracker = sessions = new SessionTracker(
                platform, new EventQueue(EventQueue.CAPACITY), clock, worker, console, this::onEnqueued);
        // Ping samples start at boot.
        tracker.startPingSampling();
        // Kick work runs on the same single events thread the login reporter uses.
        kicks = new KickExecutor(platform, tracker, texts, console, eventsExecutor, clock);
        // Both tasks are built even without a key so stop, reload and relink have objects to act
        // on; only startLoops starts them.
        heartbeat = newHeartbeat(instance);
        syncTask = newSync(instance);
        // Receives this core as its Linking, so the link and unlink commands arrive back here;
        // reload is passed as a method reference.
        commands = new CommandService(platform, kordonApi, settingsHolder, stateHolder,
                () -> credentials, tracker, kicks, texts, console, worker, clock,
                () -> instance,
                this::reload, this);

        // The loops start only when a key exists; otherwise a reminder says how to link.
        if (resolved.configured()) {
            // With a key the start line is logged and both loops start; without one the state
            // becomes NOT_CONFIGURED and the reminder chain begins.
            logStart(resolved);
            startLoops();
        } else {
            stateHolder.set(ConnectionState.NOT_CONFIGURED);
            remindNotConfigured();
        }
    }

    /**
     * embeddedServerId is read at construction, so each new heartbeat task takes the server id
     * valid for the credentials at that moment.
     */
    private HeartbeatTask newHeartbeat(String inst) {
        return new HeartbeatTask(
                platform, api, () -> credentials, embeddedServerId(), settings, state, watch,
                messages, log, worker, clock, inst, ping, identity, this::onHeartbeatOk);
    }

    /**
     * The sync can ask the current heartbeat to run early through requestHeartbeat.
     */
    private SyncTask newSync(String inst) {
        return new SyncTask(api, sessions, kicks, settings, state, () -> credentials, watch, platform,
                messages, log, worker, clock, inst, this::requestHeartbeat);
    }

    /**
     * The server id the install stamp carried, but only while the active token is the stamped one:
     * a linked key of another server must not speak under the stamped id.
     */
    private String embeddedServerId() {
        // Example: a stamp with token A and server id S gives S while the active token is A, and
        // null after a link to token B.
        InstallInfo i = install;
        Credentials c = credentials;
        return i.present() && i.token().equals(c.token()) ? i.serverId() : null;
    }

    /**
     * May run before messages exists, when Messages.load itself threw; it then falls back to a
     * fixed English line.
     */
    private void failStart(Throwable error) {
        try {
            Messages texts = messages;
            String line = texts == null
                    ? "Kordon failed to start (" + error + ")"
                    : texts.console(MessageKey.LOG_START_FAILED, "error", String.valueOf(error));
            // Tokens are masked before the line reaches the platform logger.
            platform.logger().log(Level.SEVERE, Tokens.maskAll(line), error);
        } catch (Throwable ignored) {
            // Logging must not mask the start failure being reported.
        }
        // Set here under start's lock, so a later stop returns at once and a later start does
        // nothing.
        stopped = true;
        // Whatever was built stops; nothing listens, so nothing flushes.
        try { if (transport != null) transport.close(); } catch (Throwable ignored) {}
        // The pools are joined with the same wait stop uses; no final sync runs, since started
        // never became true.
        shutdownExecutors();
        clearComponents();
    }

    private void logStart(Credentials c) {
        // A credential with no source is logged as NONE.
        var source = c.source() == null ? KeySource.NONE : c.source();
        log.info(messages.console(MessageKey.LOG_START,
                "version", KordonInfo.version(),
                "platform", platformName(),
                "serverVersion", platform.serverVersion(),
                "apiUrl", c.apiUrl(),
                "tokenPrefix", c.tokenPrefix(),
                // The key source is named in English.
                "keySource", source.label() == null ? "" : messages.english().get(source.label())));
    }

    /** Read once at boot from the {@code kordon.debug} system property. */
    private static boolean debugFlag() {
        // KordonInfo decides which values of the property count as a request for debug.
        return KordonInfo.debugRequested(systemProperty(KordonInfo.DEBUG_PROPERTY));
    }

    /**
     * Tell the operator how the proxy is used: refused for a missing or bad host or an invalid
     * setting, or in use (labelled with credentials when any are given). {@code blockedBy} names the
     * flag that keeps a login from going through the proxy.
     */
    private static void logProxy(OutboundProxy proxy, String blockedBy, Messages texts, ThrottledLog console) {
        // With no proxy configured nothing is logged; the checks below run from the most basic
        // failure to the mildest.
        if (!proxy.configured()) return;
        String address = proxy.address();
        if (proxy.hostMissing()) {
            console.warn(texts.console(MessageKey.LOG_PROXY_NO_HOST));
        } else if (proxy.badHost()) {
            console.warn(texts.console(MessageKey.LOG_PROXY_BAD_HOST));
        } else if (proxy.invalid()) {
            console.warn(texts.console(MessageKey.LOG_PROXY_INVALID, "proxy", address));
        } else {
            // The in-use line differs only in whether credentials were given.
            console.info(texts.console(proxy.hasCredentials()
                    ? MessageKey.LOG_PROXY_IN_USE_LOGIN : MessageKey.LOG_PROXY_IN_USE, "proxy", address));
            if (proxy.partialCredentials()) {
                console.warn(texts.console(MessageKey.LOG_PROXY_PARTIAL_LOGIN, "proxy", address));
            }
            // The proxy is kept, but a login through it is refused.
            if (blockedBy != null) {
                console.warn(texts.console(MessageKey.LOG_PROXY_BASIC_TUNNEL, "proxy", address, "flag", blockedBy));
            }
        }
    }

    /** A system property, or null when it is absent or cannot be read. */
    private static String systemProperty(String name) {
        // A SecurityException is a RuntimeException, so a denied read ends in the null branch.
        try {
            return System.getProperty(name);
        } catch (RuntimeException securityDenial) {
            return null; // NOSONAR reading an absent property is the fallback
        }
    }

    /**
     * A config.yml still on disk means an old install. One line at boot; nothing is read from it.
     */
    private static void warnLegacyConfig(Path dataFolder, Messages texts, ThrottledLog console) {
        // Only the file's presence is checked; a failing check is logged at debug and start goes
        // on.
        try {
            if (dataFolder != null && Files.isRegularFile(dataFolder.resolve("config.yml"))) {
                console.info(texts.console(MessageKey.LOG_LEGACY_CONFIG));
            }
        } catch (RuntimeException e) { // NOSONAR a file check must not take the start down
            console.debug(() -> "legacy config check failed: " + e);
        }
    }

    /** The console dialect's name of this platform: translated, with the vendor id kept as its own value. */
    private String platformName() {
        // Looks up platform.<id> in the current dialect; with no entry the raw platform id is
        // returned.
        String id = platform.platformId();
        return messages.getOr("platform." + id, id);
    }

    /** Start the loops: heartbeats, then the sync. Idempotent. */
    private void startLoops() {
        // The compareAndSet lets only the first caller start the tasks; later calls return until
        // an unlink clears the flag.
        if (!loopsStarted.compareAndSet(false, true)) return;
        heartbeat.start();
        syncTask.start();
    }

    /** Until a key is linked, one line states how to link, repeated on a timer; the previous timer is cancelled first. */
    private void remindNotConfigured() {
        // Ends the self-scheduling chain once the state leaves NOT_CONFIGURED or stop has run;
        // relink also cancels the pending handle.
        var s = state;
        if (stopped || s == null || s.get() != ConnectionState.NOT_CONFIGURED) return;
        var previous = notConfiguredReminder;
        // Cancelling first keeps a call from unlinkOnWorker from leaving two chains running.
        if (previous != null) previous.cancel();
        log.warn(messages.console(MessageKey.LOG_NOT_CONFIGURED,
                "panelUrl", ApiBase.pagesUrl(credentials.apiUrl())));
        // Scheduled on the worker, so the repeat runs on the same thread as link and unlink.
        notConfiguredReminder = worker.schedule(
                this::remindNotConfigured, NOT_CONFIGURED_REMINDER.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** An event was queued: nudge the sync. */
    private void onEnqueued(SessionEvent.Kind kind) {
        // Reads the field on each call, so after a relink the nudge reaches the new sync task.
        var task = syncTask;
        if (task != null && !stopped) task.nudge(kind);
    }

    /** A heartbeat settled the settings: pass them to the sync. */
    private void onHeartbeatOk(ServerSettings newSettings) {
        // The heartbeat's settings go to whichever sync task is current, even for a heartbeat
        // built before a relink.
        var task = syncTask;
        if (task != null && !stopped) task.onHeartbeat(newSettings);
    }

    /** The sync asks for a heartbeat now instead of at the next interval. */
    private void requestHeartbeat() {
        // Reaches the current heartbeat task, not the one the sync was built beside.
        var task = heartbeat;
        if (task != null && !stopped) task.requestNow();
    }

    /** The reload body, on the worker: everything here is local and instant. */
    private ReloadResult reloadOnWorker() {
        // Throwing here fails reload's future with this message.
        if (stopped) throw new IllegalStateException("Kordon is stopping");
        InstallInfo onDisk = new InstallReader(log).read(platform.pluginJar());
        // The jar is only re-read and compared: a replaced jar is logged and reported, and nothing
        // is reloaded from it.
        boolean jarReplaced = !onDisk.fingerprint().equals(install.fingerprint());
        if (jarReplaced) {
            log.warn(messages.console(MessageKey.LOG_JAR_REPLACED));
        }
        // Requires both a key and a state other than NOT_CONFIGURED before an early heartbeat is
        // asked for.
        boolean configured = credentials.configured() && state.get() != ConnectionState.NOT_CONFIGURED;
        if (configured) {
            heartbeat.requestNow();
        }
        return new ReloadResult(jarReplaced, configured);
    }

    /**
     * Validate a candidate key with one heartbeat under a fresh instance id, then save it and move the
     * loops to it. A refused or unreachable panel changes nothing and is logged to the console too.
     * Whatever the outcome, the caller is answered once, within a timeout.
     */
    @Override
    public CompletableFuture<LinkResult> link(String key, String actor) {
        // Every early answer below completes the future before it is returned, so the caller never
        // waits for those cases.
        CompletableFuture<LinkResult> result = new CompletableFuture<>();
        var w = worker;
        Credentials current = credentials;
        // The checks run in order: not running, malformed key, no panel URL, then the key already
        // in use, none of which touches the network or the flag.
        if (!started || stopped || w == null) return done(result, LinkResult.of(Outcome.NOT_RUNNING));
        if (!Tokens.valid(key)) return done(result, LinkResult.of(Outcome.INVALID));
        String prefix = Tokens.prefix(key);
        if (current.apiUrl() == null) return done(result, LinkResult.of(Outcome.NO_API));
        if (key.equals(current.token())) {
            // For example, re-linking the active key answers SAME_KEY with its prefix and the
            // current URL.
            return done(result, new LinkResult(Outcome.SAME_KEY, null, prefix, current.apiUrl(), null, 0, null));
        }
        // Only one link or unlink at a time: two of them would fight over one file.
        if (!linking.compareAndSet(false, true)) return done(result, LinkResult.of(Outcome.BUSY));
        // Whichever way the answer lands, the question is settled.
        result.whenComplete((r, e) -> linking.set(false));
        // The command is answered within the timeout even if the worker or the panel stalls.
        result.orTimeout(LINK_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
        // Validation runs on the worker.
        w.execute(() -> {
            try {
                // A throw while starting validation answers UNREACHABLE with the network cause.
                validate(w, key, actor, result);
            } catch (Throwable t) {
                log.debug(() -> "kordon link failed: " + t);
                result.complete(new LinkResult(Outcome.UNREACHABLE, null, prefix, credentials.apiUrl(), "network", 0, null));
            }
        });
        return result;
    }

    /** Ask the panel under the candidate key; the answer is handled back on the worker. */
    private void validate(Scheduler w, String key, String actor, CompletableFuture<LinkResult> result) {
        // A stop between queuing and running answers NOT_RUNNING without contacting the panel.
        if (stopped) {
            result.complete(LinkResult.of(Outcome.NOT_RUNNING));
            return;
        }
        // A fresh instance id for the validating heartbeat; it becomes the running id only if the
        // key is accepted.
        String next = UUID.randomUUID().toString();
        // The candidate keeps the current panel URL; only the token and source change.
        Credentials candidate = new Credentials(credentials.apiUrl(), key, KeySource.LINK);
        // Built the same way the heartbeat loop builds its requests.
        HeartbeatRequest request = HeartbeatTask.request(platform, next, identity, ping);
        CompletableFuture<ApiResult<HeartbeatResponse>> call;
        try {
            // A client that throws instead of completing counts as a network failure.
            call = api.heartbeat(request, candidate);
        } catch (Throwable t) {
            // A synchronous throw is turned into a NETWORK answer, so it takes the same path as a
            // failed call.
            call = CompletableFuture.completedFuture(ApiResult.noAnswer(ApiResult.Outcome.NETWORK));
        }
        // The answer is handed back to the worker, so validated and relink run in order with the
        // loops' other worker tasks.
        call.whenComplete((answer, error) -> w.execute(() -> {
            try {
                // A failed call or a null answer counts as NETWORK.
                validated(candidate, next, actor,
                        error == null && answer != null ? answer : ApiResult.noAnswer(ApiResult.Outcome.NETWORK), result);
            } catch (Throwable t) {
                // A handler failure must still answer the command.
                log.debug(() -> "kordon link answer not handled: " + t);
                // Answers the command with NOT_RUNNING when handling the answer throws.
                result.complete(LinkResult.of(Outcome.NOT_RUNNING));
            }
        }));
    }

    /** The one answer to the validation; only ever on the worker. */
    private void validated(Credentials candidate, String next, String actor, ApiResult<HeartbeatResponse> r,
            CompletableFuture<LinkResult> result) {
        // Taken from the candidate, so reports and logs agree about which key.
        String prefix = candidate.tokenPrefix();
        String apiUrl = candidate.apiUrl();
        // A stop while the call was in flight drops the answer and changes nothing.
        if (stopped) {
            result.complete(LinkResult.of(Outcome.NOT_RUNNING));
            return;
        }
        // The command already gave up: the answer changes nothing.
        if (result.isDone()) {
            log.debug(() -> "kordon link: the answer came after the command gave up, ignored");
            return;
        }
        switch (r.outcome()) {
            case OK -> {
                // The panel accepted the key: save it before anything switches to it.
                try {
                    // The key is saved before relink; if saving throws, credentials, loops and
                    // state are left as they were.
                    keyFile.write(candidate.token());
                } catch (Exception e) {
                    linkFailed(prefix, actor, MessageKey.CAUSE_SAVE_FAILED);
                    result.complete(new LinkResult(
                            Outcome.SAVE_FAILED, null, prefix, apiUrl, null, 0, e.getClass().getSimpleName()));
                    return;
                }
                HeartbeatResponse body = r.body();
                // The panel may omit the server, so the name can be null.
                String server = body.server() == null ? null : body.server().name();
                relink(candidate, next, body, actor, server);
                result.complete(new LinkResult(Outcome.LINKED, server, prefix, apiUrl, null, 0, null));
            }
            case UNAUTHORIZED -> {
                linkFailed(prefix, actor, MessageKey.CAUSE_UNAUTHORIZED);
                result.complete(new LinkResult(Outcome.REFUSED, null, prefix, apiUrl, null, 0, null));
            }
            case ACCOUNT_DISABLED -> {
                linkFailed(prefix, actor, MessageKey.CAUSE_ACCOUNT_DISABLED);
                result.complete(new LinkResult(Outcome.ACCOUNT_DISABLED, null, prefix, apiUrl, null, 0, null));
            }
            case RATE_LIMITED -> {
                linkFailed(prefix, actor, MessageKey.CAUSE_RATE_LIMITED);
                result.complete(new LinkResult(
                        Outcome.RATE_LIMITED, null, prefix, apiUrl, null, Math.max(1, r.retryAfterSec()), null));
            }
            default -> {
                // NETWORK and TIMEOUT share one cause; any other outcome not handled above is
                // reported as unsupported.
                String cause = switch (r.outcome()) {
                    case NETWORK, TIMEOUT -> "network";
                    case SERVER_ERROR -> "server_error";
                    case REDIRECT -> "redirect";
                    default -> "unsupported";
                };
                // The cause string picks the matching console text, with the network text as the
                // fallback.
                linkFailed(prefix, actor, MessageKey.byKey("cause." + cause).orElse(MessageKey.CAUSE_NETWORK));
                result.complete(new LinkResult(Outcome.UNREACHABLE, null, prefix, apiUrl, cause, 0, null));
            }
        }
    }

    /** Log a failed link, with the reason in English. */
    private void linkFailed(String prefix, String actor, MessageKey cause) {
        // The actor's name is passed through as literal text.
        log.warn(messages.console(MessageKey.LOG_LINK_FAILED, "tokenPrefix", prefix,
                "actor", Messages.literal(actor), "why", messages.english().get(cause)));
    }

    /**
     * Adopt a validated key: stop the old loops, give the old sync its final flush (or halt it),
     * switch credentials and instance id, clear the per-key state and start fresh loops primed with
     * the validating answer.
     */
    private void relink(Credentials candidate, String next, HeartbeatResponse body, String actor, String server) {
        // Runs only on the worker, from validated, after the key file has been written.
        Credentials old = credentials;
        var oldHeartbeat = heartbeat;
        var oldSync = syncTask;
        if (oldHeartbeat != null) oldHeartbeat.stop();
        if (oldSync != null) {
            // The old sync gets a short flush only when the old key was configured and its loops
            // ran; an unconfigured boot's unstarted task is just halted.
            if (old.configured() && loopsStarted.get()) {
                oldSync.finalSync(RELINK_FLUSH);
            } else {
                oldSync.halt();
            }
        }
        // Cancelled and cleared, since the server is configured from here on.
        var reminder = notConfiguredReminder;
        if (reminder != null) reminder.cancel();
        notConfiguredReminder = null;
        // The new identity publishes before the loops start, so the first tick speaks as the new server.
        credentials = candidate;
        instance = next;
        forgetLossLines();
        // Login verdicts belonged to the old key.
        loginGate.forgetVerdicts();
        // Sessions, settings and state are reset so nothing from the old key carries over.
        sessions.clear();
        settings.set(ServerSettings.DEFAULTS);
        // The new heartbeat moves the state on once the panel answers under the new key.
        state.set(ConnectionState.UNREACHABLE); // until the first heartbeat under the new key answers
        heartbeat = newHeartbeat(next);
        syncTask = newSync(next);
        // The new sync starts first, then the heartbeat is primed with the validating answer and
        // started with the interval that settings now hold.
        syncTask.start();
        heartbeat.prime(body);
        heartbeat.start(Duration.ofSeconds(settings.get().heartbeatIntervalSec()));
        // Set directly rather than through startLoops, because the tasks were already started
        // above.
        loopsStarted.set(true); // a previously unconfigured boot is now running
        // Sessions were cleared above, so the players online now are registered under the new key.
        sessions.registerOnlineAtStart(); // players online now, skipped while not configured
        log.info(messages.console(MessageKey.LOG_LINKED,
                // Names are passed through as literal text.
                "server", Messages.literal(server == null ? "" : server),
                "tokenPrefix", candidate.tokenPrefix(), "actor", Messages.literal(actor)));
    }

    @Override
    public CompletableFuture<UnlinkResult> unlink(String actor) {
        CompletableFuture<UnlinkResult> result = new CompletableFuture<>();
        var w = worker;
        if (!started || stopped || w == null) return done(result, UnlinkResult.of(UnlinkOutcome.NOT_RUNNING));
        if (!linking.compareAndSet(false, true)) return done(result, UnlinkResult.of(UnlinkOutcome.BUSY));
        result.whenComplete((r, e) -> linking.set(false));
        // Normally instant; the timeout answers for a stalled worker the way the link's does.
        result.orTimeout(LINK_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
        // The unlink runs on the worker.
        w.execute(() -> {
            // Skips the work once the timeout has answered, so a late task does not delete the key
            // afterwards.
            if (result.isDone()) return; // already answered by the timeout
            try {
                result.complete(unlinkOnWorker(actor));
            } catch (Throwable t) {
                // Any throw answers FAILED with the exception's simple class name.
                result.complete(new UnlinkResult(UnlinkOutcome.FAILED, null, t.getClass().getSimpleName()));
            }
        });
        return result;
    }

    /**
     * Delete the key file, then stop the loops, give the old sync its final flush (or halt it) and
     * clear the per-key state; the server is then not configured.
     */
    private UnlinkResult unlinkOnWorker(String actor) {
        // A stop after queuing answers NOT_RUNNING and leaves the key file in place.
        if (stopped) return UnlinkResult.of(UnlinkOutcome.NOT_RUNNING);
        boolean deleted;
        try {
            // The file is deleted before anything else; if deletion throws, the old key keeps
            // running.
            deleted = keyFile.delete();
        } catch (Exception e) {
            // No loop touched: the old key keeps running and the command says so.
            return new UnlinkResult(UnlinkOutcome.FAILED, null, e.getClass().getSimpleName());
        }
        Credentials old = credentials;
        // Nothing deleted and no key configured answers NOT_LINKED; if either holds, the unlink
        // goes on.
        if (!deleted && !old.configured()) {
            // Nothing was linked: nothing changes.
            return UnlinkResult.of(UnlinkOutcome.NOT_LINKED);
        }
        var oldHeartbeat = heartbeat;
        var oldSync = syncTask;
        if (oldHeartbeat != null) oldHeartbeat.stop();
        if (oldSync != null) {
            // Same rule as relink: flush only when a configured key had running loops, otherwise
            // halt.
            if (old.configured() && loopsStarted.get()) {
                oldSync.finalSync(RELINK_FLUSH);
            } else {
                oldSync.halt();
            }
        }
        // The panel URL is kept so the reminder can still show where to link.
        credentials = new Credentials(old.apiUrl(), null, KeySource.NONE);
        state.set(ConnectionState.NOT_CONFIGURED);
        settings.set(ServerSettings.DEFAULTS);
        sessions.clear();
        loginGate.forgetVerdicts();
        watch.reset();          // the connection history starts over
        forgetLossLines();      // and so do the warn-once lines
        // New tasks are built under the current instance id but not started; a later link replaces
        // them.
        heartbeat = newHeartbeat(instance);
        syncTask = newSync(instance);
        // Cleared so that a later start of loops is not blocked by the compareAndSet in
        // startLoops.
        loopsStarted.set(false); // the loops stop: nothing ticks without a key
        log.info(messages.console(MessageKey.LOG_UNLINKED, "actor", Messages.literal(actor)));
        // The state is NOT_CONFIGURED now, so this starts a new reminder chain.
        remindNotConfigured();
        InstallInfo i = install;
        // Reports the prefix of the stamped token when a stamp is present, else null.
        return new UnlinkResult(UnlinkOutcome.UNLINKED,
                i.present() ? Tokens.prefix(i.token()) : null, null);
    }

    /** Forget the warn-once verdicts the old key's losses set off: a say-once line belongs to one key. */
    private void forgetLossLines() {
        // The throttled keys whose say-once state is cleared when the key changes.
        log.reset(HeartbeatTask.LOG_UNAUTHORIZED);
        log.reset(HeartbeatTask.LOG_BAD_PANEL_URL);
        log.reset(HeartbeatTask.LOG_PANEL_REDIRECT);
        log.reset(SyncTask.LOG_SYNC_FAILING);
    }

    /**
     * Completes the future with the given value and returns it, for the early answers above.
     */
    private static <T> CompletableFuture<T> done(CompletableFuture<T> future, T value) {
        future.complete(value);
        return future;
    }

    /** Best-effort: failures are logged (through the console when alive) and never escape, never block the cascade. */
    private void step(String name, Runnable action) {
        // Used by stop: a failure is logged and swallowed so the next stage still runs.
        try {
            action.run();
        } catch (Throwable t) {
            try {
                ThrottledLog console = log;
                // The console log is used while it exists; otherwise the platform logger takes the
                // line.
                if (console != null) {
                    console.error("Kordon stop: " + name + " failed: " + t, t);
                } else {
                    platform.logger().log(Level.WARNING, "Kordon stop: " + name + " failed", t);
                }
            } catch (Throwable ignored) {
                // Even the logger is gone; the cascade still goes on.
            }
        }
    }

    /** Every pool gets the same wait. */
    private void shutdownExecutors() {
        // Under test the two scheduled pools are null and are passed in the list as they are.
        Threads.shutdown(Arrays.asList(workerExecutor, eventsExecutor,
                loginTimerExecutor, loginExecutor, httpExecutor, loginHttpExecutor), EXECUTOR_AWAIT);
    }

    /**
     * Messages, log, install and instance keep their values; everything else is dropped.
     */
    private void clearComponents() {
        // The JSON hook is removed before the components it logs through are dropped.
        Json.debugLog(null); // drop the hook before the sink leaves
        workerExecutor = loginTimerExecutor = null;
        loginExecutor = eventsExecutor = httpExecutor = loginHttpExecutor = null;
        worker = loginTimer = null;
        notConfiguredReminder = null;
        // Credentials are dropped like every other reference.
        credentials = Credentials.NONE;
        keyFile = null;
        settings = null;
        state = null;
        watch = null;
        identity = null;
        ping = null;
        transport = null;
        api = null;
        loginGate = null;
        loginHold = null;
        sessions = null;
        kicks = null;
        heartbeat = null;
        syncTask = null;
        commands = null;
    }
}
