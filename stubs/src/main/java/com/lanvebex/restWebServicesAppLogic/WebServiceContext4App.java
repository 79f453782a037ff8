// Stand-in for the platform library restWebServicesAppLogic: the per-request context of an app on cloud.
package com.lanvebex.restWebServicesAppLogic;

import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;

import jakarta.servlet.http.HttpServletRequest;

public class WebServiceContext4App extends WebServiceContextBase {
	public WebServiceContext4App(HttpServletRequest httpRequest, LogContext logContext) {
		super(httpRequest, logContext);
	}
}
