// Stand-in for the platform library restWebServicesBase: writes lines to the server log, prefixed with operation, tenant and correlation id.
package com.lanvebex.restWebServicesBase;

import java.util.logging.Logger;

public class LogContext {
	private static final Logger LOGGER = Logger.getLogger("createMBOM");
	private final String operation;
	private final long startedAt = System.currentTimeMillis();
	private volatile String tenantId = "";
	private volatile String correlationId = "";

	LogContext(String operation) {
		this.operation = operation;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public void println(String line) {
		LOGGER.info("[%s][%s][%s] %s".formatted(operation, tenantId, correlationId, line));
	}

	public void stop() {
		println("stopped after %d ms".formatted(System.currentTimeMillis() - startedAt));
	}
}
