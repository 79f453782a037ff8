// Stand-in for the platform library restWebServicesBase.space3dRequestor: the calls made to the space server.
package com.lanvebex.restWebServicesBase.space3dRequestor;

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

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public interface ISpace3dRequestor {
	CompletableFuture<Boolean> doesMBOMHaveChildren(WebServiceContextBase ctx, String mfgItemPID);

	CompletableFuture<Map<String, String>> getRefTitles(WebServiceContextBase ctx, List<String> pids);

	CompletableFuture<Map<String, Map<String, String>>> getNotifMessages4CreateMBOM(WebServiceContextBase ctx,
			List<String> nlsKeys, List<String> languages);

	CompletableFuture<BaseLineState> getBaseLineStateValues(WebServiceContextBase ctx);

	CompletableFuture<DgtMfgPreferences> getDMServerPreferences(WebServiceContextBase ctx);

	String getOwner(WebServiceContextBase ctx);

	CompletableFuture<Map<String, Object>> checkAndCreateScopeILLinksForTopNode(WebServiceContextBase ctx,
			SLILCreationDetails details);

	CompletableFuture<Map<String, Object>> processChildren(WebServiceContextBase ctx, ProcessChildrenDto dto);

	CompletableFuture<ChildrenDetails> getChildren(WebServiceContextBase ctx, String occPathStr, String refPID,
			NodeConfigXMLAttributeConditions phantomAttributesFromXML, CreateMBOMEnums.ScopeCreation scopeCreation,
			String cfgFilter);

	CompletableFuture<ResultMapContainer> processActions(WebServiceContextBase ctx,
			Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap,
			NodeConfigXMLAttributeConditions phantomAttributesFromXML, String bomType, CreateMBOMPrefs prefs);

	CompletableFuture<Map<String, MfgItemInstantiationInformationDTO>> computeNextActions(WebServiceContextBase ctx,
			Map<String, String> childrenMap, Map<String, String> prdOccPathToRefPIDMap,
			NodeConfigXMLAttributeConditions phantomAttributesFromXML, String bomType, CreateMBOMPrefs prefs);

	CompletableFuture<Map<String, MfgItemInstantiationInformationDTO>> computeActions(WebServiceContextBase ctx,
			ChildrenDetails childrenDetails, String parentRefID, String parentOccPathStr,
			NodeConfigXMLAttributeConditions phantomAttributesFromXML, String bomType, CreateMBOMPrefs prefs);

	CompletableFuture<CreateReferencesFromActionsOutput> createRefs(WebServiceContextBase ctx,
			Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap, String prefix);

	CompletableFuture<CreateInstancesAndLinksFromActionsOutput> createInstsAndLinks(WebServiceContextBase ctx,
			Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap, boolean bOneDelmiaAggregationMode,
			String prefix);
}
