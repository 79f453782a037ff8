// Stand-in for the platform library restWebServicesBase.dto.createMBOM: what the scope link of the top node is made from.
package com.lanvebex.restWebServicesBase.dto.createMBOM;

public class SLILCreationDetails {
	public String rootMfgItemID;
	public String rootProductID;
	public String mfgInstanceID;
	public String productOccPath;
	public String xmlLinkAuthoringConfig;

	public SLILCreationDetails() {
	}

	public SLILCreationDetails(String rootMfgItemID, String rootProductID, String mfgInstanceID,
			String productOccPath, String xmlLinkAuthoringConfig) {
		this.rootMfgItemID = rootMfgItemID;
		this.rootProductID = rootProductID;
		this.mfgInstanceID = mfgInstanceID;
		this.productOccPath = productOccPath;
		this.xmlLinkAuthoringConfig = xmlLinkAuthoringConfig;
	}
}
