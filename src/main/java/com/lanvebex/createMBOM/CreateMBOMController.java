/*
 * Exposes REST endpoints that start an MBOM creation job and report its status. For each
 * createMBOM request it builds a fresh set of per-request collaborators: tenant, log context,
 * service URL registry, principal key, headers, a cookie-managing web service caller and the MFN
 * persistence repo. It rejects the request if a job is already running for the same root
 * manufacturing item, and otherwise hands everything to CreateMBOMService. getAllStatus builds the
 * same repo the same way; getStatus instead reads from an on-premise authenticated context.
 */
package com.lanvebex.createMBOM;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.restWebServicesBase.AsExecutorService;
import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.JacksonService;
import com.lanvebex.restWebServicesBase.LogUtil;
import com.lanvebex.restWebServicesBase.RestClientHelper;
import com.lanvebex.restWebServicesBase.auth.ConcurrentCookieMap;
import com.lanvebex.restWebServicesBase.auth.WebServiceCallerWithCookieManagement;
import com.lanvebex.restWebServicesBase.auth.oba.OBAPersistencyFactory;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateMBOMReqDTO;
import com.lanvebex.restWebServicesBase.helpers.CustomForkJoinPool;
import com.lanvebex.restWebServicesBase.jmsHelper.mdb.MessageReplyWaiter;
import com.lanvebex.restWebServicesBase.serviceDiscovery.RegistryClientFactory;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;
import com.lanvebex.restWebServicesBase.serviceDiscovery.TenantRetriever;

import jakarta.annotation.Resource;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.jms.ConnectionFactory;
import jakarta.json.bind.Jsonb;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.ExecutorService;

/**
 * An empty class path means each endpoint is reached directly at its own method path.
 */
@Path("")
@ApplicationScoped
public class CreateMBOMController extends RestService {

	/**
	 * Shared managed executor, passed both to the MFN repo and to CreateMBOMService.
	 */
	@Inject
	@AsExecutorService
	private ExecutorService mngExecService;

	@Resource
	private ConnectionFactory connectionFactory;

	@Inject
	private IRestfulClientService restfulClientService;

	@Inject
	private IJsonbService jsonbService;

	@Inject
	private OBAPersistencyFactory obaPersistencyFactory;

	@Inject
	private MessageReplyWaiter messageReplyWaiter;

	private Jsonb getJsonb() {
		return jsonbService.getJsonb();
	}

	/**
	 * Builds a new registry client and registry on every call, so each request resolves service
	 * URLs for its own tenant id.
	 */
	private ServiceURLRegistry createServiceURLRegistry(final String tenant) {
		var registryClient = new RegistryClientFactory().getRegistryClient();
		return new ServiceURLRegistry(tenant, registryClient);
	}

	@Path("/createMBOM")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response createMBOM(@Context final HttpServletRequest httpReq, final String requestBody) {
		// Each early return below stops the log context it started before building the error
		// response.
		var log = LogUtil.startConcurrentLogContext(httpReq, "createMBOM");
		var tenant = new TenantRetriever().getTenant(httpReq);
		log.setTenantId(tenant.tenantId());
		// Without an on-behalf persistency implementation the job cannot be handed off, so the
		// request ends with 500 before any context is created.
		var obaPersOpt = obaPersistencyFactory.getOnBehalfPersistency();
		if (obaPersOpt.isEmpty()) {
			log.println("MBOM submission failed since required implementation of IOnBehalfPersistency not found");
			log.stop();
			return Response.status(500, "required implementation of IOnBehalfPersistency not found").build();
		}
		var obaPers = obaPersOpt.orElseThrow();
		// From here on messages go to the log context of the web service context, which also
		// supplies the correlation id quoted in each failure message.
		var webServiceContext = new WebServiceContextCreator(tenant.env()).create(httpReq, log);
		var logContext = webServiceContext.getLogContext();
		var urlRegistry = createServiceURLRegistry(tenant.tenantId());
		var correlationId = webServiceContext.getCorrelationId();
		// The attribute principal becomes the key used by the repo and the service for downstream
		// calls; if it is missing the request fails with 500.
		var attrPrinOpt = RestClientHelper.getAttributePrincipal(httpReq);
		if (attrPrinOpt.isEmpty()) {
			logContext.println("CorrelationId: %s. MBOM submission failed due to attributePrincipal not found".formatted(correlationId));
			logContext.stop();
			return Response.status(500, "attributePrincipal not found").build();
		}
		var key = attrPrinOpt.orElseThrow();
		var headers = RestClientHelper.getHeaders(httpReq);
		var jacksonService = new JacksonService();
		// The cookie map is new per request, so cookies collected by the caller are shared only
		// among the repo and service calls of this request.
		var topLevelCookies = new ConcurrentCookieMap();
		var wsCaller = new WebServiceCallerWithCookieManagement(topLevelCookies);
		var mfnRepo = new MFNProcessPersistenceMfnRepo(mngExecService, jsonbService, jacksonService, restfulClientService, urlRegistry, key, headers, wsCaller);
		// The body must be parsed before the duplicate check, because that check needs
		// rootMfgItemID.
		var payload = getJsonb().fromJson(requestBody, CreateMBOMReqDTO.class);
		var processStatusService = new CreateMBOMStatusService(mfnRepo, jsonbService);
		// A second submission for the same root item returns 409 Conflict instead of starting a
		// parallel job.
		if (processStatusService.isJobAlreadyRunningForMfg(payload.rootMfgItemID)) {
			logContext.println("CorrelationId: %s. MBOM submission failed since createMBOM is already running for the given mfg".formatted(correlationId));
			logContext.stop();
			return Response.status(409, "createMBOM is already running for the given mfg").build();
		}
		// A new pool is created on each accepted request and passed to the service together with
		// the shared managed executor.
		var defaultExecService = CustomForkJoinPool.create4MixedIOAndCPU("defaultExec4MFN_");
		var createMBOMService = new CreateMBOMService(tenant, connectionFactory, mngExecService, defaultExecService, restfulClientService, jsonbService,
				jacksonService, mfnRepo, urlRegistry, processStatusService, obaPers, wsCaller, messageReplyWaiter);
		// The service's response is returned unchanged.
		return createMBOMService.createMBOM(webServiceContext, payload, key, headers);
	}

	/**
	 * Request body of getStatus, holding only the correlation id of the job to look up.
	 */
	public static class CMStatusPayload {
		public String correlationId;
	}

	@Path("/getStatus")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response getStatus(@Context final HttpServletRequest httpReq, final String requestBody) {
		// A null context is treated as cloud, and this endpoint throws there instead of returning
		// a response.
		var onPremiseContext = getAuthenticatedContext(httpReq, true);
		if (onPremiseContext == null) {
			throw new UnsupportedOperationException("Not yet implemented for cloud");
		} else {
			// Unlike the other endpoints, this one reads status through the on-premise context
			// repo, not through the REST-based MFN repo.
			var mfnRepo = new MFNProcessPersistenceRepo(onPremiseContext);
			var payload = getJsonb().fromJson(requestBody, CMStatusPayload.class);
			var service = new CreateMBOMStatusService(mfnRepo, jsonbService);
			return service.getLatestStatus(payload.correlationId);
		}
	}

	@Path("/getAllStatus")
	@GET
	@Produces({ "application/json", "application/ds-json" })
	public Response getAllStatus(@Context final HttpServletRequest httpReq) {
		// Builds the same repo as createMBOM but without a log context or an on-behalf check; only
		// a missing principal is rejected, with 500.
		var tenant = new TenantRetriever().getTenant(httpReq);
		var urlRegistry = createServiceURLRegistry(tenant.tenantId());
		var attrPrinOpt = RestClientHelper.getAttributePrincipal(httpReq);
		if (attrPrinOpt.isEmpty()) {
			return Response.status(500, "attributePrincipal not found").build();
		}
		var key = attrPrinOpt.orElseThrow();
		var headers = RestClientHelper.getHeaders(httpReq);
		var topLevelCookies = new ConcurrentCookieMap();
		var wsCaller = new WebServiceCallerWithCookieManagement(topLevelCookies);
		var jacksonService = new JacksonService();
		var mfnRepo = new MFNProcessPersistenceMfnRepo(mngExecService, jsonbService, jacksonService, restfulClientService, urlRegistry, key, headers, wsCaller);
		var cmStatusService = new CreateMBOMStatusService(mfnRepo, jsonbService);
		return cmStatusService.getAllStatus();
	}
}
