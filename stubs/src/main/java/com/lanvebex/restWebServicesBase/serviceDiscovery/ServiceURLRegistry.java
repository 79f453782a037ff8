// Stand-in for the platform library restWebServicesBase.serviceDiscovery: the base URLs of the services for one tenant.
package com.lanvebex.restWebServicesBase.serviceDiscovery;

import java.util.Optional;

public class ServiceURLRegistry {
	private final String tenant;
	private final RegistryClientFactory.RegistryClient registryClient;

	public ServiceURLRegistry(String tenant, RegistryClientFactory.RegistryClient registryClient) {
		this.tenant = tenant;
		this.registryClient = registryClient;
	}

	public String getTenant() {
		return tenant;
	}

	public Optional<String> getBaseURL(Service service) {
		return registryClient.getBaseURL(tenant, service);
	}
}
