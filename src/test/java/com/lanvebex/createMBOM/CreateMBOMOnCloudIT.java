package com.lanvebex.createMBOM;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A create-MBOM job for a cloud tenant on the started server; getStatus is not made for cloud.
 */
class CreateMBOMOnCloudIT {
	@BeforeAll
	static void serverIsUp() throws InterruptedException {
		ScalCalls.awaitServer();
	}

	@Test
	void cloudJobCompletesButItsStatusIsNotServed() throws Exception {
		// The tenant query selects the cloud tenant "acme" instead of OnPremise.
		var correlationId = ScalCalls.acceptedJob(ScalCalls.startJob("dave", "?tenant=acme", "mfg-cloud", "prd-bike"));

		// Cloud status comes only from getAllStatus. Null, meaning not listed yet, keeps awaitEnd
		// polling.
		var job = ScalCalls.awaitEnd(() -> ScalCalls.jobInAllStatus("dave", "?tenant=acme", correlationId).orElse(null));
		assertEquals("COMPLETED", job.get("status").asText());

		// getStatus is expected to answer 500 for a cloud tenant.
		var status = ScalCalls.call("dave", "POST", "/getStatus?tenant=acme", "{\"correlationId\":\"%s\"}".formatted(correlationId));
		assertEquals(500, status.statusCode());
	}
}
