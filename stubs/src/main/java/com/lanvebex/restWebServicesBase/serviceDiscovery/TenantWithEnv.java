// Stand-in for the platform library restWebServicesBase.serviceDiscovery: a tenant and where it runs.
package com.lanvebex.restWebServicesBase.serviceDiscovery;

public record TenantWithEnv(String tenantId, Env env) {
	/**
	 * This stand-in knows no simulated cloud tenants.
	 */
	public boolean isCloudAndNotSimulated() {
		return env == Env.ON_CLOUD;
	}
}
