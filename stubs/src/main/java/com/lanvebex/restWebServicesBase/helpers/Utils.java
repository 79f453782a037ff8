// Stand-in for the platform library restWebServicesBase.helpers: builds map keys.
package com.lanvebex.restWebServicesBase.helpers;

public final class Utils {
	private Utils() {
	}

	public static String generateKeyFromStringArgs(String... args) {
		return String.join("::", args);
	}
}
