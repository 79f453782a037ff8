// Stand-in for the platform library restWebServicesBase.dto.createMBOM: the request as it is stored with a job row.
package com.lanvebex.restWebServicesBase.dto.createMBOM;

public class CreateMBOMReqDTO4Storage {
	public CreateMBOMReqDTO request;

	public CreateMBOMReqDTO4Storage() {
	}

	public CreateMBOMReqDTO4Storage(CreateMBOMReqDTO request) {
		this.request = request;
	}
}
