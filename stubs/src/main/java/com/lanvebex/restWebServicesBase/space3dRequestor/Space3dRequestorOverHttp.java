// Stand-in for the platform library restWebServicesBase.space3dRequestor: posts each call as JSON to the space server's delmodeler resource.
package com.lanvebex.restWebServicesBase.space3dRequestor;

import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.RestClientHelper;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateInstancesAndLinksFromActionsOutput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateReferencesFromActionsOutput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.MfgItemInstantiationInformationDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessChildrenDto;
import com.lanvebex.restWebServicesBase.dto.createMBOM.SLILCreationDetails;
import com.lanvebex.restWebServicesBase.mbomHelpers.BaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMPrefs;
import com.lanvebex.restWebServicesBase.mbomHelpers.DgtMfgPreferences;
import com.lanvebex.restWebServicesBase.monoids.ChildrenDetails;
import com.lanvebex.restWebServicesBase.monoids.ResultMapContainer;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.lang.reflect.Type;
import java.net.URI;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.jasig.cas.client.authentication.AttributePrincipal;

class Space3dRequestorOverHttp implements ISpace3dRequestor {
	private final ExecutorService mngExecService;
	private final IJsonbService jsonbService;
	private final IRestfulClientService restfulClientService;
	private final ServiceURLRegistry serviceURLRegistry;

	Space3dRequestorOverHttp(ExecutorService mngExecService, IJsonbService jsonbService,
			IRestfulClientService restfulClientService, ServiceURLRegistry serviceURLRegistry) {
		this.mngExecService = mngExecService;
		this.jsonbService = jsonbService;
		this.restfulClientService = restfulClientService;
		this.serviceURLRegistry = serviceURLRegistry;
	}

	/**
	 * Posts on the managed executor, as the propagated principal with the propagated source
	 * headers; any answer but 200 fails the future.
	 */
	private <T> CompletableFuture<T> invoke(WebServiceContextBase ctx, String method, Object body, Type resultType) {
		return CompletableFuture.supplyAsync(() -> {
			var url = serviceURLRegistry.getBaseURL(Service.SPACE).orElseThrow()
					+ "/resources/dsmfg/private/V0/invoke/delmodeler/" + method;
			var tenant = serviceURLRegistry.getTenant();
			AttributePrincipal principal = ctx.<AttributePrincipal>getPropagated("attributePrincipal").orElse(null);
			var uri = RestClientHelper.getProxyTicket(principal, url)
					.map(ticket -> RestClientHelper.appendProxyTicketAndTenant(URI.create(url), ticket, tenant))
					.orElseGet(() -> RestClientHelper.appendTenant(URI.create(url), tenant));
			MultivaluedMap<String, Object> headers = ctx.<MultivaluedMap<String, Object>>getPropagated("sourceReqHeaders")
					.orElseGet(MultivaluedHashMap::new);
			var jsonb = jsonbService.getJsonb();
			var response = restfulClientService.getClient().target(uri).request(MediaType.APPLICATION_JSON)
					.headers(new MultivaluedHashMap<>(headers)).post(Entity.json(jsonb.toJson(body)));
			var answer = response.readEntity(String.class);
			if (response.getStatus() != 200) {
				throw new IllegalStateException("%s answered %d: %s".formatted(method, response.getStatus(), answer));
			}
			return jsonb.<T>fromJson(answer, resultType);
		}, mngExecService);
	}

	private static Map<String, Object> args(Object... namesAndValues) {
		var args = new HashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			args.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return args;
	}

	@Override
	public CompletableFuture<Boolean> doesMBOMHaveChildren(WebServiceContextBase ctx, String mfgItemPID) {
		return invoke(ctx, "doesMBOMHaveChildren", args("mfgItemPID", mfgItemPID), Boolean.class);
	}

	@Override
	public CompletableFuture<Map<String, String>> getRefTitles(WebServiceContextBase ctx, List<String> pids) {
		return invoke(ctx, "getRefTitles", args("pids", pids), Map.class);
	}

	@Override
	public CompletableFuture<Map<String, Map<String, String>>> getNotifMessages4CreateMBOM(WebServiceContextBase ctx,
			List<String> nlsKeys, List<String> languages) {
		return invoke(ctx, "getNotifMessages4CreateMBOM", args("nlsKeys", nlsKeys, "languages", languages), Map.class);
	}

	@Override
	public CompletableFuture<BaseLineState> getBaseLineStateValues(WebServiceContextBase ctx) {
		return invoke(ctx, "getBaseLineStateValues", args(), BaseLineState.class);
	}

	@Override
	public CompletableFuture<DgtMfgPreferences> getDMServerPreferences(WebServiceContextBase ctx) {
		return invoke(ctx, "getDMServerPreferences", args(), DgtMfgPreferences.class);
	}

	@Override
	public String getOwner(WebServiceContextBase ctx) {
		return ctx.<Principal>getPropagated("attributePrincipal").map(Principal::getName).orElseThrow();
	}

	@Override
	public CompletableFuture<Map<String, Object>> checkAndCreateScopeILLinksForTopNode(WebServiceContextBase ctx,
			SLILCreationDetails details) {
		return invoke(ctx, "checkAndCreateScopeILLinksForTopNode", details, Map.class);
	}

	@Override
	public CompletableFuture<Map<String, Object>> processChildren(WebServiceContextBase ctx, ProcessChildrenDto dto) {
		return invoke(ctx, "processChildren", dto, Map.class);
	}

	@Override
	public CompletableFuture<ChildrenDetails> getChildren(WebServiceContextBase ctx, String occPathStr, String refPID,
			NodeConfigXMLAttributeConditions phantomAttributesFromXML, CreateMBOMEnums.ScopeCreation scopeCreation,
			String cfgFilter) {
		return invoke(ctx, "getChildren", args("occPathStr", occPathStr, "refPID", refPID, "phantomAttributesFromXML",
				phantomAttributesFromXML, "scopeCreation", scopeCreation, "cfgFilter", cfgFilter), ChildrenDetails.class);
	}

	@Override
	public CompletableFuture<ResultMapContainer> processActions(WebServiceContextBase ctx,
			Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap,
			NodeConfigXMLAttributeConditions phantomAttributesFromXML, String bomType, CreateMBOMPrefs prefs) {
		return invoke(ctx, "processActions", args("instantiationActionsMap", instantiationActionsMap,
				"phantomAttributesFromXML", phantomAttributesFromXML, "bomType", bomType, "prefs", prefs),
				ResultMapContainer.class);
	}

	@Override
	public CompletableFuture<Map<String, MfgItemInstantiationInformationDTO>> computeNextActions(
			WebServiceContextBase ctx, Map<String, String> childrenMap, Map<String, String> prdOccPathToRefPIDMap,
			NodeConfigXMLAttributeConditions phantomAttributesFromXML, String bomType, CreateMBOMPrefs prefs) {
		return invoke(ctx, "computeNextActions", args("childrenMap", childrenMap, "prdOccPathToRefPIDMap",
				prdOccPathToRefPIDMap, "phantomAttributesFromXML", phantomAttributesFromXML, "bomType", bomType,
				"prefs", prefs), Map.class);
	}

	@Override
	public CompletableFuture<Map<String, MfgItemInstantiationInformationDTO>> computeActions(WebServiceContextBase ctx,
			ChildrenDetails childrenDetails, String parentRefID, String parentOccPathStr,
			NodeConfigXMLAttributeConditions phantomAttributesFromXML, String bomType, CreateMBOMPrefs prefs) {
		return invoke(ctx, "computeActions", args("childrenDetails", childrenDetails, "parentRefID", parentRefID,
				"parentOccPathStr", parentOccPathStr, "phantomAttributesFromXML", phantomAttributesFromXML,
				"bomType", bomType, "prefs", prefs), Map.class);
	}

	@Override
	public CompletableFuture<CreateReferencesFromActionsOutput> createRefs(WebServiceContextBase ctx,
			Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap, String prefix) {
		return invoke(ctx, "createRefs", args("instantiationActionsMap", instantiationActionsMap, "prefix", prefix),
				CreateReferencesFromActionsOutput.class);
	}

	@Override
	public CompletableFuture<CreateInstancesAndLinksFromActionsOutput> createInstsAndLinks(WebServiceContextBase ctx,
			Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap, boolean bOneDelmiaAggregationMode,
			String prefix) {
		return invoke(ctx, "createInstsAndLinks", args("instantiationActionsMap", instantiationActionsMap,
				"bOneDelmiaAggregationMode", bOneDelmiaAggregationMode, "prefix", prefix),
				CreateInstancesAndLinksFromActionsOutput.class);
	}
}
