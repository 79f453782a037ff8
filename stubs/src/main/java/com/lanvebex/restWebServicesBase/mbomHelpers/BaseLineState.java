// Stand-in for the platform library restWebServicesBase.mbomHelpers: the baseline state values of the space server.
package com.lanvebex.restWebServicesBase.mbomHelpers;

import java.util.List;

public class BaseLineState {
	public List<String> values;
}
