// Stand-in for the platform library restWebServicesBase.dto.createMBOM: the user data of a job row.
package com.lanvebex.restWebServicesBase.dto.createMBOM;

public class CreateMBOMDetails {
	public String mfgItemTitle;
	public String productTitle;
	public String additionalInfo;

	public CreateMBOMDetails() {
	}

	public CreateMBOMDetails(String mfgItemTitle, String productTitle, String additionalInfo) {
		this.mfgItemTitle = mfgItemTitle;
		this.productTitle = productTitle;
		this.additionalInfo = additionalInfo;
	}
}
