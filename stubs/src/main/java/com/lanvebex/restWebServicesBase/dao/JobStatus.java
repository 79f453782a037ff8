// Stand-in for the platform library restWebServicesBase.dao: the states of a job.
package com.lanvebex.restWebServicesBase.dao;

public enum JobStatus {
	CREATED, IN_PROGRESS, COMPLETED, FAILED
}
