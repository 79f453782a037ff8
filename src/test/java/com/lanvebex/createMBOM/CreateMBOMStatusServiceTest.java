/*
 * Tests CreateMBOMStatusService over an MFNProcessPersistenceRepo opened with a Context for alice.
 * Job rows are saved directly, and the service's JSON answers are read back into its DTO classes
 * with the same JSON-B instance. Ids are random UUIDs so that rows saved by other tests cannot
 * match. The all-status test filters by its own correlation ids for the same reason. The save
 * helper writes the rows of one job in order and waits between them, because the service ranks
 * rows by creation time.
 */
package com.lanvebex.createMBOM;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.restWebServicesBase.JsonbService;
import com.lanvebex.restWebServicesBase.dao.AsyncOperation;
import com.lanvebex.restWebServicesBase.dao.JobStatus;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

/**
 * The status rules over job rows that MFNProcessPersistenceRepo keeps in the kernel, as on premise.
 */
class CreateMBOMStatusServiceTest {
	private final MFNProcessPersistenceRepo repo = new MFNProcessPersistenceRepo(new Context("alice"));
	private final JsonbService jsonbService = new JsonbService();
	private final CreateMBOMStatusService service = new CreateMBOMStatusService(repo, jsonbService);

	/**
	 * userData carries additionalInfo, for example "COMPLETED of mfg-done", which getAllStatus
	 * returns as moreDetails; the payload saved is always {}.
	 */
	private void save(String correlationId, String mfgId, JobStatus status) throws InterruptedException {
		var userData = "{\"additionalInfo\":\"%s of %s\"}".formatted(status, mfgId);
		// orElseThrow fails the test at once when the repo returns an empty Optional for the save.
		repo.save(correlationId, AsyncOperation.MBOMCreate, "alice", mfgId, userData, status, "{}").orElseThrow();
		Thread.sleep(5); // rows of one job get distinct creation times
	}

	@Test
	void newestRowDecidesLatestStatus() throws InterruptedException {
		var correlationId = UUID.randomUUID().toString();
		save(correlationId, "mfg-" + correlationId, JobStatus.CREATED);
		save(correlationId, "mfg-" + correlationId, JobStatus.IN_PROGRESS);
		save(correlationId, "mfg-" + correlationId, JobStatus.COMPLETED);

		// The entity is the JSON text of one MFNProcessPersistenceDTO, which is parsed back below.
		var body = (String) service.getLatestStatus(correlationId).getEntity();

		var dto = jsonbService.getJsonb().fromJson(body, CreateMBOMStatusService.MFNProcessPersistenceDTO.class);
		// The rows were saved CREATED, IN_PROGRESS, COMPLETED in that order, so the newest row,
		// COMPLETED, must be the one returned.
		assertEquals(JobStatus.COMPLETED.name(), dto.status);
		assertEquals(correlationId, dto.correlationId);
	}

	@Test
	void jobRunsWhileNewestRowIsCreatedOrInProgress() throws InterruptedException {
		// These variables hold mfg ids and job holds correlation ids; the four jobs saved have
		// newest rows CREATED, IN_PROGRESS, COMPLETED and FAILED.
		var created = UUID.randomUUID().toString();
		save(UUID.randomUUID().toString(), created, JobStatus.CREATED);
		var inProgress = UUID.randomUUID().toString();
		var job = UUID.randomUUID().toString();
		save(job, inProgress, JobStatus.CREATED);
		save(job, inProgress, JobStatus.IN_PROGRESS);
		var completed = UUID.randomUUID().toString();
		job = UUID.randomUUID().toString();
		save(job, completed, JobStatus.IN_PROGRESS);
		save(job, completed, JobStatus.COMPLETED);
		var failed = UUID.randomUUID().toString();
		job = UUID.randomUUID().toString();
		save(job, failed, JobStatus.IN_PROGRESS);
		save(job, failed, JobStatus.FAILED);

		assertTrue(service.isJobAlreadyRunningForMfg(created));
		assertTrue(service.isJobAlreadyRunningForMfg(inProgress));
		assertFalse(service.isJobAlreadyRunningForMfg(completed));
		assertFalse(service.isJobAlreadyRunningForMfg(failed));
		// An mfg id with no rows at all counts as not running.
		assertFalse(service.isJobAlreadyRunningForMfg(UUID.randomUUID().toString()));
	}

	@Test
	void allStatusGivesOneEntryPerJobFromItsCreatedAndNewestRows() throws InterruptedException {
		var done = UUID.randomUUID().toString();
		save(done, "mfg-done", JobStatus.CREATED);
		save(done, "mfg-done", JobStatus.IN_PROGRESS);
		save(done, "mfg-done", JobStatus.COMPLETED);
		var running = UUID.randomUUID().toString();
		save(running, "mfg-running", JobStatus.CREATED);
		save(running, "mfg-running", JobStatus.IN_PROGRESS);
		// Read before the call so creation times can be compared; the checks below take index 0 as
		// the CREATED row and index 2 as the COMPLETED row.
		var doneRows = repo.getAllHavingCorrelationId(done);

		var body = (String) service.getAllStatus().getEntity();

		var all = List.of(jsonbService.getJsonb().fromJson(body, CreateMBOMStatusService.CreateMBOMStatusDTO[].class));
		var doneEntries = all.stream().filter(dto -> done.equals(dto.correlationId)).toList();
		// The payload is {}, so the moreDetails checked below cannot come from the payload.
		assertEquals("{}", doneRows.get(0).payload());
		assertEquals(1, doneEntries.size());
		// For the done job, started is the creation time of its first row and ended that of its
		// newest row, rows 0 and 2.
		assertEquals(doneRows.get(0).created(), doneEntries.get(0).started);
		assertEquals(doneRows.get(2).created(), doneEntries.get(0).ended);
		assertEquals(JobStatus.COMPLETED.name(), doneEntries.get(0).status);
		assertEquals("COMPLETED of mfg-done", doneEntries.get(0).moreDetails);
		var runningEntry = all.stream().filter(dto -> running.equals(dto.correlationId)).findFirst().orElseThrow();
		assertEquals(JobStatus.IN_PROGRESS.name(), runningEntry.status);
		// A job whose newest row is IN_PROGRESS gets an empty ended. Its moreDetails come from
		// that newest row, not from the CREATED row.
		assertEquals("", runningEntry.ended);
		assertEquals("IN_PROGRESS of mfg-running", runningEntry.moreDetails);
	}
}
