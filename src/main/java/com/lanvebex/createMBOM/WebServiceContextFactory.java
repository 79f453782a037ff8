/*
 * Produces web-service contexts: on-premise ones come from a provider found through ServiceLoader,
 * and on-cloud ones from a WebServiceContextFactory4OnCloud created directly.
 */
package com.lanvebex.createMBOM;

import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.space3dRequestor.IWebServiceContextFactory;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Predicate;

public class WebServiceContextFactory {
    /**
     * Scans the registered IWebServiceContextFactory providers in ServiceLoader iteration order
     * and returns the first that passes criteria, or empty when none does. Each call builds a new
     * loader.
     */
    public static Optional<IWebServiceContextFactory> getWebServiceContextFactory(Predicate<IWebServiceContextFactory> criteria) {
		ServiceLoader<IWebServiceContextFactory> loader = ServiceLoader.load(IWebServiceContextFactory.class);
		IWebServiceContextFactory selectedImpl = null;
		for( IWebServiceContextFactory impl : loader ) {
			if( criteria.test(impl) ) {
				selectedImpl = impl;
				break;
			}
		}
	
		return Optional.ofNullable(selectedImpl);
	}
	
	public static WebServiceContextBase getWebServiceContext4OnPremise(HttpServletRequest httpRequest, LogContext lc) {
		// Throws IllegalStateException when no provider reports isForOnPremise, instead of
		// returning null.
		return getWebServiceContextFactory(IWebServiceContextFactory::isForOnPremise)
										.map(factory -> factory.create(httpRequest, lc))
		                                .orElseThrow(() -> new IllegalStateException("WebServiceContextFactory was not found"));
	}
	
	public static WebServiceContextBase getWebServiceContext4OnCloud(HttpServletRequest httpRequest, LogContext lc) {
		return new WebServiceContextFactory4OnCloud().create(httpRequest, lc);
	}
}
