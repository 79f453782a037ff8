/*
 * Checks that a webhook call built by Client202WebHookBuilder puts its pending future into the
 * shared map before the webservice function runs. The webservice lambda acts as the receiver: it
 * removes the entry under the key built from the call's correlation and request ids. The test
 * fails if that removal found nothing.
 */
package com.lanvebex.createMBOM;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.LogUtil;
import com.lanvebex.restWebServicesBase.helpers.Utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/**
 * The pending future of a webhook call is in the shared map before the call goes out.
 */
class Client202WebHookBuilderTest {

	@Test
	void receiverAnsweringBeforeTheCallReturnsFindsThePendingFuture() {
		// Every method of this proxy request returns null, so WebServiceContext4App finds no
		// X-Correlation-Id header and makes a random correlation id.
		var request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null);
		var app = new WebServiceContext4App(request, LogUtil.startConcurrentLogContext(request, "test"));
		// The builder and the receiver lambda share this same map, so the lambda sees whatever the
		// builder put there before calling it.
		Map<String, CompletableFuture<Long>> pendingFutures = new ConcurrentHashMap<>();
		// Holds what the receiver's remove returned; null here means the entry was not yet in the
		// map when the call went out.
		var foundByReceiver = new CompletableFuture<CompletableFuture<Long>>();

		Client202WebHookBuilder.create(app, "http://localhost/resultReceiver", null, null)
				.updatingPendingFuturesMap(pendingFutures)
				.webservice(meta -> {
					// the receiver takes the entry as soon as the webhook fires
					foundByReceiver.complete(pendingFutures.remove(Utils.generateKeyFromStringArgs(meta.correlationId(), meta.requestId())));
					return CompletableFuture.completedFuture(Response.accepted().build());
				})
				.toMap();

		// join waits until the receiver has run; assertNotNull then fails if the entry was missing
		// at that moment.
		assertNotNull(foundByReceiver.join());
	}
}
