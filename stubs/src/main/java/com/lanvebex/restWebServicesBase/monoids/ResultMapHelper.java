// Stand-in for the platform library restWebServicesBase.monoids: joins two response maps.
package com.lanvebex.restWebServicesBase.monoids;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ResultMapHelper {
	private ResultMapHelper() {
	}

	public static Map<String, Object> combineResponseMaps(Map<String, Object> first, Map<String, Object> second) {
		var combined = new LinkedHashMap<>(first);
		combined.putAll(second);
		return combined;
	}
}
