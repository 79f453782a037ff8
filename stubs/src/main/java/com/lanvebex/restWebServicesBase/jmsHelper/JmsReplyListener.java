// Stand-in for the platform library restWebServicesBase.jmsHelper: waits on a queue for the text reply with the given ids.
package com.lanvebex.restWebServicesBase.jmsHelper;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.util.concurrent.CompletableFuture;

public class JmsReplyListener {
	private final Connection connection;
	private final CompletableFuture<String> replyFuture = new CompletableFuture<>();

	public JmsReplyListener(Connection connection, Session session, Queue queue, String requestId,
			String correlationId) throws JMSException {
		this.connection = connection;
		// Closed on another thread, since a listener may not close its own connection.
		replyFuture.whenCompleteAsync((reply, e) -> close());
		var selector = "JMSCorrelationID = '%s' AND requestId = '%s'".formatted(correlationId, requestId);
		session.createConsumer(queue, selector).setMessageListener(message -> {
			try {
				replyFuture.complete(((TextMessage) message).getText());
			} catch (JMSException e) {
				replyFuture.completeExceptionally(e);
			}
		});
	}

	public CompletableFuture<String> getReplyFuture() {
		return replyFuture;
	}

	public void cancel() {
		replyFuture.cancel(false);
	}

	private void close() {
		try {
			connection.close();
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}
}
