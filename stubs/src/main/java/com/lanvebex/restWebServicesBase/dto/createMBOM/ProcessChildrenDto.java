// Stand-in for the platform library restWebServicesBase.dto.createMBOM: what the children of a root are processed with.
package com.lanvebex.restWebServicesBase.dto.createMBOM;

public class ProcessChildrenDto {
	public String topRootMfgItemPID;
	public String rootProductID;
	public String rootMfgItemID;
	public String prefix;
	public String scopeCreation;
	public boolean oneDelmiaAggregationMode;
	public String engConfigFilter;
	public String xmlPhantomNodeConfig;
	public String xmlLinkAuthoringConfig;

	public ProcessChildrenDto() {
	}

	public ProcessChildrenDto(String topRootMfgItemPID, String rootProductID, String rootMfgItemID, String prefix,
			String scopeCreation, boolean oneDelmiaAggregationMode, String engConfigFilter,
			String xmlPhantomNodeConfig, String xmlLinkAuthoringConfig) {
		this.topRootMfgItemPID = topRootMfgItemPID;
		this.rootProductID = rootProductID;
		this.rootMfgItemID = rootMfgItemID;
		this.prefix = prefix;
		this.scopeCreation = scopeCreation;
		this.oneDelmiaAggregationMode = oneDelmiaAggregationMode;
		this.engConfigFilter = engConfigFilter;
		this.xmlPhantomNodeConfig = xmlPhantomNodeConfig;
		this.xmlLinkAuthoringConfig = xmlLinkAuthoringConfig;
	}
}
