// Stand-in for the platform library restWebServicesBase: principal, proxy tickets, forwarded headers and query parameters.
package com.lanvebex.restWebServicesBase;

import com.lanvebex.restWebServicesBase.jmsHelper.ReplyMessageMeta;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.jasig.cas.client.authentication.AttributePrincipal;

public final class RestClientHelper {
	private static final Set<String> NOT_FORWARDED = Set.of("host", "content-length", "content-type", "connection",
			"transfer-encoding", "authorization");

	private RestClientHelper() {
	}

	public static Optional<AttributePrincipal> getAttributePrincipal(HttpServletRequest request) {
		return request.getUserPrincipal() instanceof AttributePrincipal principal ? Optional.of(principal)
				: Optional.empty();
	}

	public static Optional<String> getProxyTicket(AttributePrincipal principal, String service) {
		return Optional.ofNullable(principal).map(p -> p.getProxyTicketFor(service));
	}

	/**
	 * A detached copy of the caller's headers, without those that belong to the caller's own
	 * connection and body.
	 */
	public static MultivaluedMap<String, Object> getHeaders(HttpServletRequest request) {
		var headers = new MultivaluedHashMap<String, Object>();
		for (var name : Collections.list(request.getHeaderNames())) {
			if (!NOT_FORWARDED.contains(name.toLowerCase())) {
				Collections.list(request.getHeaders(name)).forEach(value -> headers.add(name, value));
			}
		}
		return headers;
	}

	public static MultivaluedMap<String, Object> getHeadersWithReplyMeta(HttpServletRequest request,
			ReplyMessageMeta<?> meta) {
		var headers = getHeaders(request);
		headers.add("X-Correlation-Id", meta.correlationId());
		headers.add("requestId", meta.requestId());
		headers.add("replyTo", meta.replyTo());
		return headers;
	}

	public static String appendProxyTicket(String url, String ticket) {
		return UriBuilder.fromUri(url).queryParam("ticket", ticket).build().toString();
	}

	public static URI appendTenant(URI uri, String tenant) {
		return UriBuilder.fromUri(uri).queryParam("tenant", tenant).build();
	}

	public static URI appendProxyTicketAndTenant(URI uri, String ticket, String tenant) {
		return appendTenant(UriBuilder.fromUri(uri).queryParam("ticket", ticket).build(), tenant);
	}

	public static Optional<String> getParameterFromRequest(String name, HttpServletRequest request) {
		return Optional.ofNullable(request.getParameter(name));
	}
}
