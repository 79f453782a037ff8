/*
 * Runs a web service call that answers later: the request carries a reply URL, and the result
 * arrives through a shared map of pending futures and a database table. Callers use create, then
 * webservice and updatingPendingFuturesMap, then one of toDto, toMap or toType; both setters must
 * come before that terminal call, since execute uses both fields. The terminal call registers a
 * future keyed by correlation and request id, sends the request, waits for that future to yield a
 * response row id, loads that row's JSON text through ResponseRepository and binds it with Jsonb.
 */
package com.lanvebex.createMBOM;

import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.helpers.ReplyTo;
import com.lanvebex.restWebServicesBase.helpers.Utils;
import com.lanvebex.restWebServicesBase.jmsHelper.ReplyMessageMeta;

import jakarta.json.bind.Jsonb;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.sql.DataSource;

final class Client202WebHookBuilder {
    private final WebServiceContext4App webServiceContext4App;
    private final String resultReceiverURL;
    private final DataSource dataSource;
    private final Jsonb jsonb;
    /**
     * This class only adds entries to this map and removes them on failure; it never completes one
     * normally.
     */
    private Map<String, CompletableFuture<Long>> pendingFutures;
    private Function<ReplyMessageMeta<ReplyTo>, CompletableFuture<Response>> webserviceCallFn;

    private Client202WebHookBuilder(WebServiceContext4App webServiceContext4App, String resultReceiverURL, DataSource dataSource, Jsonb jsonb) {
        this.webServiceContext4App = webServiceContext4App;
        this.resultReceiverURL = resultReceiverURL;
        this.dataSource = dataSource;
        this.jsonb = jsonb;
    }

    public static Client202WebHookBuilder create(WebServiceContext4App webServiceContext4App, String resultReceiverURL, DataSource dataSource, Jsonb jsonb) {
        return new Client202WebHookBuilder(webServiceContext4App, resultReceiverURL, dataSource, jsonb);
    }

    public Client202WebHookBuilder webservice(Function<ReplyMessageMeta<ReplyTo>, CompletableFuture<Response>> webserviceCallFn) {
        this.webserviceCallFn = webserviceCallFn;
        return this;
    }

    public Client202WebHookBuilder updatingPendingFuturesMap(Map<String, CompletableFuture<Long>> pendingFutures) {
        this.pendingFutures = pendingFutures;
        return this;
    }

    private CompletableFuture<String> execute() {
        ReplyMessageMeta<ReplyTo> meta = createReplyMeta(webServiceContext4App, resultReceiverURL);
        // The call is passed as a supplier so that waitForResponseIdFromWebHook can register the
        // future before the request is sent.
        return waitForResponseIdFromWebHook(meta, () -> webserviceCallFn.apply(meta))
                .thenApply(this::retrieveResponseFromDB);
    }

    public <T> CompletableFuture<T> toDto(Class<T> responseClass) {
        return execute().thenApply(responseBody -> jsonb.fromJson(responseBody, responseClass));
    }

    public CompletableFuture<Map<String, Object>> toMap() {
        return execute().thenApply(responseBody -> jsonb.fromJson(responseBody, Map.class));
    }

    /**
     * Takes a full Type so that generic targets such as a parameterized List can be bound, which a
     * Class alone cannot express.
     */
    public <T> CompletableFuture<T> toType(final Type type) {
        return execute().thenApply(responseBody -> jsonb.fromJson(responseBody, type));
    }


    private ReplyMessageMeta<ReplyTo> createReplyMeta(WebServiceContext4App app, String resultReceiverURL) {
        final String correlationId = app.getCorrelationId();
        // A new random request id on every execute keeps the map key distinct even when many calls
        // share one correlation id.
        final String requestId = UUID.randomUUID().toString();
        return new ReplyMessageMeta<>(correlationId, requestId, ReplyTo.url(resultReceiverURL));
    }

    /**
     * A new repository is opened on each call. The Optional is empty both when no row has this id
     * and when the query threw SQLException, which the repository prints and swallows; either way
     * the future fails here.
     */
    private String retrieveResponseFromDB(long responseId) {
        ResponseRepository responseRepository = new ResponseRepository(dataSource);
        return responseRepository.getResponseHavingId(responseId)
                .orElseThrow(() -> new RuntimeException("Couldn't get response"));
    }

    private CompletableFuture<Long> waitForResponseIdFromWebHook(ReplyMessageMeta<ReplyTo> meta, Supplier<CompletableFuture<Response>> invocation) {
        CompletableFuture<Long> responseIdCompletableFuture = new CompletableFuture<>();
        String responseIdCompletableFutureKey = Utils.generateKeyFromStringArgs(meta.correlationId(), meta.requestId());
        pendingFutures.put(responseIdCompletableFutureKey, responseIdCompletableFuture);
        invocation.get()
                .thenApply(Response::getStatus)
                .thenAccept(status -> {
                    // Only 202 counts as success. Any other status, such as 200 or 500, removes
                    // the entry and fails the future at once.
                    if (status != 202) {
                        CompletableFuture<Long> future = pendingFutures.remove(responseIdCompletableFutureKey);
                        future.completeExceptionally(new IllegalStateException("webservice call failed with status:" + status));
                    }
                }).exceptionally(e -> {
                    CompletableFuture<Long> future = pendingFutures.remove(responseIdCompletableFutureKey);
                    // remove returns null once the entry has already been taken out, so the local
                    // reference is used instead. completeExceptionally does nothing if the future
                    // is already done.
                    if (future == null) {
                        future = responseIdCompletableFuture;
                    }
                    future.completeExceptionally(new RuntimeException("Some unknown error occured: ", e));
                    return null;
                });
        // Returned before the call finishes. After a 202 it stays pending until another holder of
        // the map completes it with the response row id.
        return responseIdCompletableFuture;
    }

}
