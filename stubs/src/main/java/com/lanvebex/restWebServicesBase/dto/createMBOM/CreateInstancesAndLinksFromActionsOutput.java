// Stand-in for the platform library restWebServicesBase.dto.createMBOM: the result of creating instances and links.
package com.lanvebex.restWebServicesBase.dto.createMBOM;

import java.util.List;
import java.util.Map;

public class CreateInstancesAndLinksFromActionsOutput {
	public List<String> failedPrdOccPathStrList;
	public Map<String, Object> resultMap;
}
