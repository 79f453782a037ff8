// Stand-in for the platform library restWebServicesBase.mbomHelpers: an id with its title.
package com.lanvebex.restWebServicesBase.mbomHelpers;

public record IdAndTitle(String id, String title) {
	public static IdAndTitle of(String id, String title) {
		return new IdAndTitle(id, title);
	}
}
