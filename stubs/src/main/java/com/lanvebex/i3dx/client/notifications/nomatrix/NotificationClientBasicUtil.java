// Stand-in for the notification client library: posts a notification JSON and returns the answer body.
package com.lanvebex.i3dx.client.notifications.nomatrix;

import com.lanvebex.i3dx.client.notifications.exception.NotifException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public final class NotificationClientBasicUtil {
	private NotificationClientBasicUtil() {
	}

	public static String sendNotification(NotifConf conf, String message) throws NotifException {
		var client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(conf.getHttpTimeout())).build();
		var request = HttpRequest.newBuilder(URI.create(conf.getWebserviceURL()))
				.timeout(Duration.ofMillis(conf.getTimeout()))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(message))
				.build();
		try {
			var response = client.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				throw new NotifException("notification service answered " + response.statusCode(), null);
			}
			return response.body();
		} catch (IOException e) {
			throw new NotifException("notification call failed", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new NotifException("notification call interrupted", e);
		}
	}
}
