// Stand-in for the platform library restWebServicesBase: the CDI bean holding one shared JSON-B instance.
package com.lanvebex.restWebServicesBase;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;

@ApplicationScoped
public class JsonbService implements IJsonbService {
	private static final Jsonb JSONB = JsonbBuilder.create();

	@Override
	public Jsonb getJsonb() {
		return JSONB;
	}
}
