/*
 * Builds the per-request WebServiceContextBase for the environment fixed at construction by
 * delegating to the matching WebServiceContextFactory method.
 */
package com.lanvebex.createMBOM;

import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Env;

import jakarta.servlet.http.HttpServletRequest;

public class WebServiceContextCreator {
	private final Env env;
	
	public WebServiceContextCreator(Env env) {
		this.env = env;
	}
	
	public WebServiceContextBase create(HttpServletRequest httpContext, LogContext lc) {
		// The switch covers every Env constant with no default, so a new environment fails to
		// compile here until it is handled.
		return switch (env) {
			case ON_PREMISE ->
				WebServiceContextFactory.getWebServiceContext4OnPremise(httpContext, lc);
			case ON_CLOUD ->
				WebServiceContextFactory.getWebServiceContext4OnCloud(httpContext, lc);
		};
	}
}
