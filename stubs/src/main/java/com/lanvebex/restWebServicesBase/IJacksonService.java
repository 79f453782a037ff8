// Stand-in for the platform library restWebServicesBase: gives a Jackson ObjectMapper.
package com.lanvebex.restWebServicesBase;

import com.fasterxml.jackson.databind.ObjectMapper;

public interface IJacksonService {
	ObjectMapper getJacksonObjectMapper();
}
