/*
 * Holds the shared services needed to build a space3d requestor and passes the subset that each
 * environment needs to Space3dRequestorFactory. The constructor only stores its arguments. Each
 * call to getSpace3dRequestor asks the factory for a requestor again.
 */
package com.lanvebex.createMBOM;

import com.lanvebex.restWebServicesBase.IJacksonService;
import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.auth.WebServiceCallerWithCookieManagement;
import com.lanvebex.restWebServicesBase.auth.oba.IOnBehalfPersistency;
import com.lanvebex.restWebServicesBase.dao.IMFNProcessPersistenceDAO;
import com.lanvebex.restWebServicesBase.jmsHelper.mdb.MessageReplyWaiter;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Env;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;
import com.lanvebex.restWebServicesBase.space3dRequestor.ISpace3dRequestor;
import com.lanvebex.restWebServicesBase.space3dRequestor.Space3dRequestorFactory;

import java.util.concurrent.ExecutorService;

public class Space3dRequestorLoader {
	/**
	 * Passed to both environments, whereas defaultExecService reaches only the on-cloud requestor.
	 */
	private final ExecutorService mngExecService;
    private final ExecutorService defaultExecService;
    private final IJsonbService  jsonbService;
    private final IJacksonService  jacksonService;
    private final IRestfulClientService restfulClientService;
    private final ServiceURLRegistry serviceURLRegistry;
    private final WebServiceCallerWithCookieManagement wsCallerWithCookieManagement;
    private final IOnBehalfPersistency onBehalfPersistency;
    private final MessageReplyWaiter messageReplyWaiter;
	/**
	 * Only the on-premise requestor receives this repository; the on-cloud branch does not pass
	 * it.
	 */
	private final IMFNProcessPersistenceDAO<String> mfnRepo;
		
	public Space3dRequestorLoader(final ExecutorService mngExecService, 
			final ExecutorService defaultExecService, 
			final IJsonbService  jsonbService,
			final IJacksonService jacksonService,
			final IRestfulClientService restfulClientService,
			final ServiceURLRegistry serviceURLRegistry,
			final WebServiceCallerWithCookieManagement wsCallerWithCookieManagement,
			final IOnBehalfPersistency onBehalfPersistency,
			final MessageReplyWaiter messageReplyWaiter,
			IMFNProcessPersistenceDAO<String> mfnRepo) {
		this.mngExecService = mngExecService;
		this.defaultExecService = defaultExecService;
		this.jsonbService = jsonbService;
		this.jacksonService = jacksonService;
		this.restfulClientService = restfulClientService;
		this.serviceURLRegistry = serviceURLRegistry;
		this.wsCallerWithCookieManagement = wsCallerWithCookieManagement;
		this.onBehalfPersistency = onBehalfPersistency;
		this.messageReplyWaiter = messageReplyWaiter;
		this.mfnRepo = mfnRepo;
	}
	
	/**
	 * The switch expression has no default, so adding an Env constant will not compile until a
	 * case is added here. On-premise gets the management executor, both JSON services, the REST
	 * client, the URL registry and the persistence repo. On-cloud also gets the default executor,
	 * the cookie-managing web-service caller, the on-behalf persistence and the reply waiter, but
	 * not the repo.
	 */
	public ISpace3dRequestor getSpace3dRequestor(Env env) {
		return switch (env) {
			case ON_PREMISE ->
				Space3dRequestorFactory.getSpace3dRequestor4OnPremise(mngExecService, 
						jsonbService, 
						jacksonService,
						restfulClientService,
						serviceURLRegistry,
						mfnRepo);
			case ON_CLOUD ->
				Space3dRequestorFactory.getSpace3dRequestor4OnCloud(mngExecService, 
						defaultExecService,
						jsonbService,
						jacksonService,
						restfulClientService,
						serviceURLRegistry,
						wsCallerWithCookieManagement,
						onBehalfPersistency,
						messageReplyWaiter);
		};
	}
}
