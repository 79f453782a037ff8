// Stand-in for the platform library restWebServicesBase.serviceDiscovery: the tenant from the tenant query parameter; OnPremise by default.
package com.lanvebex.restWebServicesBase.serviceDiscovery;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

public class TenantRetriever {
	private static final String ON_PREMISE_TENANT = "OnPremise";

	public TenantWithEnv getTenant(HttpServletRequest request) {
		var tenant = Optional.ofNullable(request.getParameter("tenant")).orElse(ON_PREMISE_TENANT);
		return new TenantWithEnv(tenant, ON_PREMISE_TENANT.equals(tenant) ? Env.ON_PREMISE : Env.ON_CLOUD);
	}
}
