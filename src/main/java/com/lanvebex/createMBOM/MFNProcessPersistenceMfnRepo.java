/*
 * Implements the job-record DAO by calling the delmodeler invoke endpoints under the SPACE
 * service's base URL, so each DAO call is one HTTP request. The writes, save and
 * updateLastModifiedAt, go through wsCallerWithCookieManagement, which is given both a
 * cookie-reusing sender and a proxy-ticket sender for the same request. The three reads build a
 * proxy-ticket URI and issue a blocking GET themselves. Reads turn a 200 JSON body into
 * MFNProcessPersistence lists with Jackson, and a non-200 status or an unparsable body gives an
 * empty list. save gives an empty Optional on a non-200 status or a failed request.
 */
package com.lanvebex.createMBOM;

import com.lanvebex.restWebServicesBase.IJacksonService;
import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.RestClientHelper;
import com.lanvebex.restWebServicesBase.auth.WebServiceCallerWithCookieManagement;
import com.lanvebex.restWebServicesBase.dao.AsyncOperation;
import com.lanvebex.restWebServicesBase.dao.IMFNProcessPersistenceDAO;
import com.lanvebex.restWebServicesBase.dao.JobStatus;
import com.lanvebex.restWebServicesBase.dao.MFNProcessPersistence;
import com.lanvebex.restWebServicesBase.dto.createMBOM.RepoSaveInput;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.json.bind.Jsonb;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;

import org.jasig.cas.client.authentication.AttributePrincipal;

/*
 * make repository calls to 3DSpace WS
 *
 */
public class MFNProcessPersistenceMfnRepo implements IMFNProcessPersistenceDAO<String> {

	private final ExecutorService mngExecService;
	private final IJsonbService jsonbService;
	private final IJacksonService jacksonService;
	private final IRestfulClientService restfulClientService;
	private final ServiceURLRegistry serviceURLRegistry;
	/**
	 * Used to ask for a proxy ticket for the exact URI string about to be called, query string
	 * included.
	 */
	private final AttributePrincipal attributePrincipal;
	/**
	 * Base headers for every outgoing call; each method copies them into a new map before putting
	 * them on a request.
	 */
	private final MultivaluedMap<String, Object> srcReqHeaders;
	/**
	 * Receives both a cookie-based and a proxy-ticket-based sender for save and
	 * updateLastModifiedAt, and returns the response future.
	 */
	private final WebServiceCallerWithCookieManagement wsCallerWithCookieManagement;

	public MFNProcessPersistenceMfnRepo(ExecutorService mngExecService, IJsonbService jsonbService,
			IJacksonService jacksonService, IRestfulClientService restfulClientService,
			ServiceURLRegistry serviceURLRegistry, AttributePrincipal attributePrincipal,
			MultivaluedMap<String, Object> srcReqHeaders,
			WebServiceCallerWithCookieManagement wsCallerWithCookieManagement) {
		this.mngExecService = mngExecService;
		this.jsonbService = jsonbService;
		this.jacksonService = jacksonService;
		this.restfulClientService = restfulClientService;
		this.serviceURLRegistry = serviceURLRegistry;
		this.attributePrincipal = attributePrincipal;
		this.srcReqHeaders = srcReqHeaders;
		this.wsCallerWithCookieManagement = wsCallerWithCookieManagement;
	}

	private Jsonb getJsonb() {
		return jsonbService.getJsonb();
	}

	public ObjectMapper getJacksonObjectMapper() {
		return jacksonService.getJacksonObjectMapper();
	}

	private Client getClient() {
		return restfulClientService.getClient();
	}

	/**
	 * Resolves the SPACE base URL from the registry. If none is registered it throws a
	 * RuntimeException, so every URI builder here, and every method using one, fails with an
	 * exception instead of returning an empty result.
	 */
	private URI get3DSpaceBaseURI() {
		return serviceURLRegistry.getBaseURL(Service.SPACE).map(URI::create)
				.orElseThrow(() -> new RuntimeException("Unable to get baseURL"));
	}

	/**
	 * Cookie-based POST: appends only the tenant to the URI, never a proxy ticket, and attaches
	 * each supplied cookie; an empty cookie list sends the request without cookies. rx() makes the
	 * call non-blocking, and the stage is converted so callers can join it.
	 */
	private CompletableFuture<Response> httpPOSTAsyncWithCookie(URI uri, Service srv, String json,
			MultivaluedMap<String, Object> requestHeaders, List<Cookie> cookiesToReuse) {
		URI actualUri = RestClientHelper.appendTenant(uri, serviceURLRegistry.getTenant());
		MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>(requestHeaders);
		// APPLICATION_JSON here is the accepted response type; the body's content type comes from
		// Entity.json.
		Invocation.Builder builder = getClient().target(actualUri).request(MediaType.APPLICATION_JSON).headers(headers);
		for (Cookie cookie : cookiesToReuse) {
			builder = builder.cookie(cookie);
		}
		CompletionStage<Response> promise = builder.rx().post(Entity.json(json));
		return promise.toCompletableFuture();
	}

	/**
	 * Proxy-ticket POST: when a ticket is obtained for the URI, both ticket and tenant are
	 * appended; when none is obtained, the URI is used as is, without the tenant either.
	 */
	private CompletableFuture<Response> httpPOSTAsync(URI uri, Service srv, String json,
			AttributePrincipal attributePrincipal, MultivaluedMap<String, Object> requestHeaders) {
		final Optional<String> proxyTicket = RestClientHelper.getProxyTicket(attributePrincipal, uri.toString());
		URI actualUri = proxyTicket.map(ticket -> RestClientHelper.appendProxyTicketAndTenant(uri, ticket, serviceURLRegistry.getTenant())).orElse(uri);
		MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>(requestHeaders);
		CompletionStage<Response> promise = getClient().target(actualUri).request(MediaType.APPLICATION_JSON)
				.headers(headers).rx().post(Entity.json(json));
		return promise.toCompletableFuture();
	}

	/**
	 * Cookie-based GET; unlike httpGETAsync it sets no accepted media type.
	 */
	private CompletableFuture<Response> httpGETAsyncWithCookie(URI uri, Service srv,
			MultivaluedMap<String, Object> requestHeaders, List<Cookie> cookiesToReuse) {
		URI actualUri = RestClientHelper.appendTenant(uri, serviceURLRegistry.getTenant());
		MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>(requestHeaders);
		Invocation.Builder builder = getClient().target(actualUri).request()
				.headers(headers);
		for (Cookie cookie : cookiesToReuse) {
			builder = builder.cookie(cookie);
		}
		CompletionStage<Response> promise = builder.rx().get();
		return promise.toCompletableFuture();
	}
	/**
	 * Proxy-ticket GET, with the same ticket-or-plain-URI rule as httpPOSTAsync.
	 */
	private CompletableFuture<Response> httpGETAsync(URI uri, Service srv,
			AttributePrincipal attributePrincipal, MultivaluedMap<String, Object> requestHeaders) {
		final Optional<String> proxyTicket = RestClientHelper.getProxyTicket(attributePrincipal, uri.toString());
		URI actualUri = proxyTicket.map(ticket -> RestClientHelper.appendProxyTicketAndTenant(uri, ticket, serviceURLRegistry.getTenant())).orElse(uri);
		MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>(requestHeaders);
		CompletionStage<Response> promise = getClient().target(actualUri).request(MediaType.APPLICATION_JSON)
				.headers(headers).rx().get();
		return promise.toCompletableFuture();
	}

	/**
	 * Joins the base URL with fixed path segments, and UriBuilder puts single slashes between
	 * them. For a base ending in /space, the result ends
	 * /space/resources/dsmfg/private/V0/invoke/delmodeler/repoSave.
	 */
	private URI getRepoSaveURI() {
		return UriBuilder.fromUri(get3DSpaceBaseURI()).path("/resources")
				.path("dsmfg/private/V0/invoke/delmodeler")
				.path("repoSave").build();
	}

	/**
	 * Serializes all arguments into one RepoSaveInput JSON body with JSON-B and posts it, blocking
	 * until the response arrives. The repo id read from a 200 body is the result.
	 */
	@Override
	public Optional<String> save(String correlationId, AsyncOperation operation, String userId, String elementId, String key, JobStatus state, String data) {	
		RepoSaveInput payload = new RepoSaveInput(correlationId, operation, userId, elementId, key, state, data);
		URI uri = getRepoSaveURI();
		String jsonBody = getJsonb().toJson(payload);

		// Copy taken once and captured by both sender lambdas, so whichever one runs sends the
		// same headers.
		MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>(this.srcReqHeaders);

		CompletableFuture<Response> activityResp = wsCallerWithCookieManagement.callHttpEndpoint(Service.SPACE,
				(List<Cookie> cookies) -> httpPOSTAsyncWithCookie(uri, Service.SPACE, jsonBody, headers, cookies),
				() -> httpPOSTAsync(uri, Service.SPACE, jsonBody, this.attributePrincipal, headers));

		Response response;
		try {
			// join blocks the calling thread. A failed request surfaces as a CompletionException,
			// which is printed and turned into an empty Optional.
			response = activityResp.join();
		} catch (Exception e) {
			e.printStackTrace();
			return Optional.empty();
		}
		// Only exactly 200 counts as saved; for example, a 201 or a 500 both close the response
		// and give an empty Optional.
		if (response.getStatus() == 200) {
			String repoId = response.readEntity(String.class);
			return Optional.of(repoId);
		}
		response.close();
		return Optional.empty();
	}

	@Override
	public Optional<String> getStatus(String repoId) {
		return Optional.empty();
	}

	/**
	 * Turns the filter entry into one query parameter; the entry (mfgId, M1) gives
	 * .../delmodeler/repoGetAllContaining?mfgId=M1.
	 */
	private URI getRepoGetAllHavingURI(Map.Entry<String, String> filter) {
		return UriBuilder.fromUri(get3DSpaceBaseURI()).path("/resources")
				.path("dsmfg/private/V0/invoke/delmodeler")
				.path("repoGetAllContaining")
				.queryParam(filter.getKey(), filter.getValue())
				.build();
	}

	/**
	 * Synchronous GET for every record with the given correlationId; the caller's thread waits for
	 * the response.
	 */
	@Override
	public List<MFNProcessPersistence> getAllHavingCorrelationId(String correlationId) {
		URI getAllHavingURI = getRepoGetAllHavingURI(Map.entry("correlationId", correlationId));
		// The ticket is requested for the full URI including the query string, which matches the
		// URI then called.
		Optional<String> proxyTicket = RestClientHelper.getProxyTicket(attributePrincipal, getAllHavingURI.toString());
		final URI actualUri = proxyTicket.map(ticket -> RestClientHelper.appendProxyTicketAndTenant(getAllHavingURI, ticket, serviceURLRegistry.getTenant())).orElse(getAllHavingURI);

		MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>(srcReqHeaders);
		
		Response response = getClient().target(actualUri).request(MediaType.APPLICATION_JSON)
				.headers(headers)
				.get();

		if (response.getStatus() == 200) {
			String jsonString = response.readEntity(String.class);

			ObjectMapper objectMapper = getJacksonObjectMapper();
			// Starts empty so a Jackson parse failure, which is only printed, still returns an
			// empty list rather than null.
			List<MFNProcessPersistence> result = Collections.emptyList();
			try {
				result = objectMapper.readValue(jsonString,
						new TypeReference<List<MFNProcessPersistence>>() {
						});
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}

			return result;
		}
		// A non-200 response is closed unread and gives an empty list, the same result as having
		// no records.
		response.close();
		return Collections.emptyList();
	}
	
	/**
	 * Same request and parsing as getAllHavingCorrelationId, filtered by mfgId instead.
	 * CreateMBOMStatusService takes the newest of these records to decide whether a job is still
	 * CREATED or IN_PROGRESS.
	 */
	@Override
	public List<MFNProcessPersistence> getAllHavingMfgId(String mfgId) {
		URI getAllHavingURI = getRepoGetAllHavingURI(Map.entry("mfgId", mfgId));
		Optional<String> proxyTicket = RestClientHelper.getProxyTicket(attributePrincipal, getAllHavingURI.toString());
		final URI actualUri = proxyTicket.map(ticket -> RestClientHelper.appendProxyTicketAndTenant(getAllHavingURI, ticket, serviceURLRegistry.getTenant())).orElse(getAllHavingURI);
		
		MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>(srcReqHeaders);

		Response response = getClient().target(actualUri).request(MediaType.APPLICATION_JSON)
				.headers(headers)
				.get();

		if (response.getStatus() == 200) {
			String jsonString = response.readEntity(String.class);
			
			ObjectMapper objectMapper = getJacksonObjectMapper();
			List<MFNProcessPersistence> result = Collections.emptyList();
			try {
				result = objectMapper.readValue(jsonString,
						new TypeReference<List<MFNProcessPersistence>>() {
						});
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}
			
			return result;
		}
		response.close();
		return Collections.emptyList();
	}

	/**
	 * Same base path as the other endpoints, ending in repoGetAll with no query parameter.
	 */
	private URI getAllURI() {
		return UriBuilder.fromUri(get3DSpaceBaseURI())
				.path("/resources")
				.path("dsmfg/private/V0/invoke/delmodeler")
				.path("repoGetAll").build();
	}

	/**
	 * Fetches every stored record without a filter; parsing and failures are handled as in the
	 * filtered reads.
	 */
	@Override
	public List<MFNProcessPersistence> getAll() {
		URI allURI = getAllURI();
		Optional<String> proxyTicket = RestClientHelper.getProxyTicket(attributePrincipal, allURI.toString());
		final URI actualUri = proxyTicket.map(ticket -> RestClientHelper.appendProxyTicketAndTenant(allURI, ticket, serviceURLRegistry.getTenant())).orElse(allURI);
		MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>(srcReqHeaders);

		Response response = getClient().target(actualUri).request(MediaType.APPLICATION_JSON)
				.headers(headers)
				.get();

		if (response.getStatus() == 200) {
			String jsonString = response.readEntity(String.class);
			
			ObjectMapper objectMapper = getJacksonObjectMapper();
			List<MFNProcessPersistence> result = Collections.emptyList();
			try {
				result = objectMapper.readValue(jsonString,
						new TypeReference<List<MFNProcessPersistence>>() {
						});
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}
			
			return result;
		}
		response.close();
		return Collections.emptyList();

	}

	@Override
	public void updateStatus(String repoID, JobStatus state) {
		return;
	}

	/**
	 * Fire-and-forget: the request is started and the method returns at once. thenAccept closes
	 * the response when it arrives, and a failed request is not reported to the caller.
	 * CreateMBOMStatusService's scheduler calls this every 30 minutes for one correlationId.
	 */
	@Override
	public void updateLastModifiedAt(String correlationId) {
		URI uri = updateLastModifiedAtURI(Map.entry("correlationId", correlationId));
		MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>(srcReqHeaders);

		wsCallerWithCookieManagement.callHttpEndpoint(Service.SPACE,
				(List<Cookie> cookies) -> httpGETAsyncWithCookie(uri, Service.SPACE, headers, cookies),
				() -> httpGETAsync(uri, Service.SPACE, this.attributePrincipal, headers)).thenAccept(Response::close);

	}

	/**
	 * Same path layout as the other URIs, ending in repoUpdateLastModifiedAt with the filter entry
	 * as its single query parameter.
	 */
	private URI updateLastModifiedAtURI(Map.Entry<String, String> filter) {
		return UriBuilder.fromUri(get3DSpaceBaseURI()).path("/resources")
				.path("dsmfg/private/V0/invoke/delmodeler")
				.path("repoUpdateLastModifiedAt")
				.queryParam(filter.getKey(), filter.getValue())
				.build();
	}

}
