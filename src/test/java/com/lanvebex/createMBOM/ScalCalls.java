/*
 * Helpers that call the started server's scal endpoints on localhost:8080 through java.net.http,
 * used by the IT classes. call sends a JSON body and Basic authentication for the given user.
 * startJob, acceptedJob, latestStatus and jobInAllStatus build on call and assert the expected
 * HTTP status, so a wrong status fails the test with the body as its message. awaitServer and
 * awaitEnd poll every 500 ms until the server answers or a job reaches COMPLETED or FAILED.
 */
package com.lanvebex.createMBOM;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

/**
 * Calls of the started server, as the README's curl examples make them.
 */
final class ScalCalls {
	private static final String BASE = "http://localhost:8080/3dspace/resources/dsmfg/private/V0/scal";
	/**
	 * One HttpClient is reused by every call.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	static final ObjectMapper JSON = new ObjectMapper();

	private ScalCalls() {
	}

	static HttpResponse<String> call(String user, String method, String pathAndQuery, String json)
			throws IOException, InterruptedException {
		// Content-Type is set on every request, including GET requests that carry no body.
		var request = HttpRequest.newBuilder(URI.create(BASE + pathAndQuery)).header("Content-Type", "application/json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		// With a null user no Authorization header is sent, which is the case notSignedInIsRefused
		// checks.
		if (user != null) {
			// Example: user alice becomes Basic over the bytes of alice:any; the password part is
			// always any.
			var credentials = (user + ":any").getBytes(StandardCharsets.UTF_8);
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials));
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> startJob(String user, String query, String mfgItemId, String productId)
			throws IOException, InterruptedException {
		// The mfg item id fills both rootMfgItemID and topRootMfgItemPID, and the prefix is always
		// MI-.
		var payload = "{\"rootMfgItemID\":\"%s\",\"rootProductID\":\"%s\",\"topRootMfgItemPID\":\"%s\",\"prefix\":\"MI-\"}"
				.formatted(mfgItemId, productId, mfgItemId);
		return call(user, "POST", "/createMBOM" + query, payload);
	}

	/** The correlation id of a job that was accepted. */
	static String acceptedJob(HttpResponse<String> response) throws IOException {
		assertEquals(202, response.statusCode(), response.body());
		// get returns null for a missing field, so a 202 body without correlationId throws
		// NullPointerException here.
		return JSON.readTree(response.body()).get("correlationId").asText();
	}

	static JsonNode latestStatus(String user, String correlationId) throws IOException, InterruptedException {
		var response = call(user, "POST", "/getStatus", "{\"correlationId\":\"%s\"}".formatted(correlationId));
		assertEquals(200, response.statusCode(), response.body());
		return JSON.readTree(response.body());
	}

	static Optional<JsonNode> jobInAllStatus(String user, String query, String correlationId)
			throws IOException, InterruptedException {
		var response = call(user, "GET", "/getAllStatus" + query, null);
		assertEquals(200, response.statusCode(), response.body());
		// Returns the first entry with that correlation id. It returns empty when none matches,
		// which lets awaitEnd keep polling through orElse(null).
		for (var job : JSON.readTree(response.body())) {
			if (job.get("correlationId").asText().equals(correlationId)) {
				return Optional.of(job);
			}
		}
		return Optional.empty();
	}

	/**
	 * A supplier that may throw the checked exceptions of call, so awaitEnd can take lambdas that
	 * use it.
	 */
	interface Call<T> {
		T get() throws IOException, InterruptedException;
	}

	/** Polls for at most 60 seconds until the job's status is COMPLETED or FAILED. */
	static JsonNode awaitEnd(Call<JsonNode> status) throws IOException, InterruptedException {
		// 120 tries with 500 ms sleeps make the 60 seconds. A null node, as from jobInAllStatus
		// before the job appears, counts as not ended.
		for (int i = 0; i < 120; i++) {
			var node = status.get();
			// matches needs the whole status text to match, so only exactly COMPLETED or FAILED
			// ends the wait.
			if (node != null && node.get("status").asText().matches("COMPLETED|FAILED")) {
				return node;
			}
			Thread.sleep(500);
		}
		throw new AssertionError("job did not end");
	}

	/** Waits for at most 120 seconds until the server answers. */
	static void awaitServer() throws InterruptedException {
		// 240 tries at 500 ms make 120 seconds. A non-200 answer also means wait, not only a
		// refused connection.
		for (int i = 0; i < 240; i++) {
			try {
				if (call("probe", "GET", "/getAllStatus", null).statusCode() == 200) {
					return;
				}
			} catch (IOException e) {
				// not listening yet
			}
			Thread.sleep(500);
		}
		throw new AssertionError("server did not start");
	}
}
