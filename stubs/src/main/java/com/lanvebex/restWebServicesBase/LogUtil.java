// Stand-in for the platform library restWebServicesBase: starts a log context for a request.
package com.lanvebex.restWebServicesBase;

import jakarta.servlet.http.HttpServletRequest;

public final class LogUtil {
	private LogUtil() {
	}

	public static LogContext startConcurrentLogContext(HttpServletRequest request, String operation) {
		var logContext = new LogContext(operation);
		logContext.println("started " + request.getMethod() + " " + request.getRequestURI());
		return logContext;
	}
}
