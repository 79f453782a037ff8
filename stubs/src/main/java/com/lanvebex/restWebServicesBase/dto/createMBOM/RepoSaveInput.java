// Stand-in for the platform library restWebServicesBase.dto.createMBOM: the body of the space server's repoSave.
package com.lanvebex.restWebServicesBase.dto.createMBOM;

import com.lanvebex.restWebServicesBase.dao.AsyncOperation;
import com.lanvebex.restWebServicesBase.dao.JobStatus;

public class RepoSaveInput {
	public String correlationId;
	public AsyncOperation operation;
	public String owner;
	public String mfgId;
	public String userData;
	public JobStatus status;
	public String payload;

	public RepoSaveInput() {
	}

	public RepoSaveInput(String correlationId, AsyncOperation operation, String owner, String mfgId,
			String userData, JobStatus status, String payload) {
		this.correlationId = correlationId;
		this.operation = operation;
		this.owner = owner;
		this.mfgId = mfgId;
		this.userData = userData;
		this.status = status;
		this.payload = payload;
	}
}
