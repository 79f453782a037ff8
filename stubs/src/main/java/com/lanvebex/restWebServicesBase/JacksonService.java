// Stand-in for the platform library restWebServicesBase: an ObjectMapper that reads and writes java.time values.
package com.lanvebex.restWebServicesBase;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class JacksonService implements IJacksonService {
	private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

	@Override
	public ObjectMapper getJacksonObjectMapper() {
		return MAPPER;
	}
}
