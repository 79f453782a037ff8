/*
 * Creates a WebServiceContext4App for each request. Its flags answer true for on-cloud and false
 * for on-premise, so an on-premise ServiceLoader lookup skips it even when it is registered.
 */
package com.lanvebex.createMBOM;

import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.space3dRequestor.IWebServiceContextFactory;

import jakarta.servlet.http.HttpServletRequest;

public class WebServiceContextFactory4OnCloud implements IWebServiceContextFactory {
    @Override
    public WebServiceContextBase create(HttpServletRequest httpRequest, LogContext lc) {
        return new WebServiceContext4App(httpRequest, lc);
    }

    public boolean isForOnCloud() {
        return true;
    }

    @Override
    public boolean isForOnPremise() {
        return false;
    }

}
