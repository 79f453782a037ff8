// Stand-in for the platform library restWebServicesBase.auth: calls a service with its stored cookies, else through the fallback, and keeps the cookies the answer sets.
package com.lanvebex.restWebServicesBase.auth;

import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;

import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

public class WebServiceCallerWithCookieManagement {
	private final ConcurrentCookieMap cookies;

	public WebServiceCallerWithCookieManagement(ConcurrentCookieMap cookies) {
		this.cookies = cookies;
	}

	public CompletableFuture<Response> callHttpEndpoint(Service service,
			Function<List<Cookie>, CompletableFuture<Response>> callWithCookies,
			Supplier<CompletableFuture<Response>> fallbackCall) {
		var stored = cookies.get(service);
		var call = stored == null || stored.isEmpty() ? fallbackCall.get() : callWithCookies.apply(stored);
		return call.thenApply(response -> {
			if (!response.getCookies().isEmpty()) {
				cookies.put(service, List.copyOf(response.getCookies().values()));
			}
			return response;
		});
	}
}
