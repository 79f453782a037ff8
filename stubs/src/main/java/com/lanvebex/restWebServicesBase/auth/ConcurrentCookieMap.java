// Stand-in for the platform library restWebServicesBase.auth: the cookies that each service has set, safe to share between threads.
package com.lanvebex.restWebServicesBase.auth;

import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;

import jakarta.ws.rs.core.Cookie;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentCookieMap extends ConcurrentHashMap<Service, List<Cookie>> {
	private static final long serialVersionUID = 1L;
}
