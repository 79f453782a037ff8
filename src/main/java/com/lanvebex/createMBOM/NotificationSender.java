/*
 * Sends a notification message through NotificationClientBasicUtil and returns the id it reports.
 * There is one implementation per deployment environment, each chosen through its own static
 * factory. Both send paths print a NotifException and return an empty Optional, which is also what
 * they return when the util gives back null.
 */
package com.lanvebex.createMBOM;

import com.lanvebex.i3dx.client.notifications.exception.NotifException;
import com.lanvebex.i3dx.client.notifications.nomatrix.NotifConf;
import com.lanvebex.i3dx.client.notifications.nomatrix.NotificationClientBasicUtil;

import jakarta.jms.ConnectionFactory;

import java.util.Optional;

/**
 * Only the two nested classes may implement this interface, so code that switches over senders can
 * cover both cases.
 */
sealed public interface NotificationSender permits NotificationSender.NotificationSenderOnCloud,
		NotificationSender.NotificationSenderOnPremise {
	public Optional<String> sendNotification(String message);
	
	public static NotificationSender create4OnCloud(ConnectionFactory connectionFactory,
			String webserviceURL, int httpTimeout) {
		return new NotificationSenderOnCloud(connectionFactory, webserviceURL, httpTimeout);
	}
	
	public static NotificationSender create4OnPremise(String webserviceURL, int httpTimeout, int timeout) {
		return new NotificationSenderOnPremise(webserviceURL, httpTimeout, timeout);
	}

	final class NotificationSenderOnCloud implements NotificationSender {
		private final ConnectionFactory connectionFactory;
		private final String webserviceURL;
		private final int httpTimeout;
		
		private NotificationSenderOnCloud(ConnectionFactory connectionFactory,
				String webserviceURL, int httpTimeout) {
			this.connectionFactory = connectionFactory;
			this.webserviceURL = webserviceURL;
			this.httpTimeout = httpTimeout;
		}
		
		@Override
		public Optional<String> sendNotification(String message) {
			String notificationId = null;
			try {
				
				final var conf = NotifConf.getInstance();
				// The configuration is initialised again on every send, with a fixed third
				// argument of 10000, where the on-premise variant takes a caller-supplied timeout.
				conf.init(webserviceURL, httpTimeout, 10000);
				notificationId = NotificationClientBasicUtil.sendNotification(conf, message);
			} catch (NotifException e) {
				e.printStackTrace();
			}

			return Optional.ofNullable(notificationId);
		}

	}

	final class NotificationSenderOnPremise implements NotificationSender {
		private final NotifConf notifConf; 
		
		private NotificationSenderOnPremise(String webserviceURL, int httpTimeout, int timeout) {
			// Initialised once here and kept, so each later send reuses these NotifConf settings.
			var conf = NotifConf.getInstance();
			conf.init(webserviceURL, httpTimeout, timeout);
			notifConf = conf; 
		}
		
		@Override
		public Optional<String> sendNotification(String message) {
			String notificationId = null;
			try {
				notificationId = NotificationClientBasicUtil.sendNotification(notifConf, message);
				
			} catch (NotifException e) {
				e.printStackTrace();
			}
			return Optional.ofNullable(notificationId);
		}

	}
}
