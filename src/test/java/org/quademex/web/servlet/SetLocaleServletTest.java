/*
 * Tests SetLocaleServlet over HTTP by sending GET requests to it under /SetLocale/ and checking
 * the LOCALE cookie, the response body and any redirect. The locale parameter sets the cookie,
 * type=json turns the body into a JSON status, and refUrl decides between a 302 redirect and a
 * plain "success" body.
 */
package org.quademex.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;
import org.quademex.web.WebTestSupport;

public class SetLocaleServletTest extends WebTestSupport {

	public SetLocaleServletTest() {
		// JUnit 4 builds a new instance for each test method, so the servlet is mounted before
		// every test sends its requests.
		context.addServlet(new ServletHolder(new SetLocaleServlet()), "/SetLocale/*");
	}

	@Test
	public void setsLocaleInCookieAndAnswersJson() throws Exception {
		HttpURLConnection conn = get("/SetLocale/?locale=zh_CN&type=json");
		assertEquals("{\"code\": 0, \"msg\": \"success\"}", body(conn));
		assertTrue(cookies(conn).contains("LOCALE=zh_CN"));
	}

	@Test
	public void followsOnlySameSiteRefUrl() throws Exception {
		HttpURLConnection conn = get("/SetLocale/?locale=en_US&refUrl=/home");
		assertEquals(302, conn.getResponseCode());
		assertTrue(conn.getHeaderField("Location").endsWith("/home"));
		conn = get("/SetLocale/?locale=en_US&refUrl=http://example.com/");
		// With example.com as refUrl there is no redirect, and the plain body "success" comes back
		// instead.
		assertNull(conn.getHeaderField("Location"));
		assertEquals("success", body(conn));
		assertEquals(302, get("/SetLocale/?locale=en_US&refUrl=http://127.0.0.1/a").getResponseCode());
	}

	@Test
	public void emptyLocaleTakesAcceptLanguageAndBadOneTheDefault() throws Exception {
		assertTrue(cookies(get("/SetLocale/?locale=", "Accept-Language", "fr-CA")).contains("LOCALE=fr_CA"));
		String bad = cookies(get("/SetLocale/?locale=@@", "Accept-Language", "fr-CA"));
		// The cookie text is the assertion message, so a failure shows which locale was set
		// instead of the default.
		assertTrue(bad, bad.contains("LOCALE=" + Locale.getDefault()));
	}
}
