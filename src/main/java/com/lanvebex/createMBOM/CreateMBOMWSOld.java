package com.lanvebex.createMBOM;

import com.lanvebex.platform.restServices.RestService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.AsExecutorService;
import com.lanvebex.restWebServicesBase.IJacksonService;
import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.LogUtil;
import com.lanvebex.restWebServicesBase.RestClientHelper;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ChildrenOccurencesDetails;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateInstancesAndLinksFromActionsOutput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateReferencesFromActionsOutput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.DoneMessage;
import com.lanvebex.restWebServicesBase.dto.createMBOM.MfgItemInstantiationInformationDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessChildrenDto;
import com.lanvebex.restWebServicesBase.dto.createMBOM.SLILCreationDetails;
import com.lanvebex.restWebServicesBase.helpers.JavaUtils;
import com.lanvebex.restWebServicesBase.helpers.ReplyTo;
import com.lanvebex.restWebServicesBase.helpers.Utils;
import com.lanvebex.restWebServicesBase.jmsHelper.JmsReplyListener;
import com.lanvebex.restWebServicesBase.jmsHelper.ReplyMessageMeta;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMPrefs;
import com.lanvebex.restWebServicesBase.mbomHelpers.EbomMbomInfo;
import com.lanvebex.restWebServicesBase.monoids.ChildrenDetails;
import com.lanvebex.restWebServicesBase.monoids.ResultMapContainer;
import com.lanvebex.restWebServicesBase.monoids.ResultMapHelper;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Env;
import com.lanvebex.restWebServicesBase.serviceDiscovery.RegistryClientFactory;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;
import com.lanvebex.restWebServicesBase.serviceDiscovery.TenantRetriever;
import com.lanvebex.restWebServicesBase.space3dRequestor.ISpace3dRequestor;

import jakarta.annotation.Resource;
import jakarta.enterprise.concurrent.ManagedExecutorService;
import jakarta.inject.Inject;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.Session;
import jakarta.json.bind.Jsonb;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import matrix.util.MatrixException;

@Path("")
public final class CreateMBOMWSOld extends RestService {

	/**
	 * One name serves as both the JMS destination that the reply listeners consume and the replyTo
	 * header value sent to 3DSpace, so replies to the expand calls reach the queue being watched.
	 */
	private static final String MFN_QUEUE = "MFNQueue";

	@Inject
	@AsExecutorService
	private ManagedExecutorService mngExecService;

	@Inject
	private IRestfulClientService restfulClientService;

	@Inject
	private IJsonbService jsonbService;

	@Inject
	private IJacksonService jacksonService;

	/**
	 * Holds the base URLs for the tenant resolved at construction. Every URL getter and every
	 * requestor built below reads from this one instance.
	 */
	private final ServiceURLRegistry serviceURLRegistry;

	@Resource
	private ConnectionFactory connectionFactory;

	public CreateMBOMWSOld() {
		// The tenant is looked up with a null argument when the instance is built. The registry is
		// therefore fixed for this instance's lifetime, and an incoming request's own context
		// plays no part in choosing it.
		final var tenantRetriever = new TenantRetriever();
		final var registryClient = new RegistryClientFactory().getRegistryClient();
		this.serviceURLRegistry = new ServiceURLRegistry(tenantRetriever.getTenant(null).tenantId(), registryClient);
	}

	private ISpace3dRequestor getSpace3dRequestor() {
		// Builds a new requestor on every call and passes null for the dependencies this class
		// does not hold. No requestor state carries over from one delegate call to the next.
		return new Space3dRequestorLoader(this.mngExecService, null, this.jsonbService, this.jacksonService,
				this.restfulClientService, this.serviceURLRegistry, null, null, null, null).getSpace3dRequestor(Env.ON_PREMISE);
	}

	private Client getClient() {
		// Hands the container's managed executor to the client service, so the client's rx()
		// invoker is tied to container-managed threads.
		return this.restfulClientService.getClientWithExecutorService(this.mngExecService);
	}

	private Jsonb getJsonb() {
		return this.jsonbService.getJsonb();
	}

	private ObjectMapper getJacksonObjectMapper() {
		return this.jacksonService.getJacksonObjectMapper();
	}

	private URI get3DSpaceBaseURI() {
		// Throws a RuntimeException when the registry has no entry for the service. Every URL
		// builder that depends on this fails before any request is sent.
		return this.serviceURLRegistry.getBaseURL(Service.SPACE).map(baseUrl -> URI.create(baseUrl))
				.orElseThrow(() -> new RuntimeException("Unable to get baseURL"));
	}

	private URI getMFNBaseURI() {
		return this.serviceURLRegistry.getBaseURL(Service.MFG_ITEMS_MGT).map(baseUrl -> URI.create(baseUrl))
				.orElseThrow(() -> new RuntimeException("Unable to get baseURL"));
	}

	/**
	 * @return url of the MBOMWS-createJob4Root
	 */
	private String getCreateJob4RootURL() {
		// UriBuilder joins the segments with single slashes. A base URI B gives
		// B/resources/dsmfg/private/V0/invoke/proto/createJob4Root, and the other 3DSpace builders
		// below differ only in their last segment.
		return UriBuilder.fromUri(get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto")
				.path("createJob4Root").build().toString();
	}

	/**
	 * @return url of the MBOMWS-readResponseFrom3dSpace
	 */
	private String getReadResponseFrom3dSpaceURL() {
		return UriBuilder.fromUri(get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto")
				.path("readResponseFrom3dSpace").build().toString();
	}

	/**
	 * @return url of the MBOMWS-expandTillNonPhantomChild
	 */
	private String getExpandTillNonPhantomURL() {
		return UriBuilder.fromUri(get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto")
				.path("expandTillNonPhantomChild").build().toString();
	}

	/**
	 * @return url of the resultReceiver webservice
	 */
	private String getResultReceiverURL() {
		// This callback target sits on the manufacturing-items service, not on 3DSpace, and its
		// path has no invoke segment. The back-call helpers send this URL as replyTo, and the
		// webhook builder receives it too.
		return UriBuilder.fromUri(getMFNBaseURI()).path("/resources").path("dsmfg/private/V0/proto")
				.path("resultReceiver").build().toString();
	}

	/**
	 * @return url of the MBOMWS-expandTillNonPhantomChildJMS
	 */
	private String getExpandTillNonPhantomJMSURL() {
		return UriBuilder.fromUri(get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto")
				.path("expandTillNonPhantomChildJMS").build().toString();
	}

	/**
	 * @return url of the MBOMWS-expandTillNonPhantomChild202
	 */
	private String getExpandTillNonPhantomChild202URL() {
		return UriBuilder.fromUri(get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto")
				.path("expandTillNonPhantomChild202").build().toString();
	}
	
	/**
	 * @return url of the MBOMWS-expandTillNonPhantomWithBackCall
	 */
	private String getExpandTillNonPhantomWithBackCallURL() {
		return UriBuilder.fromUri(get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto")
				.path("expandTillNonPhantomWithBackCall").build().toString();
	}
	

	/**
	 * @return url of the MBOMWS-getRefIDFromPIDs
	 */
	private String getRefIDFromPIDsURL() {
		return UriBuilder.fromUri(get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto")
				.path("getRefIDFromPIDs").build().toString();
	}
	

	/**
	 * Rebuilds the upstream response after reading its entity as a String, so the upstream body is
	 * consumed here. A 200 becomes a plain ok with that body. Any other status keeps its code, its
	 * Location header and its body; for example, a 202 with a Location is passed through as 202
	 * with the same location.
	 */
	private Response processResponse(Response response) {
		final Response processedResponse;
		if (response.getStatus() == 200) {
			processedResponse = Response.ok(response.readEntity(String.class)).build();
		} else {
			final var location = response.getLocation();
			processedResponse = Response.status(response.getStatus()).location(location).entity(response.readEntity(String.class)).build();
		}

		return processedResponse;
	}

	private String createReadResponsePayload(long responseId) {
		// The local class exists only to give Jsonb a public field to serialize. A responseId of
		// 42 is sent as the string "42", not as a number.
		@SuppressWarnings("unused")
		class ReadResponseRequestDto {
			public String responseId;

			public ReadResponseRequestDto() {
			}
		}

		final var dto = new ReadResponseRequestDto();
		dto.responseId = Long.toString(responseId);
		return this.getJsonb().toJson(dto);
	}

	private String createExpandTillNonPhantomPayload(String prdRefId, String cfgFilter,
			NodeConfigXMLAttributeConditions phantomAttributesFromXML) {
		@SuppressWarnings("unused")
		class ExpandReqDetails {
			public String prdRefId;
			public String cfgFilter;

			public NodeConfigXMLAttributeConditions phantomAttributesFromXML;

			public ExpandReqDetails() {
			}
		}

		final var details = new ExpandReqDetails();
		details.prdRefId = prdRefId;
		details.cfgFilter = cfgFilter;
		details.phantomAttributesFromXML = phantomAttributesFromXML;

		return this.getJsonb().toJson(details);
	}

	/**
	 * Single-round-trip expansion: it does not check the response status and parses the body
	 * straight into ChildrenOccurencesDetails.
	 */
	private CompletableFuture<ChildrenOccurencesDetails> expandTillNonPhantomChild(HttpServletRequest request,
			String prdRefId, NodeConfigXMLAttributeConditions conditions) {
		final var expandTillNonPhantomURL = this.getExpandTillNonPhantomURL();
		// A ticket is appended only when the request has an attribute principal and a proxy ticket
		// can be issued for this exact URL. In every other case the URL is used as is.
		final var url = RestClientHelper //
				.getAttributePrincipal(request).flatMap(principal -> RestClientHelper.getProxyTicket(principal, expandTillNonPhantomURL))//
				.map(ticket -> RestClientHelper.appendProxyTicket(expandTillNonPhantomURL, ticket))//
				.orElse(expandTillNonPhantomURL);

		final var payload = this.createExpandTillNonPhantomPayload(prdRefId, "", conditions);
		return this.getClient()//
				.target(url)//
				.request(MediaType.APPLICATION_JSON)//
				.headers(RestClientHelper.getHeaders(request))//
				.rx()//
				.post(Entity.json(payload))//
				.toCompletableFuture()//
				.thenApply(response -> {
					final String responseBody = response.readEntity(String.class);
					return this.getJsonb().fromJson(responseBody, ChildrenOccurencesDetails.class);
				});
	}

	/**
	 * Adds the correlation, request and reply routing headers to the forwarded headers and returns
	 * the raw Response. The caller decides what its status means.
	 */
	private CompletableFuture<Response> expandTillNonPhantomChildWS(HttpServletRequest request, String correlationId,
			String requestId, String prdRefId, NodeConfigXMLAttributeConditions conditions, String replyTo) {
		final var expandTillNonPhantomJMSURL = this.getExpandTillNonPhantomJMSURL();
		final var url = RestClientHelper//
				.getAttributePrincipal(request).flatMap(principal -> RestClientHelper.getProxyTicket(principal, expandTillNonPhantomJMSURL))//
				.map(ticket -> RestClientHelper.appendProxyTicket(expandTillNonPhantomJMSURL, ticket))//
				.orElse(expandTillNonPhantomJMSURL);

		final var payload = this.createExpandTillNonPhantomPayload(prdRefId, "", conditions);
		final var headers = RestClientHelper.getHeaders(request);
		headers.add("X-Correlation-Id", correlationId);
		headers.add("requestId", requestId);
		headers.add("replyTo", replyTo);

		return this.getClient()//
				.target(url)//
				.request(MediaType.APPLICATION_JSON)//
				.headers(headers)//
				.rx()//
				.post(Entity.json(payload))//
				.toCompletableFuture();
	}

	private CompletableFuture<String> expandTillNonPhantomChildJMS(HttpServletRequest request, String prdRefId,
			NodeConfigXMLAttributeConditions conditions) {
		// New UUIDs on every call let concurrent expansions each have their own reply picked out
		// by request id and correlation id.
		final var correlationId = UUID.randomUUID().toString();
		final var requestId = UUID.randomUUID().toString();
		return this.waitForResponseFromJMS(correlationId, requestId, CreateMBOMWSOld.MFN_QUEUE,
				"expandTillNonPhantomChild",
				() -> this.expandTillNonPhantomChildWS(request, correlationId, requestId, prdRefId, conditions,
						CreateMBOMWSOld.MFN_QUEUE).thenApply(response -> response.getStatus()));
	}

	/**
	 * Completes with the text of the JMS reply that matches requestId and correlationId. Only a
	 * 202 from the web call means that reply will arrive: any other status, or a failed HTTP
	 * future, cancels the listener and fails the result, and the error message includes
	 * operationName.
	 */
	private CompletableFuture<String> waitForResponseFromJMS(String correlationId, String requestId, String queueName,
			String operationName, Supplier<CompletableFuture<Integer>> supplier) {
		final var future = new CompletableFuture<String>();

		try {
			final var connection = this.connectionFactory.createConnection();
			// Starting the connection enables message delivery to consumers created on it. Without
			// it the listener would never receive the reply.
			connection.start();

			final var session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			final var queue = session.createQueue(queueName);

			// The supplier is invoked before the listener is built, so the HTTP request is already
			// in flight while the listener subscribes.
			final var webserviceFuture = supplier.get();
			// The connection and session are passed to the listener, which takes them over. This
			// method never closes them.
			final var listener = new JmsReplyListener(connection, session, queue, requestId, correlationId);
			webserviceFuture.thenAccept(status -> {
				if (status == 202) {
					listener.getReplyFuture().whenComplete((reply, e) -> {
						if (e == null) {
							future.complete(reply);
						} else {
							future.completeExceptionally(e);
						}
					});
				} else {
					// cancel the listener
					listener.cancel();

					// return failure
					future.completeExceptionally(
							new IllegalStateException("webservice: " + operationName + " call failed with status: " + status));
				}
			}).exceptionally(e -> {
				listener.cancel();
				future.completeExceptionally(e);
				return null;
			});
		} catch (JMSException e) {
			// A JMSException during setup fails the future at once. If it is thrown before the
			// supplier line, no web request is ever sent.
			e.printStackTrace();
			future.completeExceptionally(e);
		}

		return future;
	}
	
	/**
	 * Back-call variant. The JMS reply carries only a numeric response id, and the body is then
	 * read from the embedded database, where resultReceiver inserts rows.
	 */
	private CompletableFuture<String> expandTillNonPhantomWithBackCall(HttpServletRequest request, String prdRefId,
			NodeConfigXMLAttributeConditions conditions) {
		final var correlationId = UUID.randomUUID().toString();
		final var requestId = UUID.randomUUID().toString();
		final var resultReceiverWSURL = this.getResultReceiverURL();
		return this.waitForResponseIdFromJMS(correlationId, requestId, CreateMBOMWSOld.MFN_QUEUE, //
				() -> this.expandTillNonPhantomChildWithBackCallWS(request, correlationId, requestId, prdRefId,
						conditions, resultReceiverWSURL).thenApply(response -> {
						return response.getStatus();
						})) //
				.thenApply(responseId -> {
					// A response id with no matching row throws here, which fails the returned
					// future with "Couldn't get response".
					return new ResponseRepository(this.dataSource).getResponseHavingId(responseId)//
							.orElseThrow(() -> new RuntimeException("Couldn't get response"));
				});
	}

	/**
	 * Same request as expandTillNonPhantomChildWS except for the target endpoint, and replyTo here
	 * is the resultReceiver URL rather than a queue name.
	 */
	private CompletableFuture<Response> expandTillNonPhantomChildWithBackCallWS(HttpServletRequest request,
			String correlationId, String requestId, String prdRefId, NodeConfigXMLAttributeConditions conditions,
			String replyTo) {
		final var expandTillNonPhantomWithBackCallURL = this.getExpandTillNonPhantomWithBackCallURL();
		final var url = RestClientHelper//
				.getAttributePrincipal(request).flatMap(principal -> RestClientHelper.getProxyTicket(principal, expandTillNonPhantomWithBackCallURL))//
				.map(ticket -> RestClientHelper.appendProxyTicket(expandTillNonPhantomWithBackCallURL, ticket))//
				.orElse(expandTillNonPhantomWithBackCallURL);

		final var payload = this.createExpandTillNonPhantomPayload(prdRefId, "", conditions);
		final var headers = RestClientHelper.getHeaders(request);
		headers.add("X-Correlation-Id", correlationId);
		headers.add("requestId", requestId);
		headers.add("replyTo", replyTo);

		return this.getClient()//
				.target(url)//
				.request(MediaType.APPLICATION_JSON)//
				.headers(headers)//
				.rx()//
				.post(Entity.json(payload))//
				.toCompletableFuture();
	}

	/**
	 * Same structure as waitForResponseFromJMS, but the reply text is read as a long: a reply of
	 * "17" completes the future with 17. The failure message omits the operation name.
	 */
	private CompletableFuture<Long> waitForResponseIdFromJMS(String correlationId, String requestId, String queueName,
			Supplier<CompletableFuture<Integer>> supplier) {
		final var future = new CompletableFuture<Long>();

		try {
			final var connection = this.connectionFactory.createConnection();
			connection.start();

			final var session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			final var queue = session.createQueue(queueName);

			final var webserviceFuture = supplier.get();
			final var listener = new JmsReplyListener(connection, session, queue, requestId, correlationId);

			webserviceFuture.thenAccept(status -> {
				if (status == 202) {
					listener.getReplyFuture().whenComplete((responseId, e) -> {
						if (e == null) {
							future.complete(Long.valueOf(responseId));
						} else {
							future.completeExceptionally(e);
						}
					});
				} else {
					// cancel the listener
					listener.cancel();

					// return failure
					future.completeExceptionally(
							new IllegalStateException("webservice call failed with status: " + status));
				}
			}).exceptionally(e -> {
				listener.cancel();
				future.completeExceptionally(e);
				return null;
			});
		} catch (JMSException e) {
			e.printStackTrace();
			future.completeExceptionally(e);
		}

		return future;
	}
	
	/**
	 * Futures waiting for a callback, keyed by the key Utils builds from correlation id and
	 * request id. waitForResponseIdFromWebHook and the webhook builder add entries, and
	 * resultReceiver removes them.
	 */
	private Map<String, CompletableFuture<Long>> pendingFutures = new ConcurrentHashMap<>();
	
	@SuppressWarnings("unused")
	private CompletableFuture<ChildrenOccurencesDetails> expandTillNonPhantomChild202WebHook(WebServiceContext4App app,
			String prdRefId, NodeConfigXMLAttributeConditions conditions) {
		// Chains the 202 call, the callback URL, the data source and the shared map into a builder
		// that yields the parsed ChildrenOccurencesDetails.
		return Client202WebHookBuilder.create(app, this.getResultReceiverURL(), this.dataSource, this.getJsonb())
				.webservice(meta -> this.expandTillNonPhantomChild202(app, meta, prdRefId, conditions))
				.updatingPendingFuturesMap(this.pendingFutures)
				.toDto(ChildrenOccurencesDetails.class);
	}
	
	@SuppressWarnings("unused")
	private CompletableFuture<Long> waitForResponseIdFromWebHook(ReplyMessageMeta<ReplyTo> meta,//
			Supplier<CompletableFuture<Integer>> supplier) {
		
		// The future is registered before the supplier runs, so a callback that arrives before the
		// HTTP response can still find it. After a 202 the future stays pending until
		// resultReceiver completes it; any other status fails it.
		final var future = new CompletableFuture<Long>();
		final var key = Utils.generateKeyFromStringArgs(meta.correlationId(), meta.requestId());
		this.pendingFutures.put(key, future);
		final var webserviceFuture = supplier.get();
		webserviceFuture.thenAccept(status -> {
			if (status != 202) {
				future.completeExceptionally(
						new IllegalStateException("webservice call failed with status:" + status));
			}
		}).exceptionally(e -> {
			future.completeExceptionally(e);
			return null;
		});
		return future;
	}
	
	/**
	 * JMS-and-database path: the JMS reply is only a DoneMessage, and the actual body is fetched
	 * afterwards with readResponseFrom3dSpace. The correlation id comes from the app context and
	 * the request id is new for each call.
	 */
	private CompletableFuture<ChildrenOccurencesDetails> expandTillNonPhantomChildJMSDB(WebServiceContext4App app,
			String prdRefId, NodeConfigXMLAttributeConditions conditions) {
		final var requestId = UUID.randomUUID().toString();
		final var replyTo = ReplyTo.queue(CreateMBOMWSOld.MFN_QUEUE);
		final var meta = new ReplyMessageMeta<>( //
				app.getCorrelationId(), //
				requestId, //
				replyTo);
		final var httpRequest = app.getHttpRequest();
		// The HTTP call starts here, before waitForResponseReady creates its listener. The
		// supplier passed below only maps this future's status.
		final var futureTillReceive = this.expandTillNonPhantomChild202(app, meta, prdRefId, conditions);
		return this.waitForResponseReady(meta, () -> futureTillReceive//
				.thenApply(response -> response.getStatus())) //
				.thenCompose(message -> {
					// Any status other than "COMPLETED" gives a failed future, so the final JSON
					// parse is skipped and the caller sees "Failure in 3DSpace".
					if (message.status.equals("COMPLETED")) {
						return this.readResponseFrom3dSpace(httpRequest, message.serverResponseId);
					} else {
						final var future = new CompletableFuture<String>();
						future.completeExceptionally(new RuntimeException("Failure in 3DSpace"));
						return future;
					}
				}) //
				.thenApply(responseBody -> this.getJsonb().fromJson(responseBody, ChildrenOccurencesDetails.class));
	}

	private CompletableFuture<Response> expandTillNonPhantomChild202(WebServiceContext4App app, ReplyMessageMeta<ReplyTo> meta,
			String prdRefId, NodeConfigXMLAttributeConditions conditions) {
		final var httpRequest = app.getHttpRequest();
		final String expandTillNonPhantomChild202URL;
		// A queue as replyTo selects the 202 endpoint that answers on JMS. Otherwise the back-call
		// endpoint is used, which answers to a URL.
		if (meta.isReplyToQueue()) {
			expandTillNonPhantomChild202URL = this.getExpandTillNonPhantomChild202URL();
		} else {
			expandTillNonPhantomChild202URL = this.getExpandTillNonPhantomWithBackCallURL(); 
		} 
		final var url = RestClientHelper //
				.getAttributePrincipal(httpRequest).flatMap(principal -> RestClientHelper.getProxyTicket(principal, expandTillNonPhantomChild202URL))//
				.map(ticket -> RestClientHelper.appendProxyTicket(expandTillNonPhantomChild202URL, ticket))//
				.orElse(expandTillNonPhantomChild202URL);

		final var payload = this.createExpandTillNonPhantomPayload(prdRefId, "", conditions);
		// The reply routing headers come from meta, so the remote side receives the same ids the
		// listener filters on.
		final var headers = RestClientHelper.getHeadersWithReplyMeta(httpRequest, meta);
		
		return this.getClient()//
				.target(url)//
				.request(MediaType.APPLICATION_JSON)//
				.headers(headers)//
				.rx()//
				.post(Entity.json(payload))//
				.toCompletableFuture();

	}

	/**
	 * Returns the body of whatever status the read call gets. The responseId is sent as a string
	 * inside the JSON payload.
	 */
	private CompletableFuture<String> readResponseFrom3dSpace(HttpServletRequest request, long responseId) {
		final var readResponseFrom3dSpaceURL = this.getReadResponseFrom3dSpaceURL();
		final var url = RestClientHelper//
				.getAttributePrincipal(request).flatMap(principal -> RestClientHelper.getProxyTicket(principal, readResponseFrom3dSpaceURL))//
				.map(ticket -> RestClientHelper.appendProxyTicket(readResponseFrom3dSpaceURL, ticket))//
				.orElse(readResponseFrom3dSpaceURL);

		final var payload = this.createReadResponsePayload(responseId);
		return this.getClient()//
				.target(url)//
				.request(MediaType.APPLICATION_JSON)//
				.headers(RestClientHelper.getHeaders(request))//
				.rx()//
				.post(Entity.json(payload))//
				.toCompletableFuture()//
				.thenApply(response -> response.readEntity(String.class));
	}

	/**
	 * Unlike the other two JMS helpers, this one takes the queue from meta.replyTo() and builds
	 * the listener before invoking the supplier. The reply is parsed as DoneMessage JSON, and a
	 * parse error reaches whenComplete and fails the result.
	 */
	private CompletableFuture<DoneMessage> waitForResponseReady(ReplyMessageMeta<ReplyTo> meta,
			Supplier<CompletableFuture<Integer>> supplier) {
		final var future = new CompletableFuture<DoneMessage>();

		try {
			final var connection = this.connectionFactory.createConnection();
			connection.start();

			final var session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			final var queue = session.createQueue(meta.replyTo());

			final var listener = new JmsReplyListener(connection, session, queue, meta.requestId(),
					meta.correlationId());
			
			final var webserviceFuture = supplier.get();
			webserviceFuture.thenAccept(status -> {
				if (status == 202) {
					listener.getReplyFuture() //
							.thenApply(body -> this.getJsonb().fromJson(body, DoneMessage.class))
							.whenComplete((message, e) -> {
								if (e == null) {
									future.complete(message);
								} else {
									future.completeExceptionally(e);
								}
							});
				} else {
					// cancel the listener
					listener.cancel();

					// return failure
					future.completeExceptionally(
							new IllegalStateException("webservice call failed with status: " + status));
				}
			}).exceptionally(e -> {
				listener.cancel();
				future.completeExceptionally(e);
				return null;
			});
		} catch (JMSException e) {
			e.printStackTrace();
			future.completeExceptionally(e);
		}

		return future;
	}

	/**
	 * Walks the entire source map, so the cost grows with the cache size, not with the number of
	 * keys. Keys {a,c} against {a=1,b=2} give {a=1}, and a key absent from the map is simply left
	 * out.
	 */
	private <K, V> HashMap<K, V> getSubMapHavingKeys(Set<K> keys, ConcurrentHashMap<K, V> _instPIDToRefPIDMap) {
		final var subMap = new HashMap<K, V>();
		_instPIDToRefPIDMap.forEach((key, value) -> {
			if (keys.contains(key)) {
				subMap.put(key, value);
			}
		});

		return subMap;
	}

	/**
	 * Cache from instance PID to reference PID, shared by all requests on this instance. Entries
	 * are only ever added, through putAll in getRefIDFromInstPIDs_withCache.
	 */
	private ConcurrentHashMap<String, String> _instPIDToRefPIDMap = new ConcurrentHashMap<>();

	@Resource(name = "jdbc_embeddedDB")
	private DataSource dataSource;

	/**
	 * Keeps the input order and any duplicates of the PIDs not yet cached. ["a","b","a"] with a
	 * cached gives ["b"]; with an empty cache it returns a copy of the whole list.
	 */
	private List<String> getPendingInstPIDs(List<String> instPIDs) {
		final List<String> pendingList;
		if (!this._instPIDToRefPIDMap.isEmpty()) {
			final var _instPIDs = this._instPIDToRefPIDMap.keySet();
			pendingList = instPIDs.stream() //
					.filter(value -> !_instPIDs.contains(value)) //
					.collect(Collectors.toCollection(ArrayList::new)) //
			;
		} else {
			pendingList = new ArrayList<>(instPIDs);
		}

		return pendingList;
	}

	/**
	 * Sends only the uncached PIDs to the service, merges the answer into the cache, then returns
	 * the cached entries for all requested PIDs. Request [a,b] with a cached: only b is sent, and
	 * the result holds a and b if the service returned b. A PID the service leaves out is absent
	 * from the result.
	 */
	private CompletableFuture<Map<String, String>> getRefIDFromInstPIDs_withCache(WebServiceContext4App app,
			List<String> instPIDs) {

		final var httpRequest = app.getHttpRequest();

		final var pendingInstPIDs = this.getPendingInstPIDs(instPIDs);

		final CompletableFuture<Map<String, String>> future;
		if (!pendingInstPIDs.isEmpty()) {

			final var refIDFromPIDsURL = this.getRefIDFromPIDsURL();

			// The ticket is null when no principal or ticket is available, and the executioner
			// receives it as is.
			final var ticket = RestClientHelper.getAttributePrincipal(httpRequest).flatMap(principal -> RestClientHelper.getProxyTicket(principal, refIDFromPIDsURL)) //
					.orElse(null);

			final var apiCaller = new ServiceExecutioner<String, String>(refIDFromPIDsURL,
					this.getJacksonObjectMapper(), this.getClient());

			future = apiCaller.withTicket(ticket)//
					.addItems(pendingInstPIDs)//
					.havingHeaders(RestClientHelper.getHeaders(httpRequest))//
					.invoke(String.class, String.class)//
					.thenApply(map -> {
						// update the cache
						this._instPIDToRefPIDMap.putAll(map);

						// return the cached entries of the requested instPIDs
						return this.getSubMapHavingKeys(new HashSet<>(instPIDs), this._instPIDToRefPIDMap);
					});
		} else {
			future = CompletableFuture //
					.completedFuture(this.getSubMapHavingKeys(new HashSet<>(instPIDs), this._instPIDToRefPIDMap));
		}

		return future;
	}

	/**
	 * Public fields and a no-argument constructor let JSON binding libraries create and fill
	 * instances.
	 */
	public static class ProductInfo {
		public String prdOccPathStr;
		public String prdRefPID;

		public ProductInfo() {
		}

		public ProductInfo(String prdOccPathStr, String prdRefPID) {
			super();
			this.prdOccPathStr = prdOccPathStr;
			this.prdRefPID = prdRefPID;
		}
	}

	/**
	 * Forwards the body unchanged to createJob4Root and blocks on join until it finishes. A
	 * transport or processing failure becomes an empty 500; an upstream non-200 keeps its status,
	 * Location and body through processResponse.
	 */
	@POST
	@Path("/createMBOMOld")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response createMBOMOld(@Context HttpServletRequest request, String body) {

		final var createJob4RootURL = this.getCreateJob4RootURL();
		final var url = RestClientHelper //
				.getAttributePrincipal(request).flatMap(principal -> RestClientHelper.getProxyTicket(principal, createJob4RootURL))//
				.map(ticket -> RestClientHelper.appendProxyTicket(createJob4RootURL, ticket))//
				.orElse(createJob4RootURL);

		return this.getClient()//
				.target(url)//
				.request(MediaType.APPLICATION_JSON)//
				.headers(RestClientHelper.getHeaders(request))//
				.rx()//
				.post(Entity.json(body))//
				.toCompletableFuture()//
				.thenApply(response -> this.processResponse(response))//
				.handle((response, throwable) -> {
					if (throwable == null) {
						return response;
					} else {
						return Response.serverError().build();
					}
				})//
				.join();
	}
	
	@POST
	@Path("/createMBOM")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response createMBOM(@Context HttpServletRequest request,
			String body) {
		
		// Get log context
		final var logContext = LogUtil.startConcurrentLogContext(request, "createMBOM");
		
		// Get webservice context
		final var wsContext = new WebServiceContextCreator(Env.ON_PREMISE)
				.create(request, logContext);
		
		this.getAuthenticatedContext(request, true);
		
		// Jsonb maps JSON strings to String, booleans to Boolean and numbers to BigDecimal. A
		// number sent for a key that the builders cast to String therefore throws
		// ClassCastException.
		final Map<String, Object> map = this.getJsonb().fromJson(body, Map.class);

		return this.doCreation(wsContext, map);
	}
	
	/**
	 * Opens a transaction if none is active, then commits it. A MatrixException is printed and not
	 * rethrown, so callers cannot tell whether the commit happened.
	 */
	private void commitContext(matrix.db.Context context) {
		try {
			if (!context.isTransactionActive()) {
				context.start(true);
			}
			context.commit();
		} catch (MatrixException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The top node's scope and links are handled first. processChildren starts only after that
	 * future succeeds, and the two result maps are merged. join blocks the request thread, and any
	 * failure gives a 500 without a body.
	 */
	private Response doCreation(WebServiceContextBase wsContext, Map<String, Object> map) {
		
		final var topRootMce = this.createSLILCreationDetails(map);

		final var space3dRequestor = new Space3dRequestorLoader(this.mngExecService, null, this.jsonbService,
				this.jacksonService, this.restfulClientService, this.serviceURLRegistry, null, null, null, null).getSpace3dRequestor(Env.ON_PREMISE);

		final var checkCreateTopNodeFuture = space3dRequestor.checkAndCreateScopeILLinksForTopNode(wsContext, topRootMce);
		
		final var processSeedsDto = this.createProcessChildrenDto(map);
		
		// thenCompose orders the two calls: if the top-node future fails, processChildren is never
		// called and the failure reaches join.
		final var creationDetailsFuture = checkCreateTopNodeFuture
				.thenCompose(checkCreateTopNodeMap -> space3dRequestor.processChildren(wsContext, processSeedsDto) //
							.thenApply(processChildrenMap -> ResultMapHelper.combineResponseMaps(checkCreateTopNodeMap, processChildrenMap)));

		Response response;
		try {
			final var result = creationDetailsFuture.join();
			response = Response.ok(result).build();
		} catch (CompletionException | CancellationException e) {
			e.printStackTrace();
			response = Response.serverError().build();
		}

		return response;
	}
	
	/**
	 * Absent keys become null fields, and the last constructor argument is always null here.
	 */
	private SLILCreationDetails createSLILCreationDetails(Map<String, Object> map) {
		final var rootMfgItemID = (String) map.get("rootMfgItemID");
		final var rootProductID = (String) map.get("rootProductID");
		final var mfgInstanceID = (String) map.get("mfgInstanceID");
		final var productOccPath = (String) map.get("productOccPath");
		
		return new SLILCreationDetails(rootMfgItemID, rootProductID, mfgInstanceID, productOccPath, null);
	}
	
	private ProcessChildrenDto createProcessChildrenDto(Map<String, Object> map) {
		final var topRootMfgItemPID = (String) map.get("topRootMfgItemPID");
		final var rootProductID = (String) map.get("rootProductID");
		final var rootMfgItemID = (String) map.get("rootMfgItemID");
		final var scopeCreation = (String) map.get("scopeCreation");
		final var prefix = (String) map.get("prefix");
		// engConfigFilter defaults to an empty string. oneDelmiaAggregationMode defaults to true
		// when the lookup yields nothing, and any present non-Boolean value throws
		// ClassCastException.
		final var engConfigFilter = (String) map.getOrDefault("engConfigFilter","");
		final var bOneDelmiaAggregationMode = JavaUtils.getFromMap("oneDelmiaAggregationMode", map)//
				.map(obj -> (Boolean)obj) //
				.orElse(true);
		
		return new ProcessChildrenDto(topRootMfgItemPID, rootProductID, rootMfgItemID, prefix, scopeCreation, bOneDelmiaAggregationMode, engConfigFilter, null, null);
	}

	/**
	 * For each child-to-parent occurrence entry, the reference PID is found by looking up the
	 * child's occurrence path. A child with no PID throws a RuntimeException that names the path.
	 * A null or empty map gives an empty list.
	 */
	private List<EbomMbomInfo> getNextParentsEbomMbomInfos( //
			Map<String, String> childOccPathStrToParentOccPathStrMap, //
			Map<String, String> prdOccPathStrToRefPIDMap) {

		final List<EbomMbomInfo> nextParentsEbomMbomInfos;
		if (childOccPathStrToParentOccPathStrMap != null && !childOccPathStrToParentOccPathStrMap.isEmpty()) {

			nextParentsEbomMbomInfos = childOccPathStrToParentOccPathStrMap.entrySet().stream() //
					.map(entry -> {
						final var childOccPathStr = entry.getKey();
						final var parentOccPathStr = entry.getValue();
						final String parentRefPID = JavaUtils.getFromMap(childOccPathStr, prdOccPathStrToRefPIDMap)//
								.orElseThrow(() -> new RuntimeException("Ref ID for: " + childOccPathStr + " not found"));

						return new EbomMbomInfo(childOccPathStr, parentRefPID, parentOccPathStr);
					}) //
					.collect(Collectors.toCollection(ArrayList::new));
		} else {
			nextParentsEbomMbomInfos = new ArrayList<EbomMbomInfo>();
		}

		return nextParentsEbomMbomInfos;
	}

	/**
	 * Keeps only entries whose key is not in the failed list: {p1=x, p2=y} with failed [p2] gives
	 * {p1=x}. Collectors.toMap throws NullPointerException on a null value.
	 */
	private Map<String, String> removeChildrenOfFailed(//
			Map<String, String> map, //
			List<String> failedInstPIDs) {
		final var failedSet = new HashSet<>(failedInstPIDs);
		return map.entrySet().stream() //
				.filter(entry -> !failedSet.contains(entry.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	private CompletableFuture<ChildrenDetails> getChildren(WebServiceContext4App app,//
			String occPathStr, //
			String refPID, //
			NodeConfigXMLAttributeConditions phantomAttributesFromXML, //
			CreateMBOMEnums.ScopeCreation scopeCreation) {
		// Passes an empty string as the final argument, matching the empty filter the expand
		// payloads use.
		return this.getSpace3dRequestor().getChildren(app, occPathStr, refPID, phantomAttributesFromXML,
				scopeCreation, "");
	}

	/**
	 * Recursive level processing with an empty action map as the base case. References are created
	 * first, then instances and links from the updated action map. The children of the
	 * successfully created items become the next parents.
	 */
	private CompletableFuture<ResultMapContainer> processActionsRec(final WebServiceContext4App app,
			Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap,//
			NodeConfigXMLAttributeConditions phantomAttributesFromXML, String bomType, CreateMBOMPrefs prefs) {

		if(!instantiationActionsMap.isEmpty()) {
			final var createRefsFuture = this.createRefs(app, instantiationActionsMap, prefs.mfgItemPrefix());
			
			final var createInstsFuture = createRefsFuture//
					.thenCompose(createReferencesFromActionsOutput -> {
						final var actionsMap = createReferencesFromActionsOutput.instantiationActionsMap;
						return this.createInstsAndLinks(app, actionsMap, prefs.bOneDelmiaAggregationMode(), prefs.mfgItemPrefix());
					});
			
			// thenCombine waits for both the reference and the instance outputs. It returns a
			// future of a future, which the final thenCompose(cf -> cf) flattens.
			return createRefsFuture//
					.thenCombine(createInstsFuture, (createReferencesFromActionsOutput, createdInstancesAndLinksFromActionsOutput) -> {
								
								final var failedInstPIDs = createdInstancesAndLinksFromActionsOutput.failedPrdOccPathStrList;
								
								final var resultMap = createdInstancesAndLinksFromActionsOutput.resultMap;

								final var nextParentEbomMbomInfos = 
										 this.getNextParentsEbomMbomInfos(
												 this.removeChildrenOfFailed(createReferencesFromActionsOutput.childrenMap, failedInstPIDs),
												 this.removeChildrenOfFailed(createReferencesFromActionsOutput.prdOccPathToRefPIDMap, failedInstPIDs));
								
								// The children fetch and action computation for each next parent
								// start at once and run in parallel. sequence then waits for all
								// of them.
								final List<CompletableFuture<Map<String, MfgItemInstantiationInformationDTO>>> immediateFuturesList = new ArrayList<>();
								
								for(final var nextParentEbomMbomInfo : nextParentEbomMbomInfos) {
									final var eParentOcc = nextParentEbomMbomInfo.ebomOccPathStr();
									final var eParentRefPID = nextParentEbomMbomInfo.ebomRefPID();
									final var mParentRefPID = nextParentEbomMbomInfo.mbomRefPID();

									final var childrenFuture = this.getChildren(app, eParentOcc, eParentRefPID,
											phantomAttributesFromXML, prefs.scopeCreation());
									
									final var nextMapFuture = childrenFuture//
									.thenCompose(childrenDetails -> this.computeActions(app, childrenDetails, eParentRefPID, mParentRefPID, phantomAttributesFromXML, bomType, prefs));
									
									immediateFuturesList.add(nextMapFuture);
								}
								
								return JavaUtils.sequence(immediateFuturesList)//
										.thenCompose(nextActionMaps -> {
											// The maps are merged in list order into a
											// LinkedHashMap, so if two parents produce the same
											// action key, the later one wins.
											final var combinedNextActionMap = new LinkedHashMap<String, MfgItemInstantiationInformationDTO>();
											for(final var _nextActionMap : nextActionMaps) {
												combinedNextActionMap.putAll(_nextActionMap);
											}
											return this.processActionsRec(app, combinedNextActionMap, phantomAttributesFromXML, bomType, prefs);
										})
										.thenApply(resultMapContainerFromRec -> { 
											// This level's results come first and are combined
											// with everything the deeper recursion returned.
											return ResultMapContainer.of(resultMap).combine(resultMapContainerFromRec);
										});
							}) //
					.thenCompose(cf -> cf);
		}else {
			return CompletableFuture.completedFuture(ResultMapContainer.empty());
		}
	}
	
	private CompletableFuture<ResultMapContainer> processActionsWithLinksParRec(//
			final WebServiceContext4App app, //
			Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap, //
			NodeConfigXMLAttributeConditions phantomAttributesFromXML, //
			String bomType, //
			CreateMBOMPrefs prefs) {
		
		// Hands the whole level-by-level process to the requestor instead of running it in this
		// class.
		return this.getSpace3dRequestor().processActions(app, instantiationActionsMap, phantomAttributesFromXML, bomType, prefs);
	}

	// processes the actions level by level until no next actions remain
	private CompletableFuture<ResultMapContainer> processActionsWithLinksParIterative(//
			final WebServiceContext4App app, //
			Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap, //
			NodeConfigXMLAttributeConditions phantomAttributesFromXML, //
			String bomType, //
			CreateMBOMPrefs prefs) {

		// Copies the input so the caller's map is not changed. Each pass of the loop handles one
		// level and then replaces this reference with the next level's actions.
		Map<String, MfgItemInstantiationInformationDTO> _instantiationActionsMap = new LinkedHashMap<>(instantiationActionsMap);
		final List<CompletableFuture<ResultMapContainer>> futureList = new ArrayList<>();
		Throwable error = null;
		Map<String, MfgItemInstantiationInformationDTO> nextActionsMap;
		while (!_instantiationActionsMap.isEmpty()) {

			// prepare map at each level
			final var actionMap = new LinkedHashMap<>(_instantiationActionsMap);

			// get future which when completed will have all the reference info
			final var referenceCreationComposite = this
					.createRefs(app, actionMap, prefs.mfgItemPrefix());
			
			// use above information to create the result map
			final var creationResultFuture = referenceCreationComposite
					.thenCompose(refInfo -> this.createInstsAndLinks(app, refInfo.instantiationActionsMap,
							prefs.bOneDelmiaAggregationMode(), prefs.mfgItemPrefix()));

			// use the above information to get the next level
			final var nextActionMapCF = referenceCreationComposite//
					.thenCompose(creationInfo -> this.computeNextActions(app, creationInfo.childrenMap,
							creationInfo.prdOccPathToRefPIDMap, phantomAttributesFromXML, bomType, prefs));

			/* when both above futures are complete: the next actions, without those of the failed
			 * occurrences, are known
			 * */
			final var nextActionsCF = creationResultFuture
					.thenCombine(nextActionMapCF, (resProcessedLevel, nxtActionMap) -> {
						final var failedPrdOccPathStrList = resProcessedLevel.failedPrdOccPathStrList;
						return this.removeNextActionsOfFailed(nxtActionMap, failedPrdOccPathStrList);
					});
			
			// start tracking the current MFN instantiation result
			futureList.add(creationResultFuture.thenApply(result -> { 
						return ResultMapContainer.of(result.resultMap);
					}));

			// we now have the information for the next parents which have to be processed
			try {
				// Blocking here means a level starts only after the previous level's references,
				// instances and next actions are all done. A failure sets the next map to empty,
				// which ends the loop and records the error.
				nextActionsMap = nextActionsCF.join();
			} catch (CompletionException | CancellationException e) {
				error = e;
				nextActionsMap = Collections.emptyMap();
			}

			_instantiationActionsMap = nextActionsMap;
		}

		// Level results are folded in level order, starting from an empty container.
		final var instantResult = JavaUtils.sequence(futureList)
				.thenApply(resultContainers -> { 
					return resultContainers.stream()
						.reduce(ResultMapContainer.empty(), (acc, resultContainer) -> acc.combine(resultContainer));
				});
		
		if(error != null) { // extremely important
			// Failing this future surfaces the recorded level error to the caller, even though the
			// levels completed before the failure are still collected in futureList.
			instantResult.completeExceptionally(error);
		}
		
		return instantResult;
	}
	
	private Map<String, MfgItemInstantiationInformationDTO> removeNextActionsOfFailed( //
			final Map<String, MfgItemInstantiationInformationDTO> nxtActionMap, //
			final List<String> failedPrdOccPathStrList) {
		// Drops the listed failed occurrences from the next actions through JavaUtils, so none of
		// their children are processed at the next level.
		return JavaUtils.removeEntriesFromMap(nxtActionMap, failedPrdOccPathStrList);
	}

	private CompletableFuture<Map<String, MfgItemInstantiationInformationDTO>> computeNextActions(final WebServiceContext4App app,
			final Map<String, String> childrenMap, //
			final Map<String, String> prdOccPathToRefPIDMap, //
			final NodeConfigXMLAttributeConditions phantomAttributesFromXML, //
			String bomType, //
			CreateMBOMPrefs prefs) {
		
		// This delegate and the ones below are thin wrappers, and each builds a new requestor
		// through getSpace3dRequestor.
		return this.getSpace3dRequestor().computeNextActions(app, childrenMap, prdOccPathToRefPIDMap, phantomAttributesFromXML, bomType, prefs);
	}

	public CompletableFuture<Map<String, MfgItemInstantiationInformationDTO>> computeActions( //
			final WebServiceContext4App app, //
			final ChildrenDetails childrenDetails, //
			final String parentRefID, //
			final String parentOccPathStr, //
			NodeConfigXMLAttributeConditions phantomAttributesFromXML, //
			String bomType, //
			CreateMBOMPrefs prefs) {
		return this.getSpace3dRequestor().computeActions(app, childrenDetails, parentRefID, parentOccPathStr,
				phantomAttributesFromXML, bomType, prefs);
	}

	public CompletableFuture<CreateReferencesFromActionsOutput> createRefs(//
			final WebServiceContext4App app, //
			final Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap, //
			final String prefix) {
		
		return this.getSpace3dRequestor().createRefs(app, instantiationActionsMap, prefix);
	}

	public CompletableFuture<CreateInstancesAndLinksFromActionsOutput> createInstsAndLinks(//
			final WebServiceContext4App app, //
			final Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap, //
			final boolean bOneDelmiaAggregationMode, String prefix) {
		
		return this.getSpace3dRequestor().createInstsAndLinks(app, instantiationActionsMap, bOneDelmiaAggregationMode, prefix);
	}
	
	/**
	 * Callback endpoint: it stores the body under the correlation and request id headers, then
	 * completes the waiting future with the new row id, not with the body. A header that is absent
	 * reaches the repository and the key builder as null.
	 */
	@POST
	@Path("/resultReceiver")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response resultReceiver(@Context HttpServletRequest request, String body) {
		
		final var correlationId = request.getHeader("X-Correlation-Id");
		final var requestId = request.getHeader("requestId");
		
		// A failed insert throws before any future is touched, so a waiter stays pending.
		final long insertedResponseId = new ResponseRepository(this.dataSource) //
				.insertResponse(correlationId, requestId, body)
				.orElseThrow(() -> new RuntimeException("Response insertion failed"));
		
		System.out.println("DH insertedResponseId: " + insertedResponseId);
		
		final var pendingFutureKey = Utils.generateKeyFromStringArgs(correlationId, requestId);
		
		// remove, not get, means a second callback with the same ids finds nothing and receives a
		// 500, even though its row is stored.
		final var pendingFuture = this.pendingFutures.remove(pendingFutureKey);
		
		final Response response;
		if (pendingFuture != null && !pendingFuture.isDone()) {
			// Completing a future runs its dependent stages in the thread that completes it.
			// runAsync moves that work onto the managed executor, so this HTTP reply is not held
			// up by it.
			CompletableFuture.runAsync(() -> pendingFuture.complete(insertedResponseId), this.mngExecService);
			response = Response.ok().build();
		} else {
			// No waiter, or a waiter already completed, gives a 500 even though the body has
			// already been inserted.
			response = Response.serverError().build();
		}
		
		return response;
	}
}
