// Stand-in for the platform's platform.restServices: base of the resources; gives the kernel context of the signed-in user.
package com.lanvebex.platform.restServices;

import com.lanvebex.restWebServicesBase.serviceDiscovery.Env;
import com.lanvebex.restWebServicesBase.serviceDiscovery.TenantRetriever;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;

public class RestService {
	/**
	 * The context of the signed-in user on premise; null on cloud, where there is no kernel.
	 */
	protected Context getAuthenticatedContext(HttpServletRequest request, boolean required) {
		return new TenantRetriever().getTenant(request).env() == Env.ON_PREMISE ? new Context(request.getRemoteUser())
				: null;
	}
}
