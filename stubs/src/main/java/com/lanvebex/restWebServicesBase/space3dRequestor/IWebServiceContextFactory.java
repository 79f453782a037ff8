// Stand-in for the platform library restWebServicesBase.space3dRequestor: creates the per-request context.
package com.lanvebex.restWebServicesBase.space3dRequestor;

import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;

import jakarta.servlet.http.HttpServletRequest;

public interface IWebServiceContextFactory {
	WebServiceContextBase create(HttpServletRequest httpRequest, LogContext lc);

	boolean isForOnPremise();
}
