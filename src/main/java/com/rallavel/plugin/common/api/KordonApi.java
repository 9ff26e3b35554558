/*
 * Declares the asynchronous client for the login, heartbeat, sync, lists and lookup calls. Each
 * call takes a request record and returns a future of an ApiResult wrapping the matching response
 * record. Implementations must supply the five abstract methods; only the two-argument heartbeat
 * has a default.
 */
package com.rallavel.plugin.common.api;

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
import com.rallavel.plugin.common.install.Credentials;

import java.util.concurrent.CompletableFuture;

/**
 * The five keyed endpoints. Each call completes with an {@link ApiResult}.
 */
public interface KordonApi {

    CompletableFuture<ApiResult<LoginResponse>> login(LoginRequest request);

    CompletableFuture<ApiResult<HeartbeatResponse>> heartbeat(HeartbeatRequest request);

    /**
     * Heartbeat against the given credentials. The default ignores them and sends the plain
     * heartbeat.
     */
    default CompletableFuture<ApiResult<HeartbeatResponse>> heartbeat(HeartbeatRequest request, Credentials with) {
        // An implementation that doesn't override this overload uses whatever credentials the
        // one-argument heartbeat uses, so callers can't count on the passed Credentials reaching
        // the request.
        return heartbeat(request);
    }

    CompletableFuture<ApiResult<SyncResponse>> sync(SyncRequest request);

    CompletableFuture<ApiResult<ListsResponse>> lists(ListsRequest request);

    CompletableFuture<ApiResult<LookupResponse>> lookup(LookupRequest request);
}
