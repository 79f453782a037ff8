// Stand-in for the platform library restWebServicesBase: gives the shared JSON-B instance.
package com.lanvebex.restWebServicesBase;

import jakarta.json.bind.Jsonb;

public interface IJsonbService {
	Jsonb getJsonb();
}
