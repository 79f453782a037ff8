/*
 * Declares a JAX-RS application at the scal path whose only service class is CreateMBOMController.
 */
package com.lanvebex.createMBOM;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/dsmfg/private/V0/scal")
public class CreateMBOMWebServiceConfig extends ModelerBase {
	
	@Override
	public Class<?>[] getServices() {
		return new Class[] { CreateMBOMController.class };
	}
}
