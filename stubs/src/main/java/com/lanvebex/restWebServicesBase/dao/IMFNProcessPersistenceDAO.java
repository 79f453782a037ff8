// Stand-in for the platform library restWebServicesBase.dao: the repository of job rows.
package com.lanvebex.restWebServicesBase.dao;

import java.util.List;
import java.util.Optional;

public interface IMFNProcessPersistenceDAO<T> {
	Optional<T> save(String correlationId, AsyncOperation operation, String owner, String mfgId, String userData,
			JobStatus status, String payload);

	Optional<String> getStatus(T id);

	List<MFNProcessPersistence> getAllHavingCorrelationId(String correlationId);

	List<MFNProcessPersistence> getAllHavingMfgId(String mfgId);

	List<MFNProcessPersistence> getAll();

	void updateStatus(T id, JobStatus status);

	void updateLastModifiedAt(T id);
}
