// Stand-in for the platform library restWebServicesBase: one shared JAX-RS client, and one per given executor.
package com.lanvebex.restWebServicesBase;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

@ApplicationScoped
public class RestfulClientService implements IRestfulClientService {
	private final Client client = ClientBuilder.newClient();
	private final Map<ExecutorService, Client> clientsByExecutor = new ConcurrentHashMap<>();

	@Override
	public Client getClient() {
		return client;
	}

	@Override
	public Client getClientWithExecutorService(ExecutorService executorService) {
		return clientsByExecutor.computeIfAbsent(executorService,
				exec -> ClientBuilder.newBuilder().executorService(exec).build());
	}
}
