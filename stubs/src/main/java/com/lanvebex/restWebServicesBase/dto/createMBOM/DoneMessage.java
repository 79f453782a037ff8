// Stand-in for the platform library restWebServicesBase.dto.createMBOM: the reply telling that a server job is done.
package com.lanvebex.restWebServicesBase.dto.createMBOM;

public class DoneMessage {
	public String status;
	public long serverResponseId;
}
