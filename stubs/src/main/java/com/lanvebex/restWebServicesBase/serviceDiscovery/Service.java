// Stand-in for the platform library restWebServicesBase.serviceDiscovery: the services the registry knows, by name.
package com.lanvebex.restWebServicesBase.serviceDiscovery;

public enum Service {
	SPACE("3dspace"), NOTIFICATIONS("3dnotification"), MFG_ITEMS_MGT("3dmfgitemsmgt");

	private final String serviceName;

	Service(String serviceName) {
		this.serviceName = serviceName;
	}

	public String serviceName() {
		return serviceName;
	}
}
