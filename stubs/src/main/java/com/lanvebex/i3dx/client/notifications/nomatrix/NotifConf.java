// Stand-in for the notification client library: the shared settings of the notification calls.
package com.lanvebex.i3dx.client.notifications.nomatrix;

public final class NotifConf {
	private static final NotifConf INSTANCE = new NotifConf();
	private volatile String webserviceURL;
	private volatile int httpTimeout;
	private volatile int timeout;

	private NotifConf() {
	}

	public static NotifConf getInstance() {
		return INSTANCE;
	}

	public void init(String webserviceURL, int httpTimeout, int timeout) {
		this.webserviceURL = webserviceURL;
		this.httpTimeout = httpTimeout;
		this.timeout = timeout;
	}

	String getWebserviceURL() {
		return webserviceURL;
	}

	int getHttpTimeout() {
		return httpTimeout;
	}

	int getTimeout() {
		return timeout;
	}
}
