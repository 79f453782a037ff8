// Stand-in for the platform library restWebServicesBase.dao: one job row.
package com.lanvebex.restWebServicesBase.dao;

import java.time.LocalDateTime;

public record MFNProcessPersistence(String correlationId, String operation, String owner, String mfgId,
		String userData, String status, String payload, String lastUpdatedAt, String created, Meta meta) {

	public record Meta(String rowuuid, String tenant, LocalDateTime originated, LocalDateTime modified) {
	}
}
