// Stand-in for the platform library restWebServicesBase.auth.oba: finds the IOnBehalfPersistency implementation through ServiceLoader.
package com.lanvebex.restWebServicesBase.auth.oba;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.Optional;
import java.util.ServiceLoader;

@ApplicationScoped
public class OBAPersistencyFactory {
	public Optional<IOnBehalfPersistency> getOnBehalfPersistency() {
		return ServiceLoader.load(IOnBehalfPersistency.class).findFirst();
	}
}
