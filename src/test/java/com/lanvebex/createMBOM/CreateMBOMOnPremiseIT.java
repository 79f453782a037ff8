/*
 * Drives the started server through ScalCalls as tenant OnPremise, with an empty query. A job runs
 * to COMPLETED, and a second job on the same root item is then refused with error
 * MfgItem_has_children. A call without Authorization is refused with an empty body. A job on an
 * unknown product is accepted but ends FAILED.
 */
package com.lanvebex.createMBOM;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A create-MBOM job on the started server, tenant OnPremise.
 */
class CreateMBOMOnPremiseIT {
	@BeforeAll
	static void serverIsUp() throws InterruptedException {
		ScalCalls.awaitServer();
	}

	@Test
	void jobCompletesThenTheSameRootIsRefused() throws Exception {
		var correlationId = ScalCalls.acceptedJob(ScalCalls.startJob("alice", "", "mfg-bike", "prd-bike"));

		var status = ScalCalls.awaitEnd(() -> ScalCalls.latestStatus("alice", correlationId));
		assertEquals("COMPLETED", status.get("status").asText());

		var again = ScalCalls.startJob("alice", "", "mfg-bike", "prd-bike");
		assertEquals(500, again.statusCode());
		assertEquals("MfgItem_has_children", ScalCalls.JSON.readTree(again.body()).get("error").asText());
	}

	@Test
	void notSignedInIsRefused() throws Exception {
		// A null user makes ScalCalls send no Authorization header.
		var response = ScalCalls.startJob(null, "", "mfg-spare", "prd-bike");

		assertEquals(500, response.statusCode());
		assertTrue(response.body().isEmpty());
	}

	@Test
	void unknownProductEndsFailed() throws Exception {
		// The unknown product is still accepted with 202; the failure shows only in the polled
		// status.
		var correlationId = ScalCalls.acceptedJob(ScalCalls.startJob("bob", "", "mfg-spare", "prd-unknown"));

		var status = ScalCalls.awaitEnd(() -> ScalCalls.latestStatus("bob", correlationId));
		assertEquals("FAILED", status.get("status").asText());
	}
}
