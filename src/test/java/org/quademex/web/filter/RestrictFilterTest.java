/*
 * Tests RestrictFilter, which loads its whitelist from restrict.json under WEB-INF, and
 * WhitelistFilter with an overridden allow rule. A denied client gets a 302 to the restriction
 * page, and that page itself stays reachable.
 */
package org.quademex.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.Test;
import org.quademex.web.WebTestSupport;

public class RestrictFilterTest extends WebTestSupport {

	private static final String XFF = "X-Forwarded-For";

	private static final String OUTSIDER = "203.0.113.7";

	private boolean updated;

	public RestrictFilterTest() {
		servlet("/*", (req, resp) -> "served");
	}

	private static void assertRedirect(String page, HttpURLConnection conn) throws Exception {
		assertEquals(302, conn.getResponseCode());
		assertTrue(conn.getHeaderField("Location"), conn.getHeaderField("Location").endsWith(page));
	}

	@Test
	public void restrictFilterAllowsWhitelistOnly() throws Exception {
		filter(new RestrictFilter(), "/*", "restrict-file", "/WEB-INF/restrict.json");
		assertEquals("served", body("/admin/"));
		assertEquals("served", body("/admin/", XFF, "127.0.0.1"));
		assertRedirect("/restricted/", get("/admin/", XFF, OUTSIDER));
		assertEquals("served", body("/restricted/", XFF, OUTSIDER));
	}

	@Test
	public void whitelistFilterAsksSubclassAndUpdates() throws Exception {
		filter(new WhitelistFilter() {
			@Override
			protected boolean isAllow(String sourceIp) {
				return sourceIp.startsWith("127.");
			}

			@Override
			protected void updateConfig() {
				updated = true;
			}
		}, "/*", "restrict-page", "/denied/");
		assertEquals("served", body("/admin/"));
		assertRedirect("/denied/", get("/admin/", XFF, OUTSIDER));
		assertEquals("served", body("/denied/", XFF, OUTSIDER));
		// The updateWhitelistConfig parameter runs updateConfig and answers with a fixed message
		// instead of reaching the servlet.
		assertEquals("update whitelist config success", body("/admin/?updateWhitelistConfig=1"));
		assertTrue(updated);
	}
}
