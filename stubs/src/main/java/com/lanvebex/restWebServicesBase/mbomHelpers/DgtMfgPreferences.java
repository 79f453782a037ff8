// Stand-in for the platform library restWebServicesBase.mbomHelpers: the manufacturing preferences of the space server.
package com.lanvebex.restWebServicesBase.mbomHelpers;

import java.util.Map;

public class DgtMfgPreferences {
	public Map<String, String> values;
}
