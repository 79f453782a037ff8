// Stand-in for the on-premise host's context factory, found by WebServiceContextFactory through ServiceLoader.
package standin;

import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.space3dRequestor.IWebServiceContextFactory;

import jakarta.servlet.http.HttpServletRequest;

public class OnPremiseWebServiceContextFactory implements IWebServiceContextFactory {
	@Override
	public WebServiceContextBase create(HttpServletRequest httpRequest, LogContext lc) {
		return new WebServiceContextBase(httpRequest, lc);
	}

	@Override
	public boolean isForOnPremise() {
		return true;
	}
}
