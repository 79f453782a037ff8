// Stand-in for the platform library restWebServicesBase.dao: the kinds of asynchronous job.
package com.lanvebex.restWebServicesBase.dao;

public enum AsyncOperation {
	MBOMCreate
}
