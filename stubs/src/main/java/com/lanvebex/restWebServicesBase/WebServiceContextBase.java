// Stand-in for the platform library restWebServicesBase: the per-request context (request, log context, correlation id, propagated entries).
package com.lanvebex.restWebServicesBase;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class WebServiceContextBase {
	private final HttpServletRequest httpRequest;
	private final LogContext logContext;
	private final String correlationId;
	private final Map<String, Object> propagated = new ConcurrentHashMap<>();

	public WebServiceContextBase(HttpServletRequest httpRequest, LogContext logContext) {
		this.httpRequest = httpRequest;
		this.logContext = logContext;
		this.correlationId = Optional.ofNullable(httpRequest.getHeader("X-Correlation-Id"))
				.orElseGet(() -> UUID.randomUUID().toString());
		logContext.setCorrelationId(correlationId);
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	public LogContext getLogContext() {
		return logContext;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	@SuppressWarnings("unchecked")
	public <T> Optional<T> getPropagated(String key) {
		return Optional.ofNullable((T) propagated.get(key));
	}

	/**
	 * Stores the entries in this context, where the work started by the supplier reads them.
	 */
	public <T> CompletableFuture<T> withCtxPropagationAsync(Map<String, Object> entries,
			Supplier<CompletableFuture<T>> supplier) {
		propagated.putAll(entries);
		return supplier.get();
	}
}
