// Stand-in for the platform library restWebServicesBase: produces the container's ManagedExecutorService.
package com.lanvebex.restWebServicesBase;

import jakarta.annotation.Resource;
import jakarta.enterprise.concurrent.ManagedExecutorService;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;

@ApplicationScoped
public class ExecutorServiceProducer {
	@Produces
	@AsExecutorService
	@Resource
	private ManagedExecutorService managedExecutorService;
}
