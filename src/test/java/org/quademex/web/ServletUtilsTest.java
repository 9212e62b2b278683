/*
 * Exercises ServletUtils, PrepareFilter, CookieUtils and DefaultServletProvider end to end in the
 * embedded Jetty from WebTestSupport, whose constructor already maps a PrepareFilter on every
 * path. Each probe servlet returns a string built from what the utilities report, and the
 * assertions compare the response body or headers. The tests cover binding and clearing the
 * current request, the client address behind proxy headers, scheme and base URL detection,
 * redirects, the order in which the locale is resolved, and cookie lifetime.
 */
package org.quademex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequestWrapper;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.junit.Test;
import org.quademex.web.filter.PrepareFilter;
import org.quademex.web.provider.servlet.DefaultServletProvider;

public class ServletUtilsTest extends WebTestSupport {

	@Test
	public void prepareFilterSetsContextPathAndBindsRequest() throws Exception {
		filter(new PrepareFilter(), "/app/*", "context-path", "/shop");
		servlet("/*", (req, resp) -> req.getAttribute("ctx") + "|" + (ServletUtils.getRequest() == req)
				+ "|" + (ServletUtils.getResponse() == resp));
		assertEquals("/shop|true|true", body("/app/x"));
		assertEquals("|true|true", body("/x"));
	}

	@Test
	public void prepareFilterClearsContextAfterRequest() throws Exception {
		// A Jetty Request and Response built with null arguments are enough to call the filter
		// directly, without a server.
		final Request request = new Request(null, null);
		new PrepareFilter().doFilter(request, new Response(null, null),
				(FilterChain) (req, resp) -> assertSame(request, ServletUtils.getRequest()));
		assertNull(ServletUtils.getRequest());
		assertNull(ServletUtils.getResponse());
	}

	@Test
	public void remoteAddressFromProxyHeaders() throws Exception {
		servlet("/*", (req, resp) -> ServletUtils.getRemoteAddr());
		assertEquals("198.51.100.7", body("/", "X-Forwarded-For", "unknown, 198.51.100.7, 192.0.2.1"));
		assertEquals("192.0.2.5", body("/", "X-Forwarded-For", "unknown", "Proxy-Client-IP", "192.0.2.5"));
		assertEquals("192.0.2.6", body("/", "Proxy-Client-IP", "unknown", "WL-Proxy-Client-IP", "192.0.2.6"));
		assertEquals("127.0.0.1", body("/"));
		// 非内网的直接来源不信任转发头
		servlet("/peer", (req, resp) -> new DefaultServletProvider().getRemoteAddr(new HttpServletRequestWrapper(req) {
			@Override
			public String getRemoteAddr() {
				return "203.0.113.5";
			}
		}));
		assertEquals("203.0.113.5", body("/peer", "X-Forwarded-For", "127.0.0.1"));
	}

	@Test
	public void schemeBehindProxiesAndFullPathRedirect() throws Exception {
		servlet("/*", (req, resp) -> ServletUtils.domainBaseUrl(req) + ServletUtils.getRequestUriFolder(req));
		servlet("/r/*", (req, resp) -> {
			ServletUtils.fullPathRedirect(req, resp, req.getParameter("to"));
			return null;
		});
		// The CF-Visitor JSON scheme and X-Forwarded-Proto both switch the base URL to https. The
		// folder keeps the path up to its last slash, so /a/b/c.html gives /a/b/ and /c gives /.
		HttpURLConnection conn = get("/a/b/c.html", "CF-Visitor", "{\"scheme\":\"https\"}");
		String host = "127.0.0.1:" + conn.getURL().getPort();
		assertEquals("https://" + host + "/a/b/", body(conn));
		assertEquals("https://" + host + "/", body("/c", "X-Forwarded-Proto", "https"));
		assertEquals("http://" + host + "/", body("/c"));
		// A relative target resolves against the request folder, so /r/x/y with to=page redirects
		// to /r/x/page. A target with a leading slash resolves against the host root.
		assertEquals("http://" + host + "/r/x/page", get("/r/x/y?to=page").getHeaderField("Location"));
		assertEquals("http://" + host + "/page", get("/r/x/y?to=/page").getHeaderField("Location"));
	}

	@Test
	public void localeFromSessionThenCookieThenAcceptLanguage() throws Exception {
		servlet("/set", (req, resp) -> {
			ServletUtils.setLocale(Locale.JAPAN);
			return null;
		});
		servlet("/get", (req, resp) -> String.valueOf(ServletUtils.getLocale()));
		// cookies() returns every Set-Cookie name=value pair, including the session cookie and
		// LOCALE, so they can be replayed together.
		String session = cookies(get("/set"));
		assertTrue(session, session.contains("LOCALE=ja_JP"));
		String language = "Accept-Language";
		// Replaying the session with LOCALE rewritten to de_DE still yields ja_JP, so the session
		// outranks the cookie. Without a session, the cookie beats Accept-Language. An unparsable
		// cookie such as @@ falls back to the header.
		assertEquals("ja_JP", body("/get", "Cookie", session.replace("ja_JP", "de_DE"), language, "fr"));
		assertEquals("de_DE", body("/get", "Cookie", "LOCALE=de_DE", language, "fr"));
		assertEquals("fr", body("/get", "Cookie", "LOCALE=@@", language, "fr"));
	}

	@Test
	public void cookieSetFoundAndDeleted() throws Exception {
		servlet("/set", (req, resp) -> {
			CookieUtils.setCookie("token", "abc");
			return null;
		});
		servlet("/del", (req, resp) -> {
			Cookie cookie = CookieUtils.getCookie("token");
			String value = cookie.getValue();
			CookieUtils.deleteCookie(cookie);
			return value;
		});
		String set = get("/set").getHeaderField("Set-Cookie");
		// A new cookie lives 2592000 seconds, which is 30 days; deleting it sends it again with
		// Max-Age=0.
		assertTrue(set, set.startsWith("token=abc;") && set.contains("Max-Age=2592000"));
		HttpURLConnection del = get("/del", "Cookie", "token=abc");
		assertEquals("abc", body(del));
		assertTrue(del.getHeaderField("Set-Cookie").contains("Max-Age=0"));
	}
}
