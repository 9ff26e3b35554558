/*
 * Decides logins against the panel. check first answers locally from the connection state or a
 * recent allow. Otherwise it sends a LoginRequest through KordonApi, limited by a semaphore, and
 * maps the ApiResult into a LoginVerdict within 3000 ms. Every failure path goes through fallback,
 * which reads ServerSettings.failOpen to allow, or to deny with the checkFailed text. After a
 * verdict is applied, onLoginAllowed stores the login id in PendingLogins and the verdict in
 * RecentAllows. takeLoginId later hands the id over and consumes the recent allow, while
 * onLoginAborted and forgetVerdicts drop stored state.
 */
package com.rallavel.plugin.common.login;

import com.rallavel.plugin.common.api.ApiResult;
import com.rallavel.plugin.common.api.KordonApi;
import com.rallavel.plugin.common.api.dto.LoginRequest;
import com.rallavel.plugin.common.api.dto.LoginResponse;
import com.rallavel.plugin.common.state.ConnectionState;
import com.rallavel.plugin.common.state.ConnectionStateHolder;
import com.rallavel.plugin.common.state.ServerSettings;
import com.rallavel.plugin.common.state.SettingsHolder;
import com.rallavel.plugin.common.text.Legacy;
import com.rallavel.plugin.common.text.LocalizedLine;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.text.Placeholders;
import com.rallavel.plugin.common.util.Clock;
import com.rallavel.plugin.common.util.ThrottledLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Login check: asks the panel about one connecting player and turns the response into a
 * {@link LoginVerdict}. Every miss - network error, timeout, a refused request, an overloaded
 * in-flight limit - resolves to the configured fail-open or fail-closed mode, bounded by
 * {@link #TIMEOUT}. A recently allowed player is answered locally. At most
 * {@link #MAX_IN_FLIGHT} panel requests run concurrently; further checks fall back immediately.
 */
public final class LoginGate {

    /** At most this many panel requests run concurrently. */
    public static final int MAX_IN_FLIGHT = 256;
    /** Hard limit for one login verdict. */
    public static final Duration TIMEOUT = Duration.ofMillis(3000);

    /** Fallback cause strings, carried as the verdict's reason; see fallback(LoginAttempt, String). */
    public static final String CAUSE_TIMEOUT = "timeout";
    /**
     * Most causes match the ApiResult outcome of the same name in map; unsupported also covers
     * COMMANDS_DISABLED and INVALID_VALUE.
     */
    public static final String CAUSE_NETWORK = "network";
    public static final String CAUSE_SERVER_ERROR = "server_error";
    public static final String CAUSE_BAD_REQUEST = "bad_request";
    public static final String CAUSE_UNAUTHORIZED = "unauthorized";
    public static final String CAUSE_UNSUPPORTED = "unsupported";
    public static final String CAUSE_REDIRECT = "redirect";
    public static final String CAUSE_RATE_LIMITED = "rate_limited";
    public static final String CAUSE_TOO_LARGE = "too_large";
    /** The local in-flight limit was reached. */
    public static final String CAUSE_OVERLOAD = "overload";

    /** Upper bound for a panel-supplied rejection text before it is written to the console. */
    static final int MAX_REJECTION_TEXT = 200;

    /**
     * Connection categories a panel reports under the {@code kordon_base} family. Only these
     * route to the {@code vpn} message; every other category keeps the {@code blacklist} message.
     */
    static final Set<String> BASE_CONNECTION_CATEGORIES =
            Set.of("vpn", "proxy", "resproxy", "hosting");

    /** Throttle key of the login rejection warning. */
    static final String LOG_LOGIN_REJECTED = "login_rejected";

    private final KordonApi api;
    private final SettingsHolder settings;
    private final ConnectionStateHolder state;
    private final ThrottledLog log;
    private final Messages messages;
    /**
     * A permit is taken before each panel request and given back when its future completes, or
     * right away if sending throws.
     */
    private final Semaphore permits = new Semaphore(MAX_IN_FLIGHT);
    /**
     * Login ids keyed by connection, filled on allow and emptied by takeLoginId, onLoginAborted or
     * forgetVerdicts.
     */
    private final PendingLogins pending;
    /**
     * Recently allowed verdicts that let check skip the panel; both stores share the gate's clock.
     */
    private final RecentAllows recent;

    public LoginGate(KordonApi api, SettingsHolder settings, ConnectionStateHolder state, ThrottledLog log, Clock clock) {
        // The message catalog is loaded here; the second constructor lets callers supply it.
        this(api, settings, state, log, clock, Messages.load());
    }

    public LoginGate(KordonApi api, SettingsHolder settings, ConnectionStateHolder state, ThrottledLog log, Clock clock, Messages messages) {
        this.api = api;
        this.settings = settings;
        this.state = state;
        this.log = log;
        this.messages = messages;
        this.pending = new PendingLogins(clock);
        this.recent = new RecentAllows(clock);
    }

    /** Checks a player before the connection becomes active. Never throws, never stays open. */
    public CompletableFuture<LoginVerdict> check(LoginAttempt attempt) {
        try {
            // The connection state is read first: NOT_CONFIGURED and DISABLED allow at once,
            // without a permit or a panel request.
            ConnectionState current = state.get();
            if (current == ConnectionState.NOT_CONFIGURED) return done(allow(LoginVerdict.Source.NOT_CONFIGURED));
            if (current == ConnectionState.DISABLED) return done(allow(LoginVerdict.Source.ACCOUNT_DISABLED));

            // A recently allowed player is answered locally.
            Optional<LoginVerdict> reused = recent.find(attempt);
            // A reused verdict is returned as stored, also without taking a permit.
            if (reused.isPresent()) return done(reused.get());

            // tryAcquire never waits: with 256 requests already in flight, the login falls back at
            // once with cause overload.
            if (!permits.tryAcquire()) return done(fallback(attempt, CAUSE_OVERLOAD));

            CompletableFuture<ApiResult<LoginResponse>> sent;
            try {
                sent = api.login(request(attempt));
            } catch (Throwable t) {
                // Giving the permit back here matters, because a synchronous throw never reaches
                // whenComplete and the permit would otherwise be lost for good.
                permits.release();
                return done(fallback(attempt, CAUSE_NETWORK));
            }

            CompletableFuture<LoginVerdict> verdict = new CompletableFuture<>();
            sent.whenComplete((result, error) -> {
                // The permit is returned when the panel answers, not at the timeout, so a slow
                // request keeps its permit after its login has already fallen back.
                permits.release();
                // If map itself throws, verdict stays open until orTimeout fires, so that login
                // resolves with cause timeout.
                verdict.complete(map(attempt, result, error));
            });
            // After 3000 ms without an answer, the future completes with a TimeoutException; a
            // later complete from the panel callback is then a no-op.
            verdict.orTimeout(TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
            // Any exceptional completion becomes a fallback: a TimeoutException gives timeout,
            // anything else gives network.
            return verdict.handle((v, error) ->
                    v != null ? v : fallback(attempt, error instanceof TimeoutException ? CAUSE_TIMEOUT : CAUSE_NETWORK));
        } catch (Throwable t) {
            // Never throws: any failure resolves to the fallback verdict.
            log.debug(() -> "login check failed: " + t);
            // Covers failures outside the future chain, for example a throwing state or
            // recent-allow lookup.
            return done(fallback(attempt, CAUSE_NETWORK));
        }
    }

    /** The verdict set when no real verdict arrives in time: exactly the configured fail-open/closed mode. */
    public LoginVerdict fallback(LoginAttempt attempt) {
        // The one-argument form is what HeldLogin.fail and LoginHold's watchdog fallback reach, so
        // their reason is always timeout.
        return fallback(attempt, CAUSE_TIMEOUT);
    }

    /**
     * {@link #fallback(LoginAttempt)} with an explicit cause (one of the {@code CAUSE_*} constants)
     * rather than always "timeout".
     */
    public LoginVerdict fallback(LoginAttempt attempt, String cause) {
        ServerSettings current = settings.get();
        // A null cause is recorded as timeout, so reasons always holds exactly one entry.
        List<String> reasons = List.of(cause == null ? CAUSE_TIMEOUT : cause);
        // Fail-open allows with no kick text and no login id, carrying only the cause.
        if (current.failOpen()) return new LoginVerdict(true, null, LoginVerdict.Source.FAIL_OPEN, null, null, reasons, false, null);
        // checkFailed is an operator-supplied string and may contain & color codes: translated to
        // legacy formatting here. The optional blocked notice gets its placeholders filled.
        String notice = current.messages().blockedNotice();
        // Fail-closed kick text is checkFailed with name and ip filled in, then & codes
        // translated; the notice gets placeholders only, and null or empty passes through
        // unchanged.
        return new LoginVerdict(false, Legacy.translate(Placeholders.fill(current.messages().checkFailed(), attempt.name(), attempt.ip())),
                LoginVerdict.Source.FAIL_CLOSED, null, null, reasons, false, null,
                notice == null || notice.isEmpty() ? notice : Placeholders.fill(notice, attempt.name(), attempt.ip()));
    }

    /** Remembers the accepted verdict and its login id for this connection and player. */
    public void onLoginAllowed(LoginAttempt attempt, LoginVerdict finalVerdict) {
        // Null input is ignored, so a broken caller cannot poison the stores.
        if (attempt == null || finalVerdict == null) return;
        // The verdict's login id may be null, as in local and fallback allows; the player key is
        // stored alongside, so takeLoginId can later consume the recent allow.
        pending.put(attempt.connectionKey(), finalVerdict.loginId(), RecentAllows.Key.of(attempt));
        recent.remember(attempt, finalVerdict);
    }

    /** Forgets the login id remembered for this connection. */
    public void onLoginAborted(Object connectionKey) {
        // Drops only the pending login id; the recent allow stays until taken or cleared.
        pending.remove(connectionKey);
    }

    /** Withdraws every remembered verdict and pending login id. */
    public void forgetVerdicts() {
        recent.clear();
        pending.clear();
    }

    /**
     * Hands over the login id remembered for this connection, removes it and consumes the
     * player's recent allow; null if no allowed verdict was remembered for it.
     */
    public Long takeLoginId(Object connectionKey) {
        // takeEntry removes the entry, so a second call for the same connection returns null.
        PendingLogins.Entry e = pending.takeEntry(connectionKey);
        if (e == null) return null;
        // Uses the player key stored at allow time, not one rebuilt from a new attempt.
        recent.consume(e.key());
        return e.loginId();
    }

    private LoginVerdict map(LoginAttempt attempt, ApiResult<LoginResponse> result, Throwable error) {
        // A transport exception or a missing result counts as a network failure.
        if (error != null || result == null) return fallback(attempt, CAUSE_NETWORK);
        return switch (result.outcome()) {
            case OK -> panelVerdict(attempt, result.body());
            // Besides allowing, this flips the shared connection state, so later checks stop at
            // the DISABLED test without any panel request.
            case ACCOUNT_DISABLED -> { state.set(ConnectionState.DISABLED); yield allow(LoginVerdict.Source.ACCOUNT_DISABLED); }
            case NOT_CONFIGURED -> allow(LoginVerdict.Source.NOT_CONFIGURED);
            case TIMEOUT -> fallback(attempt, CAUSE_TIMEOUT);
            case NETWORK -> fallback(attempt, CAUSE_NETWORK);
            case SERVER_ERROR -> fallback(attempt, CAUSE_SERVER_ERROR);
            // Only BAD_REQUEST logs the panel's explanation; its verdict is still the configured
            // fail mode.
            case BAD_REQUEST -> rejected(attempt, result.errorMessage());
            case UNAUTHORIZED -> fallback(attempt, CAUSE_UNAUTHORIZED);
            case REDIRECT -> fallback(attempt, CAUSE_REDIRECT);
            case RATE_LIMITED -> fallback(attempt, CAUSE_RATE_LIMITED);
            case TOO_LARGE -> fallback(attempt, CAUSE_TOO_LARGE);
            // Retrying cannot help here, so the configured fail mode applies directly.
            case UNSUPPORTED, COMMANDS_DISABLED, INVALID_VALUE -> fallback(attempt, CAUSE_UNSUPPORTED);
        };
    }

    /**
     * A BAD_REQUEST resolves via the configured fail mode. The panel's explanation, or the English
     * catalog entry when it sent none, is written to the console, truncated to
     * {@link #MAX_REJECTION_TEXT} characters and rate-limited.
     */
    private LoginVerdict rejected(LoginAttempt attempt, String panelMessage) {
        // The verdict is computed before logging, so nothing in the logging block can change it.
        LoginVerdict verdict = fallback(attempt, CAUSE_BAD_REQUEST);
        try {
            // A null or blank panel message falls back to the English catalog text; otherwise
            // surrounding whitespace is stripped.
            String text = panelMessage == null || panelMessage.isBlank()
                    ? messages.english().get(MessageKey.CAUSE_BAD_REQUEST)
                    : panelMessage.strip();
            // A 250-character message becomes its first 200 characters plus an ellipsis, 201
            // characters in all.
            if (text.length() > MAX_REJECTION_TEXT) text = text.substring(0, MAX_REJECTION_TEXT) + "…";
            // Every rejection uses the same throttle key, whatever the player; the action text
            // follows verdict.allow(), so it reflects the fail mode actually applied.
            log.warn(LOG_LOGIN_REJECTED, messages.console(MessageKey.LOG_LOGIN_REJECTED,
                    "name", Messages.literal(attempt.name()),
                    "error", Messages.literal(text),
                    "failOpenAction", messages.english().get(MessageKey.failOpenAction(verdict.allow()))));
        } catch (RuntimeException e) {
            // Observability only: a console write problem must never change a login verdict.
            log.debug(() -> "login rejection not logged: " + e);
        }
        // Returned whether or not the warning was written.
        return verdict;
    }

    private LoginVerdict panelVerdict(LoginAttempt attempt, LoginResponse body) {
        // A missing allow field counts as a refusal.
        boolean allow = Boolean.TRUE.equals(body.allow());
        // A refusal shows the kick reason the panel sends; only without one does the local
        // per-cause message apply.
        String kick = allow ? null
                : Legacy.translate(Placeholders.fill(kickText(body), attempt.name(), attempt.ip()));
        // Reasons lose their nulls, a blank notice becomes null, and the localized notices are
        // converted through LocalizedLine.languages.
        return new LoginVerdict(allow, kick, LoginVerdict.Source.PANEL, body.result(), body.decidedBy(),
                clean(body.reasons()), body.wouldBlock(), body.loginId(), blankToNull(body.notice()),
                LocalizedLine.languages(body.notices()));
    }

    private static String blankToNull(String s) { return (s == null || s.isBlank()) ? null : s; }

    /** The panel's message, else the local per-cause message for a refusal. */
    private String kickText(LoginResponse body) {
        // A non-blank panel message is used verbatim; the caller still fills placeholders and
        // translates it.
        if (body.message() != null && !body.message().isBlank()) return body.message();
        ServerSettings.Messages messageSet = settings.get().messages();
        // A null decidedBy becomes an empty string, which hits the default branch and selects the
        // vpn message.
        String raw = switch (body.decidedBy() == null ? "" : body.decidedBy()) {
            case "blacklist" -> messageSet.blacklist();
            case "country" -> messageSet.country();
            case "error" -> messageSet.checkFailed();
            // Connection-class reasons show the vpn message, everything else the blacklist message.
            case "kordon_base" -> connectionCategory(body.reasons()) ? messageSet.vpn() : messageSet.blacklist();
            default -> messageSet.vpn();
        };
        // An unset or blank configured message falls back to checkFailed.
        return raw == null || raw.isBlank() ? messageSet.checkFailed() : raw;
    }

    /**
     * True when the first {@code kordon_base:} reason names one of
     * {@link #BASE_CONNECTION_CATEGORIES}.
     */
    private static boolean connectionCategory(List<String> reasons) {
        // Example: ["country:DE", " KORDON_BASE:Hosting "] normalizes the second entry to
        // "kordon_base:hosting", and "hosting" is in the set, so the result is true.
        if (reasons == null) return false;
        for (String reason : reasons) {
            if (reason == null) continue;
            String key = reason.strip().toLowerCase(Locale.ROOT);
            // Only the first kordon_base reason decides: ["kordon_base:tor", "kordon_base:vpn"]
            // gives false.
            if (key.startsWith("kordon_base:")) {
                return BASE_CONNECTION_CATEGORIES.contains(key.substring("kordon_base:".length()));
            }
        }
        return false;
    }

    private static LoginRequest request(LoginAttempt attempt) {
        // The skin is sent only when the attempt has one.
        LoginRequest.Skin skin = attempt.skin() == null ? null
                : new LoginRequest.Skin(attempt.skin().texture(), attempt.skin().model());
        // A missing uuid, a protocol of zero or below, and a false bedrock flag are all sent as
        // null; only a true bedrock flag sends a value.
        return new LoginRequest(attempt.name(), attempt.ip(),
                attempt.uuid() == null ? null : attempt.uuid().toString(),
                attempt.protocol() > 0 ? Integer.valueOf(attempt.protocol()) : null, skin,
                attempt.host(), attempt.bedrock() ? Boolean.TRUE : null);
    }

    private static LoginVerdict allow(LoginVerdict.Source source) {
        // A local allow carries no kick text, no reasons and no login id.
        return new LoginVerdict(true, null, source, null, null, List.of(), false, null);
    }

    /** The panel's reason list, copied without nulls and unmodifiable. */
    private static List<String> clean(List<String> reasons) {
        // Null and empty input both yield the shared empty list.
        if (reasons == null || reasons.isEmpty()) return List.of();
        List<String> out = new ArrayList<>(reasons.size());
        for (String s : reasons) if (s != null) out.add(s);
        return Collections.unmodifiableList(out);
    }

    private static <T> CompletableFuture<T> done(T value) {
        return CompletableFuture.completedFuture(value);
    }

    /** How many panel requests are currently in flight. */
    int inFlight() {
        // A snapshot only: permits may change right after the read.
        return MAX_IN_FLIGHT - permits.availablePermits();
    }
}
