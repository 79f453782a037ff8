// Stand-in for the platform library restWebServicesBase.helpers: where a reply goes, a JMS queue or a URL.
package com.lanvebex.restWebServicesBase.helpers;

public record ReplyTo(boolean isQueue, String destination) {
	public static ReplyTo queue(String queueName) {
		return new ReplyTo(true, queueName);
	}

	public static ReplyTo url(String url) {
		return new ReplyTo(false, url);
	}
}
