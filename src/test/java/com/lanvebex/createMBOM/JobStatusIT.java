/*
 * Starts a job for carol through ScalCalls and waits for it to end. It then checks that getStatus
 * reports the owner, the mfg id, operation MBOMCreate and COMPLETED. It also checks that
 * getAllStatus lists exactly one entry for that correlation id, with started no later than ended
 * and a non-empty moreDetails.
 */
package com.lanvebex.createMBOM;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The status of one job and of all jobs on the started server, after a create-MBOM job.
 */
class JobStatusIT {
	@BeforeAll
	static void serverIsUp() throws InterruptedException {
		ScalCalls.awaitServer();
	}

	@Test
	void statusOfOneJobAndOfAllJobs() throws Exception {
		var correlationId = ScalCalls.acceptedJob(ScalCalls.startJob("carol", "", "mfg-scooter", "prd-scooter"));
		// The returned node is ignored: awaitEnd is used only to wait, and a fresh status is read
		// on the next line.
		ScalCalls.awaitEnd(() -> ScalCalls.latestStatus("carol", correlationId));

		var latest = ScalCalls.latestStatus("carol", correlationId);
		assertEquals("COMPLETED", latest.get("status").asText());
		assertEquals("carol", latest.get("owner").asText());
		assertEquals("mfg-scooter", latest.get("mfgId").asText());
		assertEquals("MBOMCreate", latest.get("operation").asText());

		var all = ScalCalls.JSON.readTree(ScalCalls.call("carol", "GET", "/getAllStatus", null).body());
		var jobs = StreamSupport.stream(all.spliterator(), false)
				.filter(job -> correlationId.equals(job.get("correlationId").asText())).toList();
		assertEquals(1, jobs.size());
		var job = jobs.get(0);
		assertEquals("COMPLETED", job.get("status").asText());
		// started and ended are compared as numbers; asLong gives 0 for a node it cannot convert.
		assertTrue(job.get("started").asLong() <= job.get("ended").asLong());
		assertFalse(job.get("moreDetails").asText().isEmpty());
	}
}
