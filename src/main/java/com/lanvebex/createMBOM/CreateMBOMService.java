/*
 * Handles a create-MBOM request in two phases. It first checks the manufacturing item
 * synchronously and gathers its titles, notification texts, baseline states, preferences and
 * owner. It then saves a CREATED job row and answers 202 with that row's UUID and the correlation
 * id. The creation itself runs afterwards on defaultExecService: it moves the row to IN_PROGRESS
 * and runs a status scheduler. It then calls the top-node and children steps in order, sets the
 * row to COMPLETED or FAILED and sends a notification. All row saves reuse the same correlation
 * id, operation type, owner and serialized request.
 */
package com.lanvebex.createMBOM;

import com.lanvebex.restWebServicesBase.ExceptionUtilBase;
import com.lanvebex.restWebServicesBase.IJacksonService;
import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.RestClientHelper;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.auth.WebServiceCallerWithCookieManagement;
import com.lanvebex.restWebServicesBase.auth.oba.IOnBehalfPersistency;
import com.lanvebex.restWebServicesBase.dao.AsyncOperation;
import com.lanvebex.restWebServicesBase.dao.IMFNProcessPersistenceDAO;
import com.lanvebex.restWebServicesBase.dao.JobStatus;
import com.lanvebex.restWebServicesBase.dto.ErrorResponseDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateMBOMDetails;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateMBOMReqDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateMBOMReqDTO4Storage;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessChildrenDto;
import com.lanvebex.restWebServicesBase.dto.createMBOM.SLILCreationDetails;
import com.lanvebex.restWebServicesBase.helpers.JavaUtils;
import com.lanvebex.restWebServicesBase.helpers.tuples.Tuple2;
import com.lanvebex.restWebServicesBase.helpers.tuples.Tuple5;
import com.lanvebex.restWebServicesBase.jmsHelper.mdb.MessageReplyWaiter;
import com.lanvebex.restWebServicesBase.mbomHelpers.BaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMRootsInfo;
import com.lanvebex.restWebServicesBase.mbomHelpers.DgtMfgPreferences;
import com.lanvebex.restWebServicesBase.mbomHelpers.IdAndTitle;
import com.lanvebex.restWebServicesBase.monoids.ResultMapHelper;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;
import com.lanvebex.restWebServicesBase.serviceDiscovery.TenantWithEnv;
import com.lanvebex.restWebServicesBase.space3dRequestor.ISpace3dRequestor;

import jakarta.enterprise.concurrent.ManagedExecutorService;
import jakarta.jms.ConnectionFactory;
import jakarta.json.bind.Jsonb;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.jasig.cas.client.authentication.AttributePrincipal;

/**
 * The business logic layer of create mbom ws.
 * This orchestrates the entire "create mbom" workflow
 * at a high level.
 *
 */
public class CreateMBOMService {

	private final TenantWithEnv tenantWithEnv;
	private final ConnectionFactory connectionFactory;
	private final ExecutorService mngExecService;
	/**
	 * This class shuts this executor down at the end of every request path, both on early failure
	 * and after the async work ends, unless it is a container ManagedExecutorService.
	 */
	private final ExecutorService defaultExecService;
	private final IRestfulClientService restfulClientService;
	private final IJsonbService jsonbService;
	private final IJacksonService jacksonService;
	private final IMFNProcessPersistenceDAO<String> mfnRepo;
	private final ServiceURLRegistry serviceURLRegistry;
	private final CreateMBOMStatusService cmStatusService;
	private final IOnBehalfPersistency onBehalfPersistency;
	private final WebServiceCallerWithCookieManagement wsCallerWithCookieManagement;
	private final MessageReplyWaiter messageReplyWaiter;
	

	/**
	 * Only stores the collaborators; nothing is checked for null here.
	 */
	public CreateMBOMService(TenantWithEnv tenantWithEnv, ConnectionFactory connectionFactory,
			ExecutorService mngExecService, ExecutorService defaultExecService,
			IRestfulClientService restfulClientService, IJsonbService jsonbService, IJacksonService jacksonService,
			IMFNProcessPersistenceDAO<String> mfnRepo, ServiceURLRegistry serviceURLRegistry,
			CreateMBOMStatusService cmStatusService, IOnBehalfPersistency onBehalfPersistency,
			WebServiceCallerWithCookieManagement wsCallerWithCookieManagement,
			MessageReplyWaiter messageReplyWaiter) {
		super();
		this.tenantWithEnv = tenantWithEnv;
		this.connectionFactory = connectionFactory;
		this.mngExecService = mngExecService;
		this.defaultExecService = defaultExecService;
		this.restfulClientService = restfulClientService;
		this.jsonbService = jsonbService;
		this.jacksonService = jacksonService;
		this.mfnRepo = mfnRepo;
		this.cmStatusService = cmStatusService;
		this.serviceURLRegistry = serviceURLRegistry;
		this.onBehalfPersistency = onBehalfPersistency;
		this.wsCallerWithCookieManagement = wsCallerWithCookieManagement;
		this.messageReplyWaiter = messageReplyWaiter;
	}

	/**
	 * Asks the service for the Jsonb instance on every use instead of caching it.
	 */
	private Jsonb getJsonb() {
		return jsonbService.getJsonb();
	}

	/**
	 * Copies the five fields the top-node scope and link step needs out of the request.
	 */
	private SLILCreationDetails createSLILCreationDetails(CreateMBOMReqDTO createMBOMReqDTO) {
		var rootMfgItemID = createMBOMReqDTO.rootMfgItemID;
		var rootProductID = createMBOMReqDTO.rootProductID;
		var mfgInstanceID = createMBOMReqDTO.mfgInstanceID;
		var productOccPath = createMBOMReqDTO.productOccPath;
		var xmlLinkAuthoringConfig = createMBOMReqDTO.xmlLinkAuthoringConfig;
		return new SLILCreationDetails(rootMfgItemID, rootProductID, mfgInstanceID, productOccPath, xmlLinkAuthoringConfig);
	}
	
	/**
	 * Copies nine request fields into the DTO for the children step, in the constructor's argument
	 * order.
	 */
	private ProcessChildrenDto createProcessChildrenDto(CreateMBOMReqDTO createMBOMReqDTO) {
		var topRootMfgItemPID = createMBOMReqDTO.topRootMfgItemPID;
		var rootProductID = createMBOMReqDTO.rootProductID;
		var rootMfgItemID = createMBOMReqDTO.rootMfgItemID;
		var scopeCreation = createMBOMReqDTO.scopeCreation;
		var prefix = createMBOMReqDTO.prefix;
		var engConfigFilter = createMBOMReqDTO.engConfigFilter;
		boolean oneDelmiaAggregationMode = createMBOMReqDTO.oneDelmiaAggregationMode;
		
		var xmlPhantomNodeConfig = createMBOMReqDTO.xmlPhantomNodeConfig;
		var xmlLinkAuthoringConfig = createMBOMReqDTO.xmlLinkAuthoringConfig;
		
		return new ProcessChildrenDto(topRootMfgItemPID,
				rootProductID,
				rootMfgItemID,
				prefix,
				scopeCreation,
				oneDelmiaAggregationMode,
				engConfigFilter,
				xmlPhantomNodeConfig,
				xmlLinkAuthoringConfig);
	}

	/**
	 * Runs the top-node step and starts processChildren only after it completes, then merges both
	 * response maps with combineResponseMaps. The catch turns a synchronous throw into a failed
	 * future, such as one from building the DTOs or from the first requestor call. Callers
	 * therefore see every failure through the future.
	 */
	private CompletableFuture<Map<String, Object>> doMBOMCreate(WebServiceContextBase base, ISpace3dRequestor space3dRequestor,
			CreateMBOMReqDTO createMBOMReqDTO) {
		
        try {
            var topNodeF = space3dRequestor.checkAndCreateScopeILLinksForTopNode(base, createSLILCreationDetails(createMBOMReqDTO));
            var processChildrenDto = createProcessChildrenDto(createMBOMReqDTO);
            return topNodeF
                    .thenCompose(respMapCMComputations -> {
                        return space3dRequestor.processChildren(base, processChildrenDto)
                               .thenApply(respMapProcChildren -> ResultMapHelper.combineResponseMaps(respMapCMComputations, respMapProcChildren));
                    });
        } catch (Throwable e) {
            return CompletableFuture.failedFuture(e);
        }
	}

	/**
	 * Invokes the mbom creation procedure for a given MfgItem.
	 * This entire process could be time consuming and hence a non-blocking approach
	 * is taken. A response containing the UUID of the row is returned to the
	 * caller.
	 */
	public Response createMBOM(WebServiceContextBase ctx, CreateMBOMReqDTO createMBOMReqDTO,
			AttributePrincipal aPrincipal, MultivaluedMap<String, Object> sourceReqHeaders) {
		
	    // Delegates to the non-blocking path, so the HTTP reply never waits for the MBOM build
	    // itself.
	    return this.doCreationNonBlocking(ctx, createMBOMReqDTO, aPrincipal, sourceReqHeaders);

	}

	/**
	 * Non blocking method for MBOM Creation and tracking. <br>
	 * 
	 * @return Response
	 */
	private Response doCreationNonBlocking(WebServiceContextBase ctx,CreateMBOMReqDTO createMBOMReqDTO, AttributePrincipal aPrincipal,
			MultivaluedMap<String, Object> sourceReqHeaders) {
        var mfgItemPID = createMBOMReqDTO.rootMfgItemID;
		var productPID = createMBOMReqDTO.rootProductID;

        // The requestor implementation is picked by the tenant's environment and is shared by both
        // phases of this request.
        var space3dRequestor = new Space3dRequestorLoader(mngExecService,
			defaultExecService,
			jsonbService,
			jacksonService,
			restfulClientService,
			serviceURLRegistry,
			wsCallerWithCookieManagement,
			onBehalfPersistency,
			messageReplyWaiter,
			mfnRepo).getSpace3dRequestor(tenantWithEnv.env());
		
		
		
		// Phase one runs with the principal and source headers propagated. A true children check
		// throws MBOMHasChildrenException inside thenAccept, which skips the later lookups.
		// Otherwise four lookups start together and parMap4 joins them. The owner value is placed
		// as the fifth tuple element exactly as getOwner returned it.
		CompletableFuture<Tuple5<Map<String, String>, Map<String, Map<String, String>>, BaseLineState, DgtMfgPreferences, String>>  cmrootsInfoLookupF =  ctx.withCtxPropagationAsync(
		        Map.ofEntries(
		        		Map.entry("attributePrincipal", aPrincipal),
		        		Map.entry("sourceReqHeaders", sourceReqHeaders)
		        ), 
		        () -> space3dRequestor.doesMBOMHaveChildren(ctx, mfgItemPID)
		                .thenAccept(doesItHaveChildren -> {
		                    if(doesItHaveChildren) throw new MBOMHasChildrenException("The given MBOM with PID: %s has children".formatted(mfgItemPID));
		                })
		                .thenCompose(nil -> {
		                    var refTitlesF = space3dRequestor.getRefTitles(ctx, List.of(productPID, mfgItemPID));
                            var notifMessages4CreateMBOMF = space3dRequestor.getNotifMessages4CreateMBOM(ctx, CreateMBOMNotifService.getNlsKeys(), CreateMBOMNotifService.getLanguages());
                            var baseLineStateF =  space3dRequestor.getBaseLineStateValues(ctx);
                            var dgtServerPreferencesF =  space3dRequestor.getDMServerPreferences(ctx);
                            var ownerF =  space3dRequestor.getOwner(ctx);

                            return JavaUtils.parMap4(refTitlesF, notifMessages4CreateMBOMF,  baseLineStateF, dgtServerPreferencesF,
                                    (t1, t2, t3, t4) -> Tuple5.of(t1, t2, t3, t4, ownerF));
		                })	
                );
		
		var  correlationId = ctx.getCorrelationId();
        var logContext = ctx.getLogContext();
		Tuple5<Map<String, String>, Map<String, Map<String, String>>, BaseLineState, DgtMfgPreferences, String> dataTupleCMRootsInfo = null;
		
		try {
			// Blocks the request thread for at most five minutes. On timeout orTimeout fails the
			// future with a TimeoutException, join wraps it in a CompletionException, and the
			// generic failure branch below handles it.
			dataTupleCMRootsInfo = cmrootsInfoLookupF.orTimeout(5, TimeUnit.MINUTES).join();
		} catch(CompletionException  | CancellationException e) {
		    // Both failure branches stop the log context and shut the executor down themselves,
		    // because the async phase that would normally do this never starts. The children case
		    // returns a JSON error body. Any other failure returns a 500 with the exception
		    // message in the reason phrase.
		    var mayBeMBOMHasChildrenException = lookForMBOMHasChildrenException(e);
            if(mayBeMBOMHasChildrenException.isPresent()) {
                logContext.println("Caught MBOMHasChildrenException. message = " + mayBeMBOMHasChildrenException.orElseThrow().getMessage());
                logContext.println("CorrelationId: %s. MBOM submission failed since the given Mfg Item has children".formatted(correlationId));
                logContext.stop();
                shutdownExecutorService(defaultExecService);
                var errorMsgJsonString = getJsonb().toJson(new ErrorResponseDTO("MfgItem_has_children"));
                return Response.status(500).entity(errorMsgJsonString).type("application/json").build();
            }
            ExceptionUtilBase.printException(e, logContext, null);
            logContext.println("CorrelationId: %s. MBOM submission failed due to exception: %s".formatted(correlationId, e.getMessage()));
            logContext.stop();
            shutdownExecutorService(defaultExecService);
            
			return Response.status(500, "Exception occured: " +  e.getMessage()).build(); //NOSONAR
		}

		var  refTitles = dataTupleCMRootsInfo.v1();
		// If the title lookup has no entry for an id, get yields null and that id gets a null
		// title.
		var cmRootsInfo = new CreateMBOMRootsInfo(IdAndTitle.of(productPID, refTitles.get(productPID)), IdAndTitle.of(mfgItemPID, refTitles.get(mfgItemPID)));
		
	     var  notifMessages4CreateMBOM = dataTupleCMRootsInfo.v2();

	     var createMBOMNotifService = new CreateMBOMNotifService(jsonbService,
			this.tenantWithEnv,
			connectionFactory,
			this.serviceURLRegistry,
			notifMessages4CreateMBOM);
		
		var  baseLineStateValues  = dataTupleCMRootsInfo.v3();
		var  dgtMfgPreferences = dataTupleCMRootsInfo.v4();
		var  owner = dataTupleCMRootsInfo.v5();

		
		// The request is serialized once and the same JSON is stored with every status save of
		// this job.
		var createMBOMReqDTO4Storage = new CreateMBOMReqDTO4Storage(createMBOMReqDTO);
		var createMBOMReqDTOStringJson  = getJsonb().toJson(createMBOMReqDTO4Storage);
		
		//Create a row in DB
		var dtoForEntity = new CreateMBOMDetails(cmRootsInfo.mfgItem().title(),cmRootsInfo.product().title(),"Started creation for MfgItem: " + cmRootsInfo.mfgItem().title());

		// The first save records CREATED. An empty Optional throws a RuntimeException out of this
		// method before any 202 response is built.
		var optRowUUID4Result = mfnRepo.save(correlationId, AsyncOperation.MBOMCreate,  owner,  cmRootsInfo.mfgItem().id() ,
				getJsonb().toJson(dtoForEntity), JobStatus.CREATED,  createMBOMReqDTOStringJson);

		String rowuuid = optRowUUID4Result.orElseThrow(()-> new RuntimeException("Flat row creation failed"));
		// The 202 body is built now but returned only after the async chain has been scheduled.
		final Response response = create202Response(createAcceptedResponseJSON(rowuuid, correlationId));
		final var requestContextPath = ctx.getHttpRequest().getSession().getServletContext().getRealPath("/");

		// A new pool is made for each request and passed to downstream code only through the
		// context map.
		var workStealingPool = Executors.newWorkStealingPool();

		var mayBeDisplayUnit = RestClientHelper.getParameterFromRequest("DISPLAY_UNIT", ctx.getHttpRequest());
		var mayBeXmlLinkAuthoringConfig = Optional.ofNullable(createMBOMReqDTO.xmlLinkAuthoringConfig);

		// Context entries are made visible to the async phase by name. The display unit and
		// link-authoring config entries are added only when present, so readers must handle a
		// missing key.
		var ctxMap= new LinkedHashMap<String, Object>();
		ctxMap.put("owner", owner);
        ctxMap.put("cmRootsInfo", cmRootsInfo);
        ctxMap.put("attributePrincipal", aPrincipal);
        ctxMap.put("sourceReqHeaders", sourceReqHeaders);
        ctxMap.put("webRootPath", requestContextPath);
        ctxMap.put("workStealingPool", workStealingPool);
        ctxMap.put("baseLineStateValues", baseLineStateValues);
        ctxMap.put("dgtMfgPreferences", dgtMfgPreferences);
        
         if(mayBeDisplayUnit.isPresent()) {
            ctxMap.put("displayUnitQueryParam", mayBeDisplayUnit.orElseThrow());
        }
         
        if(mayBeXmlLinkAuthoringConfig.isPresent()) {
            ctxMap.put("xmlLinkAuthoringConfig", mayBeXmlLinkAuthoringConfig.orElseThrow());
        }
         
        // The future returned here is not awaited. The request returns right after scheduling, and
        // all outcomes are reported through the job row, the log and notifications.
        ctx.withCtxPropagationAsync(
                ctxMap, 
                () -> {
                    // supplyAsync on defaultExecService yields a future of a future. The
                    // thenCompose with identity flattens it, so the outer whenCompleteAsync waits
                    // for the whole build, not just the IN_PROGRESS save.
                    return CompletableFuture.supplyAsync(() -> {
                        		//Change status to In Progress in the DB
                        		JavaUtils.blockingWithReturn(() -> mfnRepo.save(correlationId, AsyncOperation.MBOMCreate,  owner,  cmRootsInfo.mfgItem().id() ,
                        				getJsonb().toJson(new CreateMBOMDetails(cmRootsInfo.mfgItem().title(),cmRootsInfo.product().title(),"Creation for MfgItem In Progress: " + cmRootsInfo.mfgItem().title())),
                        				JobStatus.IN_PROGRESS,  createMBOMReqDTOStringJson).orElseThrow(()-> new RuntimeException("Flat row creation failed")));
                        		//Start the status scheduler
                        		var scheduler = cmStatusService.startScheduler(correlationId);
                        		// The scheduler tuple holds the scheduled task and its executor.
                        		// Both branches below must pass them to
                        		// shutDownScheduledExecService so that status polling stops.
                        		var scheduledFuture = scheduler.v1();
                        		var scheduledExecService = scheduler.v2();
                        		return doMBOMCreate(ctx, space3dRequestor, createMBOMReqDTO)
						                        		.thenAcceptAsync(respMap -> {
						                        			// The scheduler is stopped before the COMPLETED
						                        			// save, so it cannot report status after the final
						                        			// state.
						                        			cmStatusService.shutDownScheduledExecService(scheduledFuture, scheduledExecService);
						                        			JavaUtils.blockingWithReturn(() ->  mfnRepo.save(correlationId, AsyncOperation.MBOMCreate,  owner,  cmRootsInfo.mfgItem().id() ,
						                        					getJsonb().toJson(new CreateMBOMDetails(cmRootsInfo.mfgItem().title(),cmRootsInfo.product().title(),
						                        							"Completed creation for MfgItem: " + cmRootsInfo.mfgItem().title())),
						                        					JobStatus.COMPLETED, createMBOMReqDTOStringJson).
						                        			orElseThrow(()-> new RuntimeException("Flat row creation failed")));

						                        			JavaUtils.blocking(() ->  createMBOMNotifService.sendNotification(CreateMBOMNotifService.NotifMsg.CM_COMPLETED, cmRootsInfo.mfgItem().title(), owner));

                                                            logContext.println("CorrelationId: %s. MBOM generation completed".formatted(correlationId));
						                        			
				                        		 })
				                        		.exceptionally(e -> {
				                        			ExceptionUtilBase.printException(e, logContext, null);
				                        			cmStatusService.shutDownScheduledExecService(scheduledFuture, scheduledExecService);
				                        			JavaUtils.blockingWithReturn(() ->  mfnRepo.save(correlationId, AsyncOperation.MBOMCreate,  owner,  cmRootsInfo.mfgItem().id() ,
				                        					getJsonb().toJson(new CreateMBOMDetails(cmRootsInfo.mfgItem().title(),cmRootsInfo.product().title(),"Creation Failed for MfgItem: " + cmRootsInfo.mfgItem().title())),
				                        					JobStatus.FAILED, createMBOMReqDTOStringJson).
					                        			orElseThrow(()-> new RuntimeException("Flat row creation failed")));
				                        			JavaUtils.blocking(() ->  createMBOMNotifService.sendNotification(CreateMBOMNotifService.NotifMsg.CM_FAILED, cmRootsInfo.mfgItem().title(), owner));
                                                    logContext.println("CorrelationId: %s. MBOM generation failed".formatted(correlationId));
				                					return null;
		                        		 		}).whenCompleteAsync((nil, e) -> {
		                        		 			logContext.stop();
		                        		 			shutdownExecutorService(defaultExecService);
		                        		 		});
                        		}, defaultExecService).thenCompose(Function.identity());
           	
               }).whenCompleteAsync((nil, e) -> {
            		// A second shutdown attempt after the flattened chain ends. The isShutdown
            		// check in shutdownExecutorService makes it a no-op if the inner stage already
            		// shut the executor down.
            		shutdownExecutorService(defaultExecService);
                });


		return response;
	}
	
	/**
	 * Looks only at the direct cause of a CompletionException. For example, the throw inside
	 * thenAccept reaches join as CompletionException(cause = MBOMHasChildrenException), which
	 * gives a present Optional. A CancellationException, a null cause or a deeper nesting gives
	 * empty.
	 */
	private Optional<MBOMHasChildrenException> lookForMBOMHasChildrenException(Throwable completionOrCancellationException) {
	    
	    Optional<MBOMHasChildrenException> mayBeException = Optional.empty();
	    
	    if(completionOrCancellationException instanceof CompletionException ce) {
            var cause  = ce.getCause();
            if(cause != null && cause instanceof MBOMHasChildrenException mbomhce) {
                mayBeException = Optional.of(mbomhce); 
            }
        }
	    
	    return mayBeException;
	}
	
	private void shutdownExecutorService(ExecutorService execService) {
		// Skips null executors and ones already shut down. It also leaves ManagedExecutorService
		// instances alone, since their lifecycle belongs to the container and they reject shutdown
		// calls.
		if (execService != null && !(execService instanceof ManagedExecutorService) && !execService.isShutdown()) {
			execService.shutdown();
		}
	}

	/**
	 * The JSON field names come from the public fields of ResponseIdDto: rowuuid and
	 * correlationId.
	 */
	private String createAcceptedResponseJSON(final String rowuuid, final String correlationId) {
		var dto = new ResponseIdDto(rowuuid, correlationId);

		return getJsonb().toJson(dto);
	}

	/**
	 * Status is 202 Accepted. No media type is set here, so the content type of the JSON string
	 * body is left to the framework's defaults.
	 */
	private Response create202Response(final String json) {
		return Response.accepted()
				.entity(json)
				.build();
	}

	/**
	 * The body of the 202 reply, serialized through its public fields. The no-argument constructor
	 * lets JSON binding create it when reading.
	 */
	public static class ResponseIdDto {
		public String rowuuid, correlationId;

		public ResponseIdDto(String rowuuid, String correlationId) {
			super();
			this.rowuuid = rowuuid;
			this.correlationId = correlationId;
		}

		public ResponseIdDto() {
			super();
		}

	}

}
