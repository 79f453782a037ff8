/*
 * Runs CreateMBOMNotifService against an in-process HTTP server that records every notification
 * body. The server answers statusCode 0 once any received body has mentioned PUSH_NOTIFICATIONID,
 * and 1 before that. It starts on a free port before each test and its URL is published through
 * the serviceURL.3dnotification system property; after each test both are removed again. The test
 * checks the order of three posts: the UI notification, the registration, and the same UI
 * notification once more.
 */
package com.lanvebex.createMBOM;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.restWebServicesBase.JsonbService;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Env;
import com.lanvebex.restWebServicesBase.serviceDiscovery.RegistryClientFactory;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;
import com.lanvebex.restWebServicesBase.serviceDiscovery.TenantWithEnv;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A notification server on this machine refuses UI notifications until the app's notification id
 * is registered.
 */
class CreateMBOMNotifServiceTest {
	/**
	 * A CopyOnWriteArrayList, because the server's handler thread appends while the test thread
	 * reads the list.
	 */
	private final List<String> received = new CopyOnWriteArrayList<>();
	private HttpServer server;

	@BeforeEach
	void startNotificationServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back through getAddress when the
		// property is set.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/notif/api/notify", exchange -> {
			var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			received.add(body);
			// Registration is judged over every body received so far, including this one, so the
			// registration post itself gets 0, and so does every later post.
			var registered = received.stream().anyMatch(sent -> sent.contains("PUSH_NOTIFICATIONID"));
			// Example: the first post holds no PUSH_NOTIFICATIONID, so its answer is
			// [{"statusCode":1}].
			var answer = ("[{\"statusCode\":" + (registered ? 0 : 1) + "}]").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.setProperty("serviceURL.3dnotification", "http://localhost:%d/notif".formatted(server.getAddress().getPort()));
	}

	@AfterEach
	void stopNotificationServer() {
		server.stop(0);
		System.clearProperty("serviceURL.3dnotification");
	}

	@Test
	void refusedFirstSendRegistersTheKeysAndResendsOnce() {
		var registry = new ServiceURLRegistry("OnPremise", new RegistryClientFactory().getRegistryClient());
		var service = new CreateMBOMNotifService(new JsonbService(), new TenantWithEnv("OnPremise", Env.ON_PREMISE),
				null, registry, Map.of("en", Map.of("createMBOM.job.completed", "MBOM of {MFG_TITLE} created")));

		service.sendNotification(CreateMBOMNotifService.NotifMsg.CM_COMPLETED, "Bike assembly", "alice");

		// Expected sequence: the first post is the UI notification and is refused with 1; the
		// second carries the notification id and gets 0; the third repeats the first one exactly.
		assertEquals(3, received.size());
		assertEquals(received.get(0), received.get(2));
		assertEquals(List.of(true, false, true), received.stream().map(sent -> sent.contains("NOTIF_UI")).toList());
		assertEquals(List.of(false, true, false),
				received.stream().map(sent -> sent.contains("PUSH_NOTIFICATIONID")).toList());
	}
}
