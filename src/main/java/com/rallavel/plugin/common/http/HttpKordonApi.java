/*
 * Sends each API operation as a JSON POST through the injected transport and turns every response
 * or failure into an ApiResult future that never completes exceptionally. Each public method picks
 * a channel, a header timeout and a total cap, then call() resolves credentials, serializes the
 * request and runs attempt(). On background calls, call() retries once when a failure looks like a
 * dead reused connection. attempt() races the transport against the cap; answered() and classify()
 * map status and body onto an Outcome, and failed() maps exceptions to TIMEOUT or NETWORK.
 * Completed exchanges feed the optional PingMeter, and logged bodies pass through preview() so
 * tokens and IP addresses are masked.
 */
package com.rallavel.plugin.common.http;

import com.rallavel.plugin.common.api.ApiResult;
import com.rallavel.plugin.common.api.ApiResult.Outcome;
import com.rallavel.plugin.common.api.KordonApi;
import com.rallavel.plugin.common.api.dto.ErrorBody;
import com.rallavel.plugin.common.api.dto.HeartbeatRequest;
import com.rallavel.plugin.common.api.dto.HeartbeatResponse;
import com.rallavel.plugin.common.api.dto.ListsRequest;
import com.rallavel.plugin.common.api.dto.ListsResponse;
import com.rallavel.plugin.common.api.dto.LoginRequest;
import com.rallavel.plugin.common.api.dto.LoginResponse;
import com.rallavel.plugin.common.api.dto.LookupRequest;
import com.rallavel.plugin.common.api.dto.LookupResponse;
import com.rallavel.plugin.common.api.dto.SyncRequest;
import com.rallavel.plugin.common.api.dto.SyncResponse;
import com.rallavel.plugin.common.http.HttpTransport.Channel;
import com.rallavel.plugin.common.install.Credentials;
import com.rallavel.plugin.common.install.Tokens;
import com.rallavel.plugin.common.json.Json;
import com.rallavel.plugin.common.util.ThrottledLog;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link KordonApi} over an injected {@link HttpTransport}. Never throws:
 * every path ends in an {@link Outcome}, every failure (threads and callbacks
 * included) answers {@link ApiResult#noAnswer}, and a debug line names each
 * answer (status + latency) and each failed call (cause + latency).
 */
public final class HttpKordonApi implements KordonApi {

    /** The API mount path, relative to the server root. */
    public static final String BASE_PATH = "/api/v1/mc/";

    /** Per-call timeouts: login 3 s; heartbeat 10 s; sync 15 s; lists and lookup 8 s. */
    public static final Duration LOGIN_TIMEOUT = Duration.ofSeconds(3);
    public static final Duration HEARTBEAT_TIMEOUT = Duration.ofSeconds(10);
    public static final Duration SYNC_TIMEOUT = Duration.ofSeconds(15);
    /**
     * Shared by both lists and lookup, so changing it moves both endpoints at once.
     */
    public static final Duration COMMAND_TIMEOUT = Duration.ofSeconds(8);

    /**
     * {@code HttpRequest.timeout} fires at the header, not across the body; a
     * stalled body must still be bounded. Each background call's full cap is
     * its timeout plus this grace.
     */
    static final Duration BODY_GRACE = Duration.ofSeconds(2);

    /** How much of a body the log shows — enough to recognize it without flooding. */
    static final int LOG_BODY_MAX = 512;

    /** The timeout of each call, grouped so they can be replaced together. */
    record Timeouts(Duration login, Duration heartbeat, Duration sync, Duration command, Duration bodyGrace) {
        /**
         * The public constructors always use these defaults; only the package-private constructors
         * accept other values.
         */
        static final Timeouts DEFAULT =
            new Timeouts(LOGIN_TIMEOUT, HEARTBEAT_TIMEOUT, SYNC_TIMEOUT, COMMAND_TIMEOUT, BODY_GRACE);
    }

    private final HttpTransport transport;
    /**
     * Read on every call rather than captured once, so credentials that change take effect on the
     * next call.
     */
    private final Supplier<Credentials> credentials;
    private final ThrottledLog log;
    private final Timeouts timeouts;
    /**
     * May be null, in which case recordPing skips recording and no round trip is kept.
     */
    private final PingMeter ping;

    /**
     * Builds an instance without a ping meter, so completed exchanges are logged but never
     * measured into a ping.
     */
    public HttpKordonApi(HttpTransport transport, Supplier<Credentials> credentials, ThrottledLog log) {
        this(transport, credentials, log, null, Timeouts.DEFAULT);
    }

    public HttpKordonApi(HttpTransport transport, Supplier<Credentials> credentials, ThrottledLog log,
                         PingMeter ping) {
        this(transport, credentials, log, ping, Timeouts.DEFAULT);
    }

    /** Timeouts injectable, so a stalled call can be made to resolve quickly. */
    HttpKordonApi(HttpTransport transport, Supplier<Credentials> credentials, ThrottledLog log, Timeouts timeouts) {
        this(transport, credentials, log, null, timeouts);
    }

    HttpKordonApi(HttpTransport transport, Supplier<Credentials> credentials, ThrottledLog log,
                  PingMeter ping, Timeouts timeouts) {
        this.transport = transport;
        this.credentials = credentials;
        this.log = log;
        this.ping = ping;
        this.timeouts = timeouts;
    }

    @Override public CompletableFuture<ApiResult<LoginResponse>> login(LoginRequest request) {
        // Login gets no body grace, so its 3 s header timeout is also its whole cap. It is never
        // retried on a stale connection and always uses the supplier's credentials.
        return call("login", Channel.LOGIN, request, LoginResponse.class,
            LoginResponse::wellFormed, timeouts.login(), timeouts.login(), false, null);
    }

    @Override public CompletableFuture<ApiResult<HeartbeatResponse>> heartbeat(HeartbeatRequest request) {
        return heartbeat(request, null);
    }

    @Override public CompletableFuture<ApiResult<HeartbeatResponse>> heartbeat(
            HeartbeatRequest request, Credentials with) {
        // A non-null with replaces the supplier's credentials for this one call only; the cap is
        // 10 s + 2 s = 12 s by default.
        return call("heartbeat", Channel.BACKGROUND, request, HeartbeatResponse.class,
            HeartbeatResponse::wellFormed, timeouts.heartbeat(),
            timeouts.heartbeat().plus(timeouts.bodyGrace()), true, with);
    }

    @Override public CompletableFuture<ApiResult<SyncResponse>> sync(SyncRequest request) {
        // Default cap is 15 s + 2 s = 17 s, after which the attempt resolves as TIMEOUT even if
        // the body is still arriving.
        return call("sync", Channel.BACKGROUND, request, SyncResponse.class,
            SyncResponse::wellFormed, timeouts.sync(),
            timeouts.sync().plus(timeouts.bodyGrace()), true, null);
    }

    @Override public CompletableFuture<ApiResult<ListsResponse>> lists(ListsRequest request) {
        // Lists and lookup share the command timeout: 8 s to the header, 10 s cap by default.
        return call("lists", Channel.BACKGROUND, request, ListsResponse.class,
            ListsResponse::wellFormed, timeouts.command(),
            timeouts.command().plus(timeouts.bodyGrace()), true, null);
    }

    @Override public CompletableFuture<ApiResult<LookupResponse>> lookup(LookupRequest request) {
        return call("lookup", Channel.BACKGROUND, request, LookupResponse.class,
            LookupResponse::wellFormed, timeouts.command(),
            timeouts.command().plus(timeouts.bodyGrace()), true, null);
    }

    /** Everything one call needs, bundled for the attempt and its retry. */
    private record Call<T>(
        String path, Channel channel, URI uri, String token, String json,
        Class<T> type, Predicate<T> wellFormed, Duration timeout, Duration cap) {

        /** What the log shows: the endpoint, never the token. */
        @Override public String toString() {
            // Replaces the record's generated toString, which would print every component,
            // including the token and the request JSON.
            return "Call[" + uri + ", " + channel + "]";
        }
    }

    /**
     * One attempt. {@code answeredMillis} is the exchange's measured round
     * trip when one completed ({@code >= 0}), and {@code -1} for a transport
     * failure — which has no round trip to report.
     */
    private record Attempt<T>(ApiResult<T> result, boolean stale, long answeredMillis) {}

    /**
     * Shared by every endpoint. It returns a completed NOT_CONFIGURED or BAD_REQUEST result
     * without touching the network, or chains one or two attempts and converts any escaping
     * exception into NETWORK.
     */
    private <T> CompletableFuture<ApiResult<T>> call(
            String name, Channel channel, Object request, Class<T> type, Predicate<T> wellFormed,
            Duration timeout, Duration cap, boolean retryStale, Credentials override) {
        try {
            // The override wins; the supplier is not consulted at all when one is given.
            Credentials c = override != null ? override : credentials.get();
            // Checked before serialization or URI building, so an unconfigured install never sends
            // anything.
            if (c == null || !c.configured()) {
                return CompletableFuture.completedFuture(ApiResult.noAnswer(Outcome.NOT_CONFIGURED));
            }
            String json = Json.toJson(request);
            // A null from serialization is reported as BAD_REQUEST with status 0, since no
            // exchange took place.
            if (json == null) {
                return CompletableFuture.<ApiResult<T>>completedFuture(
                    ApiResult.failure(Outcome.BAD_REQUEST, 0, null, null));
            }
            // For example, "sync" becomes "/api/v1/mc/sync", appended as text to the configured
            // apiUrl. A malformed result makes URI.create throw, which the outer catch turns into
            // NETWORK.
            String path = BASE_PATH + name;
            var call = new Call<>(path, channel, URI.create(c.apiUrl() + path),
                c.token(), json, type, wellFormed, timeout, cap);

            // The same Call is reused for the retry, so the second attempt sends the identical
            // URI, token and body.
            CompletableFuture<ApiResult<T>> result = attempt(call).thenCompose(first -> {
                if (retryStale && first.stale()) {
                    // One immediate retry after a stale-connection failure.
                    log.debug(() -> "POST " + path + ": stale connection, retrying once");
                    // The second attempt's own stale flag is ignored, so there is never more than
                    // one retry. Its result is marked retried whatever its outcome.
                    return attempt(call).thenApply(second -> second.result().withRetried());
                }
                return CompletableFuture.completedFuture(first.result());
            });
            // The single translation point: nothing returned above may ever
            // surface to the caller as an exception.
            return result.exceptionally(t -> ApiResult.<T>noAnswer(Outcome.NETWORK));
        } catch (Throwable t) {
            // Covers synchronous throws from the credentials supplier, serialization, URI building
            // or attempt setup.
            return CompletableFuture.completedFuture(ApiResult.<T>noAnswer(Outcome.NETWORK));
        }
    }

    private <T> CompletableFuture<Attempt<T>> attempt(Call<T> call) {
        // Taken before post, so the logged and recorded latency includes the transport's own setup
        // time.
        long started = System.nanoTime();
        CompletableFuture<HttpResponse<String>> sent;
        try {
            // A synchronous throw from post is classified exactly like an asynchronous failure,
            // through failed().
            sent = transport.post(call.channel(), call.uri(), call.token(), call.json(), call.timeout());
        } catch (Throwable t) {
            return CompletableFuture.completedFuture(failed(call, t, started));
        }

        // A separate future, so the cap can complete it while sent is still pending; whichever
        // completes it first decides the attempt.
        CompletableFuture<Attempt<T>> out = new CompletableFuture<>();
        sent.whenComplete((response, error) -> {
            Attempt<T> attempt;
            try {
                // answered() parses and logs, so it can throw; the catch below still yields a
                // failed attempt instead of leaving out incomplete until the cap.
                attempt = error == null
                    ? answered(call, response, started)
                    : failed(call, error, started);
            } catch (Throwable t) {
                attempt = failed(call, t, started);
            }
            // Only the transport's own completion may record a round trip, and
            // only if it beat the cap: a body still arriving when the cap fires
            // is a stall, not a ping.
            if (out.complete(attempt) && attempt.answeredMillis() >= 0) {
                // complete returns false once the cap has fired, so a late answer neither replaces
                // the timeout result nor records a ping.
                recordPing(attempt.answeredMillis());
            }
        });
        // Bound the whole attempt (header + body), whether or not the transport
        // ever completes.
        out.orTimeout(call.cap().toMillis(), TimeUnit.MILLISECONDS);
        // The callback only ever completes out with a value, so a null attempt here means out
        // completed exceptionally, normally through orTimeout.
        return out.handle((attempt, error) -> {
            if (attempt != null) {
                return attempt;
            }
            sent.cancel(true); // free the in-flight exchange where the transport supports it
            // The result has answeredMillis of -1 and stale false, so a capped attempt records no
            // ping and is never retried.
            return failed(call, error, started); // orTimeout's TimeoutException -> timeout
        });
    }

    /** Classifies one exchange, logging the status, latency and masked bodies. */
    private <T> Attempt<T> answered(Call<T> call, HttpResponse<String> response, long started) {
        // Measured when the completion callback runs, so it spans the whole exchange up to the
        // body being available.
        long ms = millis(started);
        int status = response.statusCode();
        String body = response.body();
        ApiResult<T> result = classify(call, response, status, body);
        log.debug(() -> "POST " + call.path() + " → " + status + " in " + ms + " ms"
            + (result.ok() ? "" : " (" + result.outcome() + ")")
            + "; request " + preview(call.json()) + "; response " + preview(body));
        // Any HTTP answer, even a 5xx, carries stale false, so only transport failures can trigger
        // the retry.
        return new Attempt<>(result, false, ms);
    }

    /** Feeds the shown ping. Never throws: it runs inside the transport's completion callback. */
    private void recordPing(long ms) {
        // With no meter configured, round trips are not kept anywhere.
        if (ping == null) {
            return;
        }
        try {
            ping.record(ms);
        } catch (Throwable t) {
            log.debug(() -> "ping not recorded: " + t);
        }
    }

    /** Maps a status + body onto an outcome. */
    private <T> ApiResult<T> classify(Call<T> call, HttpResponse<String> response, int status, String body) {
        // For example, a 200 whose body parses but fails the endpoint's wellFormed check becomes
        // UNSUPPORTED with status 200.
        if (status >= 200 && status < 300) {
            T parsed = Json.fromJson(body, call.type());
            // A 2xx that isn't this endpoint's answer (captive portal, wrong
            // base path) doesn't parse: it is "not there".
            return parsed != null && call.wellFormed().test(parsed)
                ? ApiResult.ok(parsed, status)
                : ApiResult.failure(Outcome.UNSUPPORTED, status, null, null);
        }
        // Redirects are not followed; only the target's origin is reported.
        if (status >= 300 && status < 400) {
            // The Location header is reduced to its origin; the body and any error envelope are
            // not read for 3xx.
            return ApiResult.redirect(status, locationOrigin(response));
        }

        // Parsed before the 429 check, but a rate-limited result carries only the status and
        // Retry-After, not the code or message.
        ErrorBody.Detail error = errorOf(body);
        String code = error == null ? null : error.code();
        String message = error == null ? null : error.message();

        // Handled ahead of the switch, so a 429 is always rate-limited whatever its body says.
        if (status == 429) {
            return ApiResult.rateLimited(status, retryAfterSec(response));
        }

        Outcome outcome = switch (status) {
            case 400 -> Outcome.BAD_REQUEST;
            case 401 -> Outcome.UNAUTHORIZED;
            // For example, a 403 with code "account_disabled" gives ACCOUNT_DISABLED, a 403 HTML
            // page gives UNSUPPORTED, and a 403 envelope with any other code gives SERVER_ERROR.
            case 403 -> "account_disabled".equals(code) ? Outcome.ACCOUNT_DISABLED
                : "commands_disabled".equals(code) ? Outcome.COMMANDS_DISABLED
                : error == null ? Outcome.UNSUPPORTED // no Kordon envelope: a proxy/host, not the API
                : Outcome.SERVER_ERROR;
            case 404, 405 -> Outcome.UNSUPPORTED; // wrong URL or wrong verb
            case 413 -> Outcome.TOO_LARGE;
            // A 422 counts as an invalid value only with a Kordon error body;
            // without one, it came from a proxy or host, not the API.
            case 422 -> error == null ? Outcome.UNSUPPORTED : Outcome.INVALID_VALUE;
            // For example, a 409 without an envelope gives UNSUPPORTED and with one gives
            // SERVER_ERROR. Every 5xx, and any status below 200, follows the same test.
            default -> status < 500 && error == null ? Outcome.UNSUPPORTED : Outcome.SERVER_ERROR;
        };
        // Code and message are null when the body was not an envelope with a code.
        return ApiResult.failure(outcome, status, code, message);
    }

    private <T> Attempt<T> failed(Call<T> call, Throwable error, long started) {
        Throwable cause = unwrap(error);
        // Both the transport's header timeout and the cap's TimeoutException from orTimeout map to
        // TIMEOUT.
        boolean timeout = cause instanceof HttpTimeoutException || cause instanceof TimeoutException;
        // A timeout is never treated as stale, so a slow server is not hit a second time.
        boolean stale = !timeout && isStale(cause);
        log.debug(() -> "POST " + call.path() + " → " + (timeout ? "timeout" : cause.getClass().getSimpleName())
            + " in " + millis(started) + " ms" + (stale ? " (stale connection)" : ""));
        // -1 marks "no round trip", which attempt() relies on to skip recordPing.
        return new Attempt<>(
            ApiResult.noAnswer(timeout ? Outcome.TIMEOUT : Outcome.NETWORK), stale, -1);
    }

    /**
     * True when the failure is what reusing a dead pooled connection looks
     * like — worth one retry. Matched by type, with a message-keyword fallback
     * for the cases that surface as a plain message; at most ten causes deep.
     */
    static boolean isStale(Throwable error) {
        Throwable t = error;
        // The depth limit also bounds the walk when a cause chain loops back on itself.
        for (int depth = 0; t != null && depth < 10; depth++, t = t.getCause()) {
            // Causes are checked outermost first, so a timeout found before any stale marker wins.
            if (t instanceof HttpTimeoutException) {
                return false; // a slow server is not a stale reused connection
            }
            // Either of these, found at any depth up to ten, marks the failure as worth one retry.
            if (t instanceof ConnectException || t instanceof EOFException) {
                return true;
            }
            String m = t.getMessage();
            if (m != null) {
                String s = m.toLowerCase(Locale.ROOT);
                // Lowercased with Locale.ROOT, so the keyword match is case-insensitive and
                // independent of the default locale.
                if (s.contains("header parser received no bytes") || s.contains("connection reset")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A failure inside a completion stage arrives wrapped; the stale/timeout
     * classification must look through the wrapper.
     */
    private static Throwable unwrap(Throwable error) {
        Throwable t = error;
        // Stops at a wrapper that has no cause and returns the wrapper itself, which then
        // classifies as NETWORK.
        while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    /** The Kordon error body, only when the body is one with a code; otherwise null. */
    private static ErrorBody.Detail errorOf(String body) {
        // The '{' must be the very first character. A body with leading whitespace, or an HTML or
        // plain-text body, is treated as having no envelope without parsing.
        if (body == null || body.isBlank() || body.charAt(0) != '{') {
            return null;
        }
        ErrorBody parsed = Json.fromJson(body, ErrorBody.class);
        // An envelope whose error has a message but no code counts as none. For example, a 422
        // with only a message classifies as UNSUPPORTED.
        return parsed != null && parsed.error() != null && parsed.error().code() != null
            ? parsed.error() : null;
    }

    /**
     * Whole seconds from {@code Retry-After}, clamped to 0..3600; {@code 0}
     * when absent or not a number of seconds.
     */
    static int retryAfterSec(HttpResponse<?> response) {
        // Header names are matched case-insensitively by HttpHeaders, so "Retry-After" in any
        // casing is found.
        String value = response.headers().firstValue("retry-after").orElse(null);
        if (value == null) {
            return 0;
        }
        try {
            // For example, "7200" gives 3600, "-5" gives 0 and " 30 " gives 30. A number beyond
            // long range throws NumberFormatException and gives 0.
            return (int) Math.max(0, Math.min(3600, Long.parseLong(value.trim())));
        } catch (NumberFormatException notSeconds) {
            return 0; // the HTTP-date form is ignored
        }
    }

    /**
     * The redirect target as {@code scheme://host:port}, resolved against the
     * request URI (a relative {@code Location} is valid), or {@code null} when
     * absent or unreadable.
     */
    static String locationOrigin(HttpResponse<?> response) {
        String location = response.headers().firstValue("location").orElse(null);
        if (location == null || location.isBlank()) {
            return null;
        }
        try {
            // A relative Location such as "/next" resolves against the request URI. The path and
            // query are then dropped, leaving only scheme, host and an explicit port.
            URI target = response.request().uri().resolve(location.trim());
            // A target with no scheme or no host, such as an opaque "mailto:" URI, gives null
            // rather than a partial origin.
            if (target.getScheme() == null || target.getHost() == null) {
                return null;
            }
            // Only the scheme is lowercased; the host is kept as written. Port -1 means none was
            // given, so a default port is left out.
            return target.getScheme().toLowerCase(Locale.ROOT)
                + "://" + target.getHost() + (target.getPort() == -1 ? "" : ":" + target.getPort());
        } catch (IllegalArgumentException malformed) {
            // Thrown by resolve for a Location that is not valid URI syntax.
            return null;
        }
    }

    /**
     * What goes to the log: the body with tokens and IP addresses masked,
     * bounded in size.
     */
    static String preview(String body) {
        // The literal "null" lets the log show an absent body apart from an empty one.
        if (body == null) {
            return "null";
        }
        // Masking runs before truncation, so a token or address straddling the 512-character cut
        // is already masked.
        String masked = maskIps(Tokens.maskAll(body));
        return masked.length() > LOG_BODY_MAX
            ? masked.substring(0, LOG_BODY_MAX) + "…"
            : masked;
    }

    /**
     * Contains no digit, dot or colon, so the later passes can never match inside a mask already
     * inserted.
     */
    static final String IP_MASK = "<ip>";

    /**
     * Group 1 keeps the key and its spacing; any quoted value is replaced, including a hostname or
     * an empty string.
     */
    private static final Pattern IP_FIELD =
        Pattern.compile("(\"ip\"\\s*:\\s*)\"[^\"]*\"");
    private static final Pattern IPV4 =
        Pattern.compile(
            "(?<![0-9.])[0-9]{1,3}(?:\\.[0-9]{1,3}){3}(?![0-9.])");
    /** IPv6-shaped candidates; {@link #maskIps} decides which are addresses. */
    private static final Pattern IPV6 =
        Pattern.compile(
            "(?i)(?<![0-9a-f:])[0-9a-f]{0,4}(?::[0-9a-f]{0,4}){2,7}(?![0-9a-f:])");

    /**
     * Masks the value of every {@code "ip"} field, every dotted IPv4 address
     * and every IPv6-looking address in the text.
     */
    static String maskIps(String text) {
        // The field pass runs first, so an "ip" value is masked even when it is not shaped like an
        // address.
        String s = IP_FIELD.matcher(text).replaceAll("$1\"" + IP_MASK + "\"");
        s = IPV4.matcher(s).replaceAll(IP_MASK);
        Matcher v6 = IPV6.matcher(s);
        StringBuilder out = new StringBuilder(s.length());
        // For example, "fe80::1" is masked for its "::" and "1:2:3:4:5" for its four colons, while
        // "10:30:00" has two colons and is appended unchanged.
        while (v6.find()) {
            String candidate = v6.group();
            // Masked only with a double colon or at least four colons, so a
            // "10:30:00" timestamp stays readable.
            boolean address = candidate.contains("::")
                || candidate.chars().filter(c -> c == ':').count() >= 4;
            // quoteReplacement keeps both the mask and the unchanged candidate literal in the
            // replacement.
            v6.appendReplacement(out,
                Matcher.quoteReplacement(address ? IP_MASK : candidate));
        }
        v6.appendTail(out);
        return out.toString();
    }

    private static long millis(long startedNanos) {
        // Integer division truncates, so 1.9 ms of elapsed time reports as 1.
        return (System.nanoTime() - startedNanos) / 1_000_000;
    }
}
