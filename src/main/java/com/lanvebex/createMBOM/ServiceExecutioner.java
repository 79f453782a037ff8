/*
 * Builds and sends one JSON POST to a service with the JAX-RS reactive client. Callers add items,
 * and optionally a ticket and headers, then call invoke. The whole item list is serialized with
 * Jackson as a single JSON array in insertion order and becomes the request body. The no-argument
 * invoke returns the raw Response future, while the two-argument invoke parses the body into a
 * HashMap typed by the classes passed in. Nothing is reset after invoke, so a second invoke
 * resends every item added so far.
 */
package com.lanvebex.createMBOM;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapLikeType;
import com.lanvebex.restWebServicesBase.RestClientHelper;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

class ServiceExecutioner<U, V> {

    private final ObjectMapper objectMapper;
    private final Client client;
    /**
     * With no items added, the body is the empty JSON array [].
     */
    private List<U> items;
    private String serviceURL;
    private MultivaluedMap<String, Object> headers;

    public ServiceExecutioner(String serviceURL, ObjectMapper objectMapper, Client client) {
        this.serviceURL = serviceURL;
        items = new ArrayList<>();
        headers = new MultivaluedHashMap<>();
        this.objectMapper = objectMapper;
        this.client = client;
    }

    private ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    private Client getClient() {
        return client;
    }

    public ServiceExecutioner<U, V> addItem(U item) {
        items.add(item);
        return this;
    }

    public ServiceExecutioner<U, V> addItems(List<U> list) {
        items.addAll(list);
        return this;
    }

    /**
     * A null ticket leaves the URL unchanged. Each non-null call rewrites the current URL, so
     * calling this twice applies RestClientHelper.appendProxyTicket twice.
     */
    public ServiceExecutioner<U, V> withTicket(String ticket) {
        if (ticket != null) {
            this.serviceURL = RestClientHelper.appendProxyTicket(this.serviceURL, ticket);
        }
        return this;
    }

    /**
     * Uses Map.putAll, so a key passed again replaces the earlier value list rather than adding to
     * it.
     */
    public ServiceExecutioner<U, V> havingHeaders(MultivaluedMap<String, Object> headerMap) {
        headers.putAll(headerMap);
        return this;
    }

    public CompletableFuture<Response> invoke() {
        // Fails with NullPointerException before any request is built if the constructor received
        // a null URL.
        Objects.requireNonNull(serviceURL);
        Objects.requireNonNull(headers);
        String requestString = null;
        try {
            requestString = getObjectMapper().writeValueAsString(items);
        } catch (JsonProcessingException e) {
            // A serialization error is returned as a failed future instead of being thrown, so
            // callers see every failure through the future.
            return CompletableFuture.failedFuture(e);
        }
        return getClient()
                .target(serviceURL)
                .request(MediaType.APPLICATION_JSON)
                .headers(headers)
                .rx()
                .post(Entity.json(requestString))
                .toCompletableFuture();
    }

    public CompletableFuture<Map<U, V>> invoke(Class<U> keyClass, Class<? extends V> valueClass) {
        Objects.requireNonNull(serviceURL);
        Objects.requireNonNull(headers);
        String requestString = null;
        try {
            requestString = getObjectMapper().writeValueAsString(items);
        } catch (JsonProcessingException e) {
            return CompletableFuture.failedFuture(e);
        }
        return getClient()
                .target(serviceURL)
                .request(MediaType.APPLICATION_JSON)
                .headers(headers)
                .rx()
                .post(Entity.json(requestString))
                .toCompletableFuture()
                .thenApply(response -> {
                    // The status is not checked here; whatever body came back is parsed as the
                    // map.
                    String str = response.readEntity(String.class);
                    Map<U, V> responseBody = null;
                    ObjectMapper objectMapper = getObjectMapper();
                    // Builds the target type at run time from the passed classes. For example,
                    // String and Integer turn a body of {"a":1} into a map from a to 1.
                    MapLikeType mapType = objectMapper.getTypeFactory().constructMapLikeType(HashMap.class, keyClass, valueClass);
                    try {
                        responseBody = objectMapper.readValue(str, mapType);
                    } catch (IOException e) {
                        // Wrapping the error in RuntimeException makes a malformed body complete
                        // the returned future exceptionally.
                        throw new RuntimeException(e);
                    }
                    return responseBody;
                });
    }

}
