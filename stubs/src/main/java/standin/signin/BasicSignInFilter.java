// Stand-in for the CAS sign-in server: a request with HTTP Basic credentials gets an AttributePrincipal named after the user, whose proxy tickets are fresh ids; the password is not checked.
package standin.signin;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;

@WebFilter("/*")
public class BasicSignInFilter extends HttpFilter {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		var authorization = request.getHeader("Authorization");
		// A request without Basic credentials goes on with no principal set, whereas the CAS
		// client's authentication filter sends such a request to the CAS login page.
		if (authorization == null || !authorization.startsWith("Basic ")) {
			chain.doFilter(request, response);
			return;
		}
		var credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())),
				StandardCharsets.UTF_8);
		var user = credentials.split(":", 2)[0];
		var principal = new AttributePrincipalImpl(user, Map.of(), "PGT-" + UUID.randomUUID(),
				(proxyGrantingTicket, service) -> "PT-" + UUID.randomUUID());
		chain.doFilter(new HttpServletRequestWrapper(request) {
			@Override
			public Principal getUserPrincipal() {
				return principal;
			}

			@Override
			public String getRemoteUser() {
				return user;
			}
		}, response);
	}
}
