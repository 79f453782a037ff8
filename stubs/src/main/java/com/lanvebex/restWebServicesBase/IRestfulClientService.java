// Stand-in for the platform library restWebServicesBase: gives shared JAX-RS clients.
package com.lanvebex.restWebServicesBase;

import jakarta.ws.rs.client.Client;

import java.util.concurrent.ExecutorService;

public interface IRestfulClientService {
	Client getClient();

	Client getClientWithExecutorService(ExecutorService executorService);
}
