// Stand-in for the platform library restWebServicesBase.serviceDiscovery: where a tenant runs.
package com.lanvebex.restWebServicesBase.serviceDiscovery;

public enum Env {
	ON_PREMISE, ON_CLOUD
}
