// Stand-in for the platform library restWebServicesBase.serviceDiscovery: a registry client reading base URLs from serviceURLs.properties; a system property of the same key wins.
package com.lanvebex.restWebServicesBase.serviceDiscovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.Properties;

public class RegistryClientFactory {
	private static final String SETTINGS = "/serviceURLs.properties";

	public static class RegistryClient {
		private final Properties settings = new Properties();

		private RegistryClient() {
			try (var in = RegistryClientFactory.class.getResourceAsStream(SETTINGS)) {
				settings.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public Optional<String> getBaseURL(String tenant, Service service) {
			var key = "serviceURL." + service.serviceName();
			return Optional.ofNullable(System.getProperty(key, settings.getProperty(key)));
		}
	}

	public RegistryClient getRegistryClient() {
		return new RegistryClient();
	}
}
