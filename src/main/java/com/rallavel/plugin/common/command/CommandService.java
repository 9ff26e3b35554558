/*
 * Runs the /kordon command for the platform adapters. execute cleans the arguments, dispatch picks
 * a subcommand and checks its permission, and help and status answer at once from the cached
 * settings, credentials and connection state. Reload, link, unlink, lookup and list changes answer
 * only when a future completes, so the event thread is never blocked. Lookup and list calls go
 * through call: it creates a Reply whose timer prints a waiting line, passes a successful body to
 * a per-command consumer, and sends failures to failure and errorKey. Every completion path
 * catches runtime exceptions and falls back to the generic network-error line, so the sender
 * always gets an answer.
 */
package com.rallavel.plugin.common.command;

import com.rallavel.plugin.common.KordonCore;
import com.rallavel.plugin.common.KordonInfo;
import com.rallavel.plugin.common.api.ApiResult;
import com.rallavel.plugin.common.api.KordonApi;
import com.rallavel.plugin.common.api.dto.Actor;
import com.rallavel.plugin.common.api.dto.ListsRequest;
import com.rallavel.plugin.common.api.dto.ListsResponse;
import com.rallavel.plugin.common.api.dto.LookupRequest;
import com.rallavel.plugin.common.api.dto.LookupResponse;
import com.rallavel.plugin.common.install.ApiBase;
import com.rallavel.plugin.common.install.Credentials;
import com.rallavel.plugin.common.install.KeySource;
import com.rallavel.plugin.common.install.Tokens;
import com.rallavel.plugin.common.kick.KickExecutor;
import com.rallavel.plugin.common.platform.OnlinePlayer;
import com.rallavel.plugin.common.platform.Permissions;
import com.rallavel.plugin.common.platform.Platform;
import com.rallavel.plugin.common.platform.Sender;
import com.rallavel.plugin.common.session.SessionTracker;
import com.rallavel.plugin.common.state.ConnectionState;
import com.rallavel.plugin.common.state.ConnectionStateHolder;
import com.rallavel.plugin.common.state.ServerSettings;
import com.rallavel.plugin.common.state.SettingsHolder;
import com.rallavel.plugin.common.text.Legacy;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.util.Clock;
import com.rallavel.plugin.common.util.Scheduler;
import com.rallavel.plugin.common.util.SemVer;
import com.rallavel.plugin.common.util.ThrottledLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * {@code /kordon ...} - the in-game controls.
 *
 * <p>Synchronous paths must never wait on the network. Help/status answer
 * immediately. Reload starts on the worker; API command results are printed
 * when their future completes, and a "still waiting" line is shown if that
 * takes longer than {@link #PENDING_AFTER}.
 */
public final class CommandService {

    /** How long an API command may take before we tell the player it is still waiting. */
    static final Duration PENDING_AFTER = Duration.ofSeconds(1);

    /** Slack on the heartbeat age for scheduler/network skew. */
    static final Duration HEARTBEAT_SLACK = Duration.ofSeconds(10);

    /**
     * Required collaborators. The constructor rejects null for each one, so the methods below use
     * them without checks.
     */
    private final Platform platform;
    private final KordonApi api;
    private final SettingsHolder settings;
    private final ConnectionStateHolder state;
    private final Supplier<Credentials> credentials;
    private final SessionTracker sessions;
    private final KickExecutor kicks;
    private final Messages messages;
    private final ThrottledLog log;
    private final Scheduler worker;
    private final Clock clock;

    /** Server instance id sent with list requests; supplied lazily. */
    private final Supplier<String> instance;

    /** Starts a reload; {@code null} when reloading is unavailable. */
    private final Supplier<CompletableFuture<KordonCore.ReloadResult>> reload;

    /** Key linking; {@code null} when linking is unavailable. */
    private final Linking linking;

    /**
     * Built in the constructor from the same platform, so suggestions see the same players and
     * server as the commands do.
     */
    private final TabCompleter tabs;

    /**
     * instance, reload and linking are optional. instance becomes a supplier of null so that lists
     * can always call it. reload and linking stay null, and the commands that use them check for
     * that themselves.
     */
    public CommandService(
            Platform platform,
            KordonApi api,
            SettingsHolder settings,
            ConnectionStateHolder state,
            Supplier<Credentials> credentials,
            SessionTracker sessions,
            KickExecutor kicks,
            Messages messages,
            ThrottledLog log,
            Scheduler worker,
            Clock clock,
            Supplier<String> instance,
            Supplier<CompletableFuture<KordonCore.ReloadResult>> reload,
            Linking linking) {
        this.platform = Objects.requireNonNull(platform, "platform");
        this.api = Objects.requireNonNull(api, "api");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.state = Objects.requireNonNull(state, "state");
        this.credentials = Objects.requireNonNull(credentials, "credentials");
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.kicks = Objects.requireNonNull(kicks, "kicks");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.log = Objects.requireNonNull(log, "log");
        this.worker = Objects.requireNonNull(worker, "worker");
        this.clock = Objects.requireNonNull(clock, "clock");
        // A missing supplier is replaced by one returning null, so the ListsRequest simply carries
        // no instance id.
        this.instance = instance != null ? instance : (() -> null);
        this.reload = reload;
        this.linking = linking;
        this.tabs = new TabCompleter(platform);
    }

    // ── Entry points (called by the platform adapters) ──────────────────────

    public void execute(Sender sender, String[] args) {
        // With no sender there is nobody to answer, so the command is dropped silently.
        if (sender == null) {
            return;
        }
        try {
            // tokens removes null and blank arguments first, so dispatch and every subcommand
            // index only real words.
            dispatch(sender, tokens(args));
        } catch (RuntimeException e) {
            // The last line of defence: a malformed command must not take the
            // adapter's event thread down. Shows up as one generic line.
            log.warn("command.failed", "Kordon: /kordon failed: " + e);
            say(sender, MessageKey.CMD_ERR_NETWORK);
        }
    }

    /**
     * Suggestions are delegated to TabCompleter. A null sender or any runtime failure gives an
     * empty list instead of an error.
     */
    public List<String> complete(Sender sender, String[] args) {
        if (sender == null) {
            return List.of();
        }
        try {
            return tabs.complete(sender, args);
        } catch (RuntimeException e) {
            return List.of(); // suggestions are never worth an event-thread stack trace
        }
    }

    // ── Dispatch ────────────────────────────────────────────────────────────

    private void dispatch(Sender sender, String[] args) {
        // No arguments, or a first word ArgParser does not recognise, both fall back to help. For
        // example "/kordon foo" prints help, if permitted, rather than an error.
        ArgParser.Sub sub = args.length == 0 ? ArgParser.Sub.HELP : ArgParser.sub(args[0]);
        if (sub == null) {
            sub = ArgParser.Sub.HELP;
        }
        // Each branch checks only its own permission. help and status share the base permission,
        // and unlink reuses the link permission.
        switch (sub) {
            case HELP -> {
                if (allowed(sender, Permissions.COMMAND)) help(sender);
            }
            case STATUS -> {
                if (allowed(sender, Permissions.COMMAND)) status(sender);
            }
            case RELOAD -> {
                if (allowed(sender, Permissions.RELOAD)) reload(sender);
            }
            case LOOKUP -> {
                if (allowed(sender, Permissions.LOOKUP)) lookup(sender, args);
            }
            case WHITELIST -> {
                if (allowed(sender, Permissions.WHITELIST)) lists(sender, "whitelist", args);
            }
            case BLACKLIST -> {
                if (allowed(sender, Permissions.BLACKLIST)) lists(sender, "blacklist", args);
            }
            case LINK -> {
                if (allowed(sender, Permissions.LINK)) link(sender, args);
            }
            case UNLINK -> {
                if (allowed(sender, Permissions.LINK)) unlink(sender);
            }
        }
    }

    /** Checks a single permission, so the denial can name it (the operator then
     *  knows what to grant rather than guessing). */
    private boolean allowed(Sender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        // The denial line receives the exact permission string as "perm".
        say(sender, MessageKey.CMD_NO_PERMISSION, "perm", permission);
        return false;
    }

    private void help(Sender sender) {
        // Only the lines this sender may actually use.
        send(sender, messages.get(MessageKey.CMD_HELP_HEADER, "version", KordonInfo.version()));
        // The status line is always listed, because reaching help already required the base
        // permission that status uses.
        send(sender, messages.get(MessageKey.CMD_HELP_STATUS));
        if (sender.hasPermission(Permissions.RELOAD)) {
            send(sender, messages.get(MessageKey.CMD_HELP_RELOAD));
        }
        if (sender.hasPermission(Permissions.LOOKUP)) {
            send(sender, messages.get(MessageKey.CMD_HELP_LOOKUP));
        }
        if (sender.hasPermission(Permissions.WHITELIST)) {
            send(sender, messages.get(MessageKey.CMD_HELP_WHITELIST));
        }
        if (sender.hasPermission(Permissions.BLACKLIST)) {
            send(sender, messages.get(MessageKey.CMD_HELP_BLACKLIST));
        }
        if (sender.hasPermission(Permissions.LINK)) {
            send(sender, messages.get(MessageKey.CMD_HELP_LINK));
            send(sender, messages.get(MessageKey.CMD_HELP_UNLINK));
        }
    }

    /**
     * Settings, credentials and state are each read once here, so all the status lines come from
     * the same objects even if a reload swaps them mid-command.
     */
    private void status(Sender sender) {
        ServerSettings s = settings.get();
        Credentials c = credentials.get();
        ConnectionState link = state.get();

        send(sender, messages.get(MessageKey.CMD_STATUS_HEADER,
                "version", KordonInfo.version(),
                "platform", messages.getOr("platform." + platform.platformId(), platform.platformId()),
                "serverVersion", platform.serverVersion(),
                "java", KordonInfo.javaVersion()));

        // ── panel link ──
        boolean configured = c.configured() && link != ConnectionState.NOT_CONFIGURED;
        // Both conditions are required: the credentials must report configured and the connection
        // state must not be NOT_CONFIGURED. Otherwise the sender is pointed at the panel pages
        // derived from the configured API URL.
        if (!configured) {
            send(sender, messages.get(MessageKey.CMD_STATUS_NOT_CONFIGURED,
                    "panelUrl", ApiBase.pagesUrl(c.apiUrl())));
        } else {
            // lastOkAtMillis of 0 means the panel has never answered. In that case age is the
            // whole clock value, ago stays null, and the "never" branch below is taken before
            // recent matters.
            long lastOk = state.lastOkAtMillis();
            long age = clock.millis() - lastOk;
            String ago = lastOk == 0 ? null : ago(age);
            // The panel counts as recent while the last success is no older than two heartbeat
            // intervals plus the slack. With a 30 s interval the limit is 2*30*1000+10000 = 70000
            // ms, so a success 65 s ago is shown as OK and one 75 s ago as lost.
            boolean recent = age <= 2L * s.heartbeatIntervalSec()
                    * 1000L + HEARTBEAT_SLACK.toMillis();
            // The order matters. "never" wins first; OK needs both a healthy state (OK or
            // LEGACY_PANEL) and a recent success. Any other state, even with a recent success, is
            // reported as lost contact.
            if (lastOk == 0) {
                send(sender, messages.get(MessageKey.CMD_STATUS_PANEL_NEVER, "apiUrl", c.apiUrl()));
            } else if ((link == ConnectionState.OK || link == ConnectionState.LEGACY_PANEL) && recent) {
                send(sender, messages.get(MessageKey.CMD_STATUS_PANEL_OK,
                        "apiUrl", c.apiUrl(), "ago", ago));
            } else {
                // We *have* talked to it, so this is loss of contact.
                send(sender, messages.get(MessageKey.CMD_STATUS_PANEL_LOST,
                        "apiUrl", c.apiUrl(), "ago", ago));
            }
        }

        // ── server ──
        if (s.serverName() == null && s.serverId() == null) {
            // The server name is preferred and the id is used only when the name is null. The
            // unknown line is shown when both are missing.
            send(sender, messages.get(MessageKey.CMD_STATUS_SERVER_UNKNOWN));
        } else {
            send(sender, messages.get(MessageKey.CMD_STATUS_SERVER,
                    "server", s.serverName() != null ? s.serverName() : s.serverId(),
                    "mode", messages.get(MessageKey.mode(s.mode())),
                    "failOpen", messages.get(MessageKey.failOpen(s.failOpen()))));
        }

        // ── token + features ──
        if (c.token() != null) {
            // A null source is treated as NONE, and a source without a label prints an empty
            // "source" field rather than failing.
            KeySource source = c.source() == null ? KeySource.NONE : c.source();
            String where = source.label() == null ? "" : messages.get(source.label());
            send(sender, messages.get(MessageKey.CMD_STATUS_TOKEN, "tokenPrefix", c.tokenPrefix(), "source", where));
        }
        // Sessions show as on whenever sync settings are present. Commands show as on only when
        // lists is exactly TRUE, so null and false both read as off.
        send(sender, messages.get(MessageKey.CMD_STATUS_ONLINE,
                "online", platform.onlineCount(), "queue", sessions.queued(),
                "sessions", messages.get(s.sync() != null ? MessageKey.CMD_STATUS_SESSIONS_ON : MessageKey.CMD_STATUS_SESSIONS_OFF),
                "commands", messages.get(Boolean.TRUE.equals(s.lists()) ? MessageKey.CMD_STATUS_COMMANDS_ON : MessageKey.CMD_STATUS_COMMANDS_OFF)));

        // The update hint appears only when the panel has reported a latest version and SemVer
        // judges the running version older.
        if (s.latestVersion() != null && SemVer.isOlder(KordonInfo.version(), s.latestVersion())) {
            send(sender, messages.get(MessageKey.CMD_STATUS_UPDATE, "latest", s.latestVersion()));
        }
    }

    /** Compact "5m ago"-style age for how long ago the panel was last reached. */
    String ago(long millis) {
        // A negative age, from a clock behind lastOk, is clamped to 0, and each unit uses floor
        // division. For example 5_400_000 ms is 5400 s, which is not under 3600 but is under
        // 86400, so it becomes 5400/3600 = 1 hour.
        long sec = Math.max(0, millis) / 1_000;
        if (sec < 60) {
            return messages.get(MessageKey.TIME_SEC, "n", sec);
        }
        if (sec < 3_600) {
            return messages.get(MessageKey.TIME_MIN, "n", sec / 60);
        }
        if (sec < 86_400) {
            return messages.get(MessageKey.TIME_HOUR, "n", sec / 3_600);
        }
        return messages.get(MessageKey.TIME_DAY, "n", sec / 86_400);
    }

    private void reload(Sender sender) {
        // The Reply is created on the calling thread, so the waiting timer starts at once even if
        // the worker queue is slow to run the task.
        Reply reply = new Reply(sender);
        worker.execute(() -> {
            CompletableFuture<KordonCore.ReloadResult> future;
            try {
                // The reload supplier may be absent, may throw, or may return null. Each case
                // becomes a failed future, so the single whenComplete below handles every outcome.
                future = reload == null ? null : reload.get();
            } catch (RuntimeException e) {
                future = CompletableFuture.failedFuture(e);
            }
            if (future == null) {
                future = CompletableFuture.failedFuture(new IllegalStateException("Kordon is not running"));
            }
            // A failure or null result wins first, then a replaced jar, then an unconfigured
            // result. Only a configured reload with nothing else to report prints the done line.
            future.whenComplete((result, error) -> reply.answer(() -> {
                if (error != null || result == null) {
                    say(sender, MessageKey.CMD_RELOAD_FAILED, "error", describe(error));
                } else if (result.jarReplaced()) {
                    say(sender, MessageKey.CMD_RELOAD_JAR_REPLACED);
                } else if (!result.configured()) {
                    say(sender, MessageKey.CMD_ERR_NOT_CONFIGURED);
                } else {
                    say(sender, MessageKey.CMD_RELOAD_DONE);
                }
            }));
        });
    }

    /** A one-line reason for a failed reload - the unwrapped throwable's own
     *  message when it has one. */
    private static String describe(Throwable error) {
        // Wrapping CompletionException and ExecutionException layers are peeled off while they
        // have a cause. For example, a CompletionException around a TimeoutException yields
        // "timeout". A null error, which happens when the result itself was null, yields "?".
        Throwable t = error;
        while ((t instanceof CompletionException
                || t instanceof ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        if (t == null) {
            return "?";
        }
        if (t instanceof TimeoutException) {
            return "timeout";
        }
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }

    private void link(Sender sender, String[] args) {
        // Exactly two tokens are accepted, "link" and the key, so extra words show the usage line
        // instead of being ignored.
        if (args.length != 2) {
            say(sender, MessageKey.CMD_USAGE_LINK);
            return;
        }
        // Players get the warning about typing a key in chat, but the command still continues.
        // Console senders skip it.
        if (!sender.console()) {
            say(sender, MessageKey.CMD_LINK_KEY_CHAT_WARNING);
        }
        // The key is cleaned and validated locally, so an invalid key never reaches the network.
        String key = ArgParser.cleanKey(args[1]);
        if (!Tokens.valid(key)) {
            say(sender, MessageKey.CMD_LINK_KEY_INVALID);
            return;
        }
        // This check comes after validation, so a malformed key is reported as invalid even when
        // linking is unavailable.
        if (linking == null) {
            say(sender, MessageKey.CMD_ERR_NETWORK);
            return;
        }
        // The prefix of the typed key is worked out here and passed to linked, where it is the
        // fallback when the result carries no prefix of its own.
        String newPrefix = Tokens.prefix(key);
        say(sender, MessageKey.CMD_LINK_KEY_CHECKING, "tokenPrefix", newPrefix,
                "apiUrl", credentials.get().apiUrl());

        CompletableFuture<Linking.LinkResult> future;
        try {
            // Like reload, a throwing or null-returning linking call is turned into a future, so
            // one completion handler covers all cases.
            future = linking.link(key, actorLabel(sender));
        } catch (RuntimeException e) {
            future = CompletableFuture.failedFuture(e);
        }
        if (future == null) {
            future = CompletableFuture.completedFuture(Linking.LinkResult.of(Linking.Outcome.NOT_RUNNING));
        }
        // There is no Reply for linking, so no waiting line appears; the checking line was already
        // sent. An error or null result is mapped to NOT_RUNNING, which prints the generic network
        // message.
        future.whenComplete((result, error) -> {
            try {
                linked(sender, newPrefix, result == null || error != null
                        ? Linking.LinkResult.of(Linking.Outcome.NOT_RUNNING) : result);
            } catch (RuntimeException ex) {
                log.warn("command.failed", "Kordon: /kordon link answer failed: " + ex);
                say(sender, MessageKey.CMD_ERR_NETWORK);
            }
        });
    }

    private void linked(Sender sender, String newPrefix, Linking.LinkResult r) {
        // The panel's prefix from the result wins over the prefix worked out from the typed key.
        String preview = r.tokenPrefix() != null ? r.tokenPrefix() : newPrefix;
        switch (r.outcome()) {
            case LINKED -> say(sender, MessageKey.CMD_LINK_KEY_DONE,
                    "server", Messages.literal(r.serverName() == null ? "" : r.serverName()),
                    "tokenPrefix", preview);
            case SAME_KEY -> say(sender, MessageKey.CMD_LINK_KEY_SAME);
            case INVALID -> say(sender, MessageKey.CMD_LINK_KEY_INVALID);
            case REFUSED -> say(sender, MessageKey.CMD_LINK_KEY_REFUSED, "tokenPrefix", preview);
            case ACCOUNT_DISABLED -> say(sender, MessageKey.CMD_LINK_KEY_ACCOUNT_DISABLED);
            // retryAfterSec is clamped to at least 1, so the sender is never told to wait 0
            // seconds.
            case RATE_LIMITED -> say(sender, MessageKey.CMD_LINK_KEY_RATE,
                    "sec", Math.max(1, r.retryAfterSec()));
            // The API URL falls back to the current credentials. The cause is looked up as
            // "cause." plus the reported cause, defaulting to "network", and if that key has no
            // text the CAUSE_NETWORK message is used.
            case UNREACHABLE -> say(sender, MessageKey.CMD_LINK_KEY_UNREACHABLE,
                    "apiUrl", r.apiUrl() != null ? r.apiUrl() : credentials.get().apiUrl(),
                    "cause", messages.getOr("cause." + (r.cause() == null ? "network" : r.cause()),
                            messages.get(MessageKey.CAUSE_NETWORK)));
            case SAVE_FAILED -> say(sender, MessageKey.CMD_LINK_KEY_SAVE_FAILED,
                    "error", Messages.literal(r.error() == null ? "?" : r.error()));
            case NO_API -> say(sender, MessageKey.CMD_LINK_KEY_NO_API);
            case BUSY -> say(sender, MessageKey.CMD_LINK_KEY_BUSY);
            case NOT_RUNNING -> say(sender, MessageKey.CMD_ERR_NETWORK);
        }
    }

    /**
     * Arguments are not checked, so words after "unlink" are ignored.
     */
    private void unlink(Sender sender) {
        if (linking == null) {
            say(sender, MessageKey.CMD_ERR_NETWORK);
            return;
        }
        CompletableFuture<Linking.UnlinkResult> future;
        try {
            future = linking.unlink(actorLabel(sender));
        } catch (RuntimeException e) {
            future = CompletableFuture.failedFuture(e);
        }
        if (future == null) {
            future = CompletableFuture.completedFuture(Linking.UnlinkResult.of(Linking.UnlinkOutcome.NOT_RUNNING));
        }
        future.whenComplete((result, error) -> {
            try {
                // Any error or null result becomes NOT_RUNNING. That guarantees result is non-null
                // in the UNLINKED and FAILED branches below.
                Linking.UnlinkOutcome outcome = result == null || error != null
                        ? Linking.UnlinkOutcome.NOT_RUNNING : result.outcome();
                switch (outcome) {
                    case UNLINKED -> {
                        say(sender, MessageKey.CMD_UNLINK_DONE);
                        // A key embedded in the jar is still there; name its prefix.
                        if (result.embeddedPrefix() != null) {
                            say(sender, MessageKey.CMD_UNLINK_JAR_KEY,
                                    "tokenPrefix", result.embeddedPrefix());
                        }
                    }
                    case NOT_LINKED -> say(sender, MessageKey.CMD_UNLINK_NONE);
                    case FAILED -> say(sender, MessageKey.CMD_UNLINK_FAILED,
                            "error", Messages.literal(result.error() == null ? "?" : result.error()));
                    case BUSY -> say(sender, MessageKey.CMD_LINK_KEY_BUSY);
                    case NOT_RUNNING -> say(sender, MessageKey.CMD_ERR_NETWORK);
                }
            } catch (RuntimeException ex) {
                log.warn("command.failed", "Kordon: /kordon unlink answer failed: " + ex);
                say(sender, MessageKey.CMD_ERR_NETWORK);
            }
        });
    }

    /** The actor recorded with a relink/unlink: who did it. */
    private String actorLabel(Sender sender) {
        // The console always gets the English console label, whatever language the messages use,
        // so the recorded actor does not depend on locale.
        if (sender.console()) {
            return messages.english().get(MessageKey.ACTOR_CONSOLE);
        }
        return Legacy.plain(sender.name() == null ? "?" : sender.name());
    }

    // ── Lookup ──────────────────────────────────────────────────────────────

    private void lookup(Sender sender, String[] args) {
        // The query is required and limited to 64 characters. Words after it are ignored.
        if (args.length < 2 || args[1].length() > 64) {
            say(sender, MessageKey.CMD_USAGE_LOOKUP);
            return;
        }
        String query = args[1];

        // ready checks configuration and the panel's lookup flag and has already told the sender
        // why when it returns false.
        if (!ready(sender, settings.get().lookup())) {
            return;
        }

        // Without the IP permission an IP query is refused before any request is sent, and the
        // request carries showIp=false.
        boolean showIp = sender.hasPermission(Permissions.LOOKUP_IP);
        if (!showIp && ArgParser.isIp(query)) {
            say(sender, MessageKey.CMD_ERR_IP_PERMISSION);
            return;
        }

        LookupRequest request = new LookupRequest(query, showIp, actor(sender));
        // On success each panel line is printed, then the URL if present: as plain text on the
        // console, or as a clickable link with hover text for players.
        call(sender, () -> api.lookup(request), r -> {
            LookupResponse body = r.body();
            for (String line : body.lines()) {
                sendPanelLine(sender, line);
            }
            String url = body.url();
            // A null or blank URL means the lookup answer is just its lines.
            if (url == null || url.isBlank()) {
                return;
            }
            if (sender.console()) {
                send(sender, messages.get(MessageKey.CMD_LINK_CONSOLE, "url", url));
            } else {
                sender.sendLink(messages.chat(MessageKey.CMD_LINK), url, messages.chat(MessageKey.CMD_LINK_HOVER));
            }
        });
    }

    // ── List ────────────────────────────────────────────────────────────────

    private void lists(Sender sender, String list, String[] args) {
        // parseList checks the arguments; null means the usage line is due.
        ArgParser.ListArgs parsed = ArgParser.parseList(list, args, 1);
        if (parsed == null) {
            say(sender, MessageKey.CMD_USAGE_LIST, "list", list);
            return;
        }

        // Argument errors are reported before readiness, so a usage mistake gets the usage line
        // even when the panel is unreachable.
        if (!ready(sender, settings.get().lists())) {
            return;
        }

        String value = parsed.value();
        // For the "ip" kind, a value that is neither an IP nor a CIDR is taken as a player name.
        // For example "Steve" becomes Steve's current address if Steve is online here; otherwise
        // the no-player-IP line is shown and nothing is sent.
        if (ArgParser.KIND_IP.equals(parsed.kind()) && !ArgParser.isIpOrCidr(value)) {
            // A player name is resolved to the address they are connected from
            // right now on *this* server.
            String ip = platform.player(value).map(OnlinePlayer::ip).orElse(null);
            if (ip == null) {
                say(sender, MessageKey.CMD_ERR_NO_PLAYER_IP, "name", Messages.literal(value));
                return;
            }
            // A player connected from a local-network address is refused and the address is shown,
            // rather than listing that address.
            if (ArgParser.isLocalNetworkIp(ip)) {
                say(sender, MessageKey.CMD_ERR_LOCAL_PLAYER_IP, "name", Messages.literal(value), "ip", ip);
                return;
            }
            value = ip;
        }

        // The truncation warning is printed before the request, so it appears even if the call
        // later fails.
        if (parsed.noteTruncated()) {
            say(sender, MessageKey.CMD_NOTE_TRUNCATED);
        }

        // instance.get() may return null when no instance supplier was given.
        ListsRequest request = new ListsRequest(
                parsed.op(), list, value, parsed.kind(),
                parsed.expiry(), parsed.note(), actor(sender), instance.get());
        call(sender, () -> api.lists(request), r -> {
            ListsResponse body = r.body();
            // Kicks returned by the panel are passed to the kick executor before any output is
            // printed.
            if (!body.kicks().isEmpty()) {
                kicks.submit(body.kicks());
            }

            // A remove that comes back as not_found on a retried request is reported as already
            // removed, in place of the panel's lines.
            boolean retriedRemove = "remove".equals(request.op())
                    && "not_found".equals(body.result())
                    && r.retried();
            if (retriedRemove) {
                send(sender, messages.get(MessageKey.CMD_LIST_ALREADY_REMOVED,
                        "value", Messages.literal(request.value())));
            } else {
                for (String line : body.lines()) {
                    sendPanelLine(sender, line);
                }
            }

            // Only an actual change is logged locally.
            boolean changed = "added".equals(body.result())
                    || "updated".equals(body.result())
                    || "removed".equals(body.result());
            // Only the first panel line is logged, and only when there is one, so get(0) cannot
            // fail on an empty list.
            if (changed && !body.lines().isEmpty()) {
                log.info(messages.console(MessageKey.LOG_LIST_CHANGED,
                        "actor", Messages.literal(sender.name()),
                        "line", Legacy.plain(body.lines().get(0))));
            }
        });
    }

    /**
     * Whether a list/lookup may run at all.
     *
     * @return {@code true} when ready; otherwise a reason has already been sent.
     */
    private boolean ready(Sender sender, Boolean feature) {
        // The same test as the status "configured" check, so both commands agree on when Kordon
        // counts as unconfigured.
        if (!credentials.get().configured() || state.get() == ConnectionState.NOT_CONFIGURED) {
            say(sender, MessageKey.CMD_ERR_NOT_CONFIGURED);
            return false;
        }
        if (feature == null) {
            // Once the panel has answered, a missing feature flag means this
            // panel does not support the command; before that, the connection
            // state tells why we have not heard from it.
            MessageKey key;
            // The connection state is consulted only while the panel has never answered. After any
            // success, a null flag can only mean the command is unsupported.
            if (state.lastOkAtMillis() != 0L) {
                key = MessageKey.CMD_ERR_UNSUPPORTED;
            } else switch (state.get()) {
                case UNAUTHORIZED -> key = MessageKey.CMD_ERR_UNAUTHORIZED;
                case DISABLED -> key = MessageKey.CMD_ERR_ACCOUNT_DISABLED;
                default -> key = MessageKey.CMD_ERR_NETWORK;
            }
            say(sender, key);
            return false;
        }
        return true;
    }

    // ── Ask the API, without blocking ───────────────────────────────────────

    /** One pending command: the "still waiting" line is only shown if the
     *  answer has not arrived by then. */
    private final class Reply {
        /**
         * The sender the waiting line and the answer go to.
         */
        private final Sender sender;
        /** The timer that owes the "still waiting" line, until the reply counts. */
        private final Scheduler.Cancellable timer;
        /**
         * Guarded by this Reply's lock. Once set it stays true, so the timer task can no longer
         * print.
         */
        private boolean answered;

        Reply(Sender sender) {
            this.sender = sender;
            // The countdown starts in the constructor, so creating a Reply is what begins the
            // PENDING_AFTER wait.
            this.timer = worker.schedule(this::pending, PENDING_AFTER.toMillis(), TimeUnit.MILLISECONDS);
        }

        private void pending() {
            synchronized (this) {
                // Checked under the same lock that answer takes, so the waiting line can never
                // follow a completed answer.
                if (!answered) {
                    sender.send(messages.chat(MessageKey.CMD_PENDING));
                }
            }
        }

        /** Marks the command done (so a late timer cannot speak), cancels the
         *  timer, and prints the answer. The timer is cancelled outside the lock:
         *  its task takes the same lock, so cancelling inside it could wait out a
         *  task that is waiting for us. */
        void answer(Runnable lines) {
            synchronized (this) {
                // Set before cancelling, so a timer that already fired sees true and stays silent
                // even if cancel comes too late.
                answered = true;
            }
            timer.cancel();
            try {
                lines.run();
            } catch (RuntimeException e) {
                // Output failures (e.g. a misbehaving sender) must not leave the
                // command completion chain unhandled.
                log.warn("command.failed", "Kordon: /kordon answer failed: " + e);
                say(sender, MessageKey.CMD_ERR_NETWORK);
            }
        }
    }

    /**
     * Sends {@code request} and prints the outcome when it completes. If it
     * takes longer than {@link #PENDING_AFTER}, the player is told it is still
     * waiting.
     */
    private <T> void call(
            Sender sender,
            Supplier<CompletableFuture<ApiResult<T>>> request,
            Consumer<ApiResult<T>> ok) {
        // The Reply exists before the request is built, so even a slow request construction is
        // covered by the waiting timer.
        Reply reply = new Reply(sender);
        CompletableFuture<ApiResult<T>> future;
        try {
            // Both a throwing supplier and a null future become a NETWORK result, so the handler
            // below always runs.
            future = request.get();
        } catch (RuntimeException e) {
            // Defensive: a bug constructing the request is answered as a
            // network failure rather than leaving the call abandoned.
            future = CompletableFuture.completedFuture(ApiResult.noAnswer(ApiResult.Outcome.NETWORK));
        }
        if (future == null) {
            future = CompletableFuture.completedFuture(ApiResult.noAnswer(ApiResult.Outcome.NETWORK));
        }
        // A result that is ok but has a null body goes to failure, not to the success consumer.
        future.whenComplete((result, error) -> reply.answer(() -> {
            if (error != null || result == null) {
                // Defensive: an odd future must not leave the player staring at "waiting…".
                say(sender, MessageKey.CMD_ERR_NETWORK);
            } else if (result.ok() && result.body() != null) {
                ok.accept(result);
            } else {
                failure(sender, result);
            }
        }));
    }

    /**
     * INVALID_VALUE shows the panel's own message after the prefix with the &c colour code, and
     * the generic rejected line only when that message is blank. RATE_LIMITED uses the same
     * minimum of 1 second as linking.
     */
    private void failure(Sender sender, ApiResult<?> result) {
        switch (result.outcome()) {
            case INVALID_VALUE -> {
                String message = result.errorMessage();
                if (message != null && !message.isBlank()) {
                    send(sender, messages.get(MessageKey.CMD_PREFIX) + "&c" + Legacy.plain(message));
                } else {
                    say(sender, MessageKey.CMD_ERR_REJECTED);
                }
            }
            case RATE_LIMITED -> say(sender, MessageKey.CMD_ERR_RATE, "sec", Math.max(1, result.retryAfterSec()));
            // Every other outcome is mapped through errorKey.
            default -> say(sender, errorKey(result.outcome()));
        }
    }

    /**
     * The complete error mapping, by exhaustive switch so a new
     * {@link ApiResult.Outcome} cannot go unmapped.
     */
    static MessageKey errorKey(ApiResult.Outcome outcome) {
        // OK maps to the network line because call reaches failure with OK only when the body was
        // null. REDIRECT, server errors and timeouts share the same generic line.
        return switch (outcome) {
            case INVALID_VALUE, BAD_REQUEST, TOO_LARGE -> MessageKey.CMD_ERR_REJECTED;
            case RATE_LIMITED -> MessageKey.CMD_ERR_RATE;
            case UNAUTHORIZED -> MessageKey.CMD_ERR_UNAUTHORIZED;
            case ACCOUNT_DISABLED -> MessageKey.CMD_ERR_ACCOUNT_DISABLED;
            case COMMANDS_DISABLED -> MessageKey.CMD_ERR_DISABLED;
            case UNSUPPORTED -> MessageKey.CMD_ERR_UNSUPPORTED;
            case NOT_CONFIGURED -> MessageKey.CMD_ERR_NOT_CONFIGURED;
            case OK, REDIRECT, SERVER_ERROR, NETWORK, TIMEOUT -> MessageKey.CMD_ERR_NETWORK;
        };
    }

    /**
     * Consoles get Actor.console(), and players are recorded by name and UUID.
     */
    private static Actor actor(Sender sender) {
        return sender.console()
                ? Actor.console()
                : Actor.player(sender.name(), sender.uuid());
    }

    /** Chat styling: {@code &}-codes → §. */
    private static void send(Sender sender, String ampersandText) {
        // Every line passes through Legacy.translate, so callers write ampersand codes.
        sender.send(Legacy.translate(ampersandText));
    }

    /** For panel-supplied text (lookup summary, list lines): passed through
     *  {@link Legacy#plain} first, then translated and sent. */
    private static void sendPanelLine(Sender sender, String ampersandText) {
        // Panel text goes through Legacy.plain before translate, unlike our own message strings.
        send(sender, Legacy.plain(ampersandText));
    }

    private void say(Sender sender, MessageKey key, Object... args) {
        // Every say line starts with the configured command prefix.
        send(sender, messages.get(MessageKey.CMD_PREFIX) + messages.get(key, args));
    }

    /**
     * A null array becomes empty, which dispatch treats as help. Null and blank entries are
     * dropped and the rest go through trimTyped, so ["", "status", " "] becomes a one-element
     * array holding the trimmed "status".
     */
    private static String[] tokens(String[] args) {
        if (args == null) {
            return new String[0];
        }
        List<String> out = new ArrayList<>(args.length);
        for (String arg : args) {
            if (arg != null && !arg.isBlank()) {
                out.add(ArgParser.trimTyped(arg));
            }
        }
        return out.toArray(new String[0]);
    }
}
