// Stand-in for the platform library restWebServicesBase: writes an exception and its causes to a log context.
package com.lanvebex.restWebServicesBase;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtilBase {
	private ExceptionUtilBase() {
	}

	public static void printException(Throwable e, LogContext logContext, String message) {
		var trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		logContext.println((message == null ? "" : message + ": ") + trace);
	}
}
