/*
 * Checks the caching headers ExpiresFilter sets by file extension. Listed cache types get
 * Cache-Control public and an Expires date cache-time milliseconds ahead; no-cache types get
 * no-cache and Expires -1; other paths, including a bare folder, get no Cache-Control.
 */
package org.quademex.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.TimeZone;

import org.junit.Test;
import org.quademex.web.WebTestSupport;

public class ExpiresFilterTest extends WebTestSupport {

	@Test
	public void cacheHeadersByFileType() throws Exception {
		filter(new ExpiresFilter(), "/day/*", "cache-file-types", "css,js", "no-cache-file-types", "html",
				"cache-time", "86400000");
		// An unparsable cache-time such as soon falls back to DEFAULT_CACHE_TIME.
		filter(new ExpiresFilter(), "/year/*", "cache-file-types", "css", "cache-time", "soon");
		servlet("/*", (req, resp) -> "ok");

		TimeZone zone = TimeZone.getDefault();
		// The default zone is changed and then restored in finally, so the Expires date must still
		// parse to the right instant whatever the server's zone is.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		HttpURLConnection conn;
		try {
			conn = get("/day/a.js");
			assertEquals("public", conn.getHeaderField("Cache-Control"));
			assertExpiresIn(86400000L, conn);
		} finally {
			TimeZone.setDefault(zone);
		}
		assertExpiresIn(ExpiresFilter.DEFAULT_CACHE_TIME, get("/year/a.css"));

		conn = get("/day/a.html");
		assertEquals("no-cache", conn.getHeaderField("Cache-Control"));
		assertEquals("-1", conn.getHeaderField("Expires"));
		assertNull(get("/day/a.txt").getHeaderField("Cache-Control"));
		assertNull(get("/day/").getHeaderField("Cache-Control"));
	}

	private static void assertExpiresIn(long time, HttpURLConnection conn) {
		long delta = conn.getHeaderFieldDate("Expires", 0L) - System.currentTimeMillis();
		// Ten seconds of slack covers the time between producing the response and this check.
		assertTrue(String.valueOf(delta), Math.abs(delta - time) < 10000L);
	}
}
