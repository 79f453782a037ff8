// Stand-in for the platform library restWebServicesBase.jmsHelper: the ids a reply is matched by, and where it goes.
package com.lanvebex.restWebServicesBase.jmsHelper;

import com.lanvebex.restWebServicesBase.helpers.ReplyTo;

public record ReplyMessageMeta<T extends ReplyTo>(String correlationId, String requestId, T to) {
	public String replyTo() {
		return to.destination();
	}

	public boolean isReplyToQueue() {
		return to.isQueue();
	}
}
