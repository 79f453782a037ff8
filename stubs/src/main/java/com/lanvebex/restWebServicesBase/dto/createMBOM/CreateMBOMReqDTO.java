// Stand-in for the platform library restWebServicesBase.dto.createMBOM: the body of a createMBOM request.
package com.lanvebex.restWebServicesBase.dto.createMBOM;

public class CreateMBOMReqDTO {
	public String rootMfgItemID;
	public String rootProductID;
	public String mfgInstanceID;
	public String productOccPath;
	public String topRootMfgItemPID;
	public String scopeCreation;
	public String prefix;
	public String engConfigFilter;
	public boolean oneDelmiaAggregationMode;
	public String xmlPhantomNodeConfig;
	public String xmlLinkAuthoringConfig;
}
