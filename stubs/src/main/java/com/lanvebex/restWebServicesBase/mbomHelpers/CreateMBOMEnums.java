// Stand-in for the platform library restWebServicesBase.mbomHelpers: enums of the create-MBOM options; no constant is named by the project.
package com.lanvebex.restWebServicesBase.mbomHelpers;

public final class CreateMBOMEnums {
	private CreateMBOMEnums() {
	}

	public enum ScopeCreation {
	}
}
