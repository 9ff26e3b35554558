/*
 * Holds the two java.net.http clients the plugin talks to the panel through: one for the login
 * path and one for everything else, each on its own executor, both built the same way (HTTP/1.1,
 * redirects never followed, the outbound proxy's selector when one is in use). post sends one JSON
 * body with the key as a Bearer token and the User-Agent, adds the proxy's prebuilt Basic header
 * when credentials are configured, and hands back the client's own future untouched. A 407 answer
 * or a refused tunnel while a proxy is in use runs the proxy-rejected callback. close stops both
 * clients at once.
 */
package com.rallavel.plugin.common.http;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * The HTTP layer under {@link HttpKordonApi}: a POST of a JSON body to the panel, answered with the
 * raw response. Statuses, redirects and failures are left to the caller to classify; the only thing
 * judged here is whether the outbound proxy turned the request away, which the console is told
 * through the proxy-rejected callback.
 */
public final class HttpTransport {

    /**
     * Which client carries a request. Login checks hold a player at the door, so they get a client
     * and threads of their own and never queue behind heartbeats, syncs or commands.
     */
    public enum Channel {
        /** The login check. */
        LOGIN,
        /** Heartbeat, sync, lists and lookup. */
        BACKGROUND
    }

    /** The status an HTTP proxy answers when it wants (other) credentials. */
    static final int PROXY_AUTHENTICATION_REQUIRED = 407;

    /**
     * How the JDK client words a CONNECT the proxy refused with a status other than 407 (a 407 comes
     * back as an ordinary response instead).
     */
    static final String TUNNEL_FAILED = "tunnel failed";

    private final String userAgent;
    private final HttpClient login;
    private final HttpClient background;
    /** The {@code Proxy-Authorization} value, null when no proxy credentials are configured. */
    private final String proxyAuthorization;
    /** Whether requests go through the outbound proxy at all; only then can it reject them. */
    private final boolean proxied;
    private final Runnable proxyRejected;

    /**
     * @param userAgent          sent on every request
     * @param loginExecutor      runs the login client's work and completions
     * @param backgroundExecutor runs the other client's work and completions
     * @param proxy              the outbound proxy, {@link OutboundProxy#NONE} for a direct connection
     * @param proxyRejected      run each time the proxy refuses a request (a 407 or a refused
     *                           tunnel); the caller throttles what it prints
     */
    public HttpTransport(String userAgent, Executor loginExecutor, Executor backgroundExecutor,
                         OutboundProxy proxy, Runnable proxyRejected) {
        this.userAgent = Objects.requireNonNull(userAgent, "userAgent");
        Objects.requireNonNull(proxy, "proxy");
        this.login = client(Objects.requireNonNull(loginExecutor, "loginExecutor"), proxy);
        this.background = client(Objects.requireNonNull(backgroundExecutor, "backgroundExecutor"), proxy);
        // applyTo installs the selector only for a configured, valid proxy; the same test decides
        // whether a 407 can be the proxy's.
        this.proxied = proxy.configured() && !proxy.invalid();
        // The JDK client sends this header to the proxy only (on the CONNECT of an https request),
        // and drops it where its disabled-schemes properties forbid Basic: that is the refusal
        // OutboundProxy.loginBlockedBy predicts and the callback's line names.
        this.proxyAuthorization = proxy.authorization();
        this.proxyRejected = proxyRejected == null ? () -> { } : proxyRejected;
    }

    /** One client: its own executor, never following a redirect, through the proxy when one is set. */
    private static HttpClient client(Executor executor, OutboundProxy proxy) {
        HttpClient.Builder builder = HttpClient.newBuilder()
                .executor(executor)
                // HttpKordonApi reports a 3xx with its target instead of following it.
                .followRedirects(HttpClient.Redirect.NEVER)
                // Plain keep-alive connections, and no h2c upgrade attempt on a plain-HTTP panel;
                // HttpKordonApi's stale-connection retry is written for these connections.
                .version(HttpClient.Version.HTTP_1_1);
        proxy.applyTo(builder);
        return builder.build();
    }

    /**
     * POSTs {@code json} to {@code uri} on the channel's client with {@code token} as a Bearer key.
     * {@code timeout} bounds the wait for the response headers. The returned future is the client's
     * own, so cancelling it aborts the exchange; it fails the way the client fails (timeouts,
     * refused connections), and a request that cannot be built throws here.
     */
    public CompletableFuture<HttpResponse<String>> post(Channel channel, URI uri, String token, String json,
                                                        Duration timeout) {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(timeout)
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        if (proxyAuthorization != null) {
            request.header("Proxy-Authorization", proxyAuthorization);
        }
        HttpClient client = channel == Channel.LOGIN ? login : background;
        CompletableFuture<HttpResponse<String>> sent =
                client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (proxied) {
            // A side stage: the caller keeps the client's future, so its cancel still reaches the
            // exchange.
            sent.whenComplete((response, error) -> {
                if (response != null ? response.statusCode() == PROXY_AUTHENTICATION_REQUIRED : tunnelRefused(error)) {
                    proxyRejected.run();
                }
            });
        }
        return sent;
    }

    /** Stops both clients now; anything still in flight fails. */
    public void close() {
        // shutdownNow rather than close: close waits for every exchange without a bound, and stop
        // has already given the final sync its budget.
        try {
            login.shutdownNow();
        } finally {
            background.shutdownNow();
        }
    }

    /** Whether a failure is the proxy refusing the CONNECT of an https request. */
    private static boolean tunnelRefused(Throwable error) {
        Throwable t = error;
        // Wrapped in a CompletionException at least once; a short walk bounds a looping chain.
        for (int depth = 0; t != null && depth < 10; depth++, t = t.getCause()) {
            String m = t.getMessage();
            if (m != null && m.toLowerCase(Locale.ROOT).contains(TUNNEL_FAILED)) {
                return true;
            }
        }
        return false;
    }
}
