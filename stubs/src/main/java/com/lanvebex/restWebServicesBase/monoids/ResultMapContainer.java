// Stand-in for the platform library restWebServicesBase.monoids: response maps joined as a monoid.
package com.lanvebex.restWebServicesBase.monoids;

import java.util.Map;

public class ResultMapContainer {
	public Map<String, Object> resultMap = Map.of();

	public static ResultMapContainer empty() {
		return new ResultMapContainer();
	}

	public static ResultMapContainer of(Map<String, Object> resultMap) {
		var container = new ResultMapContainer();
		container.resultMap = resultMap;
		return container;
	}

	public ResultMapContainer combine(ResultMapContainer other) {
		return of(ResultMapHelper.combineResponseMaps(resultMap, other.resultMap));
	}
}
