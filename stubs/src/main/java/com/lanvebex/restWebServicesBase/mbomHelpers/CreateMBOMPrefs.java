// Stand-in for the platform library restWebServicesBase.mbomHelpers: the preferences a create-MBOM run uses.
package com.lanvebex.restWebServicesBase.mbomHelpers;

public record CreateMBOMPrefs(String mfgItemPrefix, boolean bOneDelmiaAggregationMode,
		CreateMBOMEnums.ScopeCreation scopeCreation) {
}
