package com.lanvebex.createMBOM;

import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.dao.IMFNProcessPersistenceDAO;
import com.lanvebex.restWebServicesBase.dao.JobStatus;
import com.lanvebex.restWebServicesBase.dao.MFNProcessPersistence;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateMBOMDetails;
import com.lanvebex.restWebServicesBase.helpers.tuples.Tuple2;

import jakarta.json.bind.Jsonb;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class CreateMBOMStatusService {
	/**
	 * contains all the details of a CreateMBOM task for a consumer
	 */
	public static class CreateMBOMStatusDTO {
		/**
		 * the action performed CreateMBOM
		 */
		public String action;
		/**
		 * the userid requesting the action
		 */
		public String owner;
		/**
		 * identifier of the MFG
		 */
		public String mfgId;
		/**
		 * the epoch time in string at which CreateMBOM task created
		 */
		public String started;
		/**
		 * the epoch time in string at which CreateMBOM task ended, empty while not completed or failed
		 */
		public String ended;
		/**
		 * status of the task
		 */
		public String status;
		/**
		 * additional info taken from the user data
		 */
		public String moreDetails;
		/**
		 * user data
		 */
		public String details;
		/**
		 * payload used as input by CreateMBOM Service
		 */
		public String payload;
		/**
		 * correlationId used to track the CreateMBOM request
		 */
		public String correlationId;
		
		public CreateMBOMStatusDTO() { // jsonb constructor
		}

		public CreateMBOMStatusDTO(String action, String owner, String mfgId, String details, String started,
				String ended, String status, String moreDetails, String payload, String correlationId) {
			this.action = action;
			this.owner = owner;
			this.mfgId = mfgId;			
			this.details = details;
			this.started = started;
			this.ended = ended;
			this.status = status;
			this.moreDetails = moreDetails;
			this.payload = payload;
			this.correlationId = correlationId;
		}
	}
	
	public static class MFNProcessPersistenceDTO {
		/**
		 * correlationId of the CreateMBOM request
		 */
		public String correlationId;
		/**
		 * the action performed CreateMBOM
		 */
		public String operation;
		/**
		 * the userid requesting CreateMBOM
		 */
		public String owner;
		/**
		 * id of the MFG
		 */
		public String mfgId;
		/**
		 * userData field of the record
		 */
		public String userData;
		/**
		 * status of the action
		 */
		public String status;

		public MFNProcessPersistenceDTO() { // for jsonb

		}

		public MFNProcessPersistenceDTO(String correlationId, String operation, String owner, String mfgId,
				String userData, String status) {
			super();
			this.correlationId = correlationId;
			this.operation = operation;
			this.owner = owner;
			this.mfgId = mfgId;
			this.userData = userData;
			this.status = status;
		}

	}

	private final IMFNProcessPersistenceDAO<String> mfnRepo;
	private final IJsonbService jsonbService;

	public CreateMBOMStatusService(IMFNProcessPersistenceDAO<String> mfnRepo, IJsonbService jsonbService) {
		this.mfnRepo = mfnRepo;
		this.jsonbService = jsonbService;
	}

	private Jsonb getJsonb() {
		return jsonbService.getJsonb();
	}

	/**
	 * Returns the DTO built from the record with the greatest created time among those sharing the
	 * correlationId. Throws NoSuchElementException when the repository returns no record, and that
	 * includes failed or unparseable responses, which come back as an empty list.
	 */
	public Response getLatestStatus(String correlationId) {
		/* get latest record from correlationId */
		MFNProcessPersistence one = getLatestModified(mfnRepo.getAllHavingCorrelationId(correlationId)).orElseThrow();

		MFNProcessPersistenceDTO dto = new MFNProcessPersistenceDTO(one.correlationId(), one.operation(), one.owner(),
				one.mfgId(), one.userData(), one.status());
		return Response.ok(getJsonb().toJson(dto)).build();
	}

	/**
	 * True only when the newest record for the MFG is CREATED or IN_PROGRESS. No records gives
	 * false, so a failed lookup never blocks a new job.
	 */
	public boolean isJobAlreadyRunningForMfg(String mfgId) {
		return getLatestModified(mfnRepo.getAllHavingMfgId(mfgId)).map(one -> {
			return one.status().equals(JobStatus.CREATED.name()) || one.status().equals(JobStatus.IN_PROGRESS.name());
		}).orElse(false);
	}

	/**
	 * Unparseable or null epoch strings rank as 0, so such records lose to any record with a valid
	 * time rather than aborting the max search.
	 */
	private long parseEpochTime(String epochTime) {
		long epochTimeLong;
		try {
			epochTimeLong = Long.parseLong(epochTime);
		} catch (NumberFormatException nfe) {
			epochTimeLong = 0;
		}
		return epochTimeLong;
	}

	/**
	 * Empty input gives an empty Optional. On equal times, maxBy keeps the first of the tied
	 * records in list order.
	 */
	private Optional<MFNProcessPersistence> getLatestModified(List<MFNProcessPersistence> all) {
		/* parse epoch time and find latest */
		return all.stream()
				.collect(Collectors.maxBy(Comparator.comparingLong(one -> parseEpochTime(one.created()))));
	}

	public Response getAllStatus() {
		/* get all job records from DB */
		List<MFNProcessPersistence> all = mfnRepo.getAll();
		List<CreateMBOMStatusDTO> result = process(all);

		return Response.ok(getJsonb().toJson(result)).build();
	}

	/**
	 * One DTO per correlationId. Output order follows the groupingBy HashMap, so it is not sorted
	 * by time.
	 */
	private List<CreateMBOMStatusDTO> process(List<MFNProcessPersistence> all) {
		List<CreateMBOMStatusDTO> result = new ArrayList<>();

		/* group multiple records to correlationIds */
		Map<String, List<MFNProcessPersistence>> groupedByCorrelationIds = all.stream()
				.collect(Collectors.groupingBy(one -> {
					return one.correlationId();
				}));

		/* from multiple possible events (CREATED, ENDED, FAILED etc) parse to single DTO */
		groupedByCorrelationIds.values().stream().forEach(processes -> {
			final CreateMBOMStatusDTO createMBOMStatusDTO = processRecordsHavingSameCorrelationId(processes);
			result.add(createMBOMStatusDTO);
		});
		return result;
	}

	/**
	 * Fields are merged from two records: status, end time and details come from the newest record
	 * of any status, while owner, operation, payload and start come from the newest CREATED
	 * record. Throws if the group has no CREATED record, and that fails the whole getAllStatus
	 * call.
	 */
	private CreateMBOMStatusDTO processRecordsHavingSameCorrelationId(
			List<MFNProcessPersistence> recordsHavingSameCorrelationId) {

		/* parse epoch time and find latest */
		MFNProcessPersistence latestMFNProcessRecord = recordsHavingSameCorrelationId.stream()
				.collect(
						Collectors.maxBy(Comparator.comparingLong(item -> parseEpochTime(item.created()))))
				.orElseThrow();
		
		// The CREATED match ignores case here, while the COMPLETED/FAILED checks below are
		// case-sensitive.
		MFNProcessPersistence latestMFNProcessCreatedRecord = recordsHavingSameCorrelationId.stream()
				.filter(item -> item.status().equalsIgnoreCase(JobStatus.CREATED.name()))
				.collect(
						Collectors.maxBy(Comparator.comparingLong(item -> parseEpochTime(item.created()))))
				.orElseThrow();
		final String started = latestMFNProcessCreatedRecord.created();

		/* if job COMPLETED or FAILED, then getting the end time */
		String ended = "";
		// ended stays "" unless the newest record is terminal. Example: records CREATED@100 and
		// COMPLETED@250 give started "100", ended "250".
		if (latestMFNProcessRecord.status().equals(JobStatus.COMPLETED.name())
				|| latestMFNProcessRecord.status().equals(JobStatus.FAILED.name())) {
			ended = latestMFNProcessRecord.created();
		}
		final String status = latestMFNProcessRecord.status();

		/* pick details from here */

		final String operation = latestMFNProcessCreatedRecord.operation();
		final String owner = latestMFNProcessCreatedRecord.owner();
		final String mfgId = latestMFNProcessCreatedRecord.mfgId();
		final String details = latestMFNProcessRecord.userData();
		final String payload = latestMFNProcessCreatedRecord.payload();
		final String correlationId = latestMFNProcessCreatedRecord.correlationId();

		/* get additional info from the user data */
		CreateMBOMDetails createMBOMDetails = getJsonb().fromJson(details, CreateMBOMDetails.class);
		// Throws if userData is null or not a JSON object that binds to CreateMBOMDetails.
		final String moreDetails = createMBOMDetails.additionalInfo;

		return new CreateMBOMStatusDTO(operation, owner, mfgId, details, started, ended, status, moreDetails, payload,
				correlationId);
	}

	/**
	 * Every 30 minutes, with the first run 30 minutes after the call, the record's last-modified
	 * time is refreshed until the caller cancels. The caller owns both returned objects and must
	 * pass them to shutDownScheduledExecService, otherwise the non-daemon thread keeps running.
	 */
	public Tuple2<ScheduledFuture<?>, ScheduledExecutorService> startScheduler(String correlationId) {
		ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		ScheduledFuture<?> scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(() -> {
			updateDateForCorrelationID(correlationId, mfnRepo);
		}, 30, 30, TimeUnit.MINUTES);

		return Tuple2.of(scheduledFuture, scheduledExecutorService);
	}

	/**
	 * cancel(true) interrupts a refresh that is already running. Shutdown is skipped if it has
	 * already happened, so calling this twice is harmless. scheduledExecutorService must not be
	 * null.
	 */
	public void shutDownScheduledExecService(ScheduledFuture<?> scheduledFuture,
			ScheduledExecutorService scheduledExecutorService) {
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
		}
		if (!scheduledExecutorService.isShutdown()) {
			scheduledExecutorService.shutdown();
		}
	}

	private void updateDateForCorrelationID(String correlationId, IMFNProcessPersistenceDAO<String> mfnRepo) {
		mfnRepo.updateLastModifiedAt(correlationId);
	}
}
