// Stand-in for the platform library restWebServicesBase.space3dRequestor: both factory methods give the one HTTP requestor.
package com.lanvebex.restWebServicesBase.space3dRequestor;

import com.lanvebex.restWebServicesBase.IJacksonService;
import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.auth.WebServiceCallerWithCookieManagement;
import com.lanvebex.restWebServicesBase.auth.oba.IOnBehalfPersistency;
import com.lanvebex.restWebServicesBase.dao.IMFNProcessPersistenceDAO;
import com.lanvebex.restWebServicesBase.jmsHelper.mdb.MessageReplyWaiter;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;

import java.util.concurrent.ExecutorService;

public final class Space3dRequestorFactory {
	private Space3dRequestorFactory() {
	}

	public static ISpace3dRequestor getSpace3dRequestor4OnPremise(ExecutorService mngExecService,
			IJsonbService jsonbService, IJacksonService jacksonService, IRestfulClientService restfulClientService,
			ServiceURLRegistry serviceURLRegistry, IMFNProcessPersistenceDAO<String> mfnRepo) {
		return new Space3dRequestorOverHttp(mngExecService, jsonbService, restfulClientService, serviceURLRegistry);
	}

	public static ISpace3dRequestor getSpace3dRequestor4OnCloud(ExecutorService mngExecService,
			ExecutorService defaultExecService, IJsonbService jsonbService, IJacksonService jacksonService,
			IRestfulClientService restfulClientService, ServiceURLRegistry serviceURLRegistry,
			WebServiceCallerWithCookieManagement wsCallerWithCookieManagement,
			IOnBehalfPersistency onBehalfPersistency, MessageReplyWaiter messageReplyWaiter) {
		return new Space3dRequestorOverHttp(mngExecService, jsonbService, restfulClientService, serviceURLRegistry);
	}
}
