// Stand-in for the platform library restWebServicesBase.dto.createMBOM: the result of creating references.
package com.lanvebex.restWebServicesBase.dto.createMBOM;

import java.util.Map;

public class CreateReferencesFromActionsOutput {
	public Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap;
	public Map<String, String> childrenMap;
	public Map<String, String> prdOccPathToRefPIDMap;
}
