/*
 * Tests ConfigCDNFilter, which sets the request attributes baseUrl and cdnUrl, picking the CDN
 * from a properties file by the client's country. Each line maps comma-separated country codes, or
 * - for the default, to a URL. The request scheme replaces the configured one, and the request
 * folder is appended. A subclass supplies a fixed remote setting so that the update request can be
 * tested, and the rewritten file must then be reloaded.
 */
package org.quademex.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quademex.web.WebTestSupport;

public class ConfigCDNFilterTest extends WebTestSupport {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String XFF = "X-Forwarded-For";

	private File config;

	private void start() throws Exception {
		config = folder.newFile("cdn.prop");
		// The default key is -, US,CA shares one URL between two countries, and the trailing slash
		// on the CN URL must not double up in the result.
		Files.write(config.toPath(), ("- = http://default.test\nCN = https://cn.test/\nUS,CA = http://us.test\n")
				.getBytes(StandardCharsets.UTF_8));
		filter(new ConfigCDNFilter() {
			@Override
			protected Map<String, String> loadCDNConfigFromRemoteSource() {
				Map<String, String> setting = new LinkedHashMap<String, String>();
				setting.put("-", "http://default.test");
				setting.put("CN", "http://cn2.test");
				return setting;
			}
		}, "/*", "config-file", config.getAbsolutePath());
		servlet("/*", (req, resp) -> req.getAttribute("baseUrl") + "|" + req.getAttribute("cdnUrl"));
	}

	@Test
	public void cdnUrlByCountryWithRequestSchemeAndFolder() throws Exception {
		start();
		String cn = body("/a/b/page", XFF, "198.51.100.7");
		assertTrue(cn, cn.startsWith("http://127.0.0.1:") && cn.endsWith("|http://cn.test/a/b/"));
		assertEquals("https://us.test/", body("/x", XFF, "203.0.113.9", "X-Forwarded-Proto", "https").split("\\|")[1]);
		assertEquals("http://default.test/", body("/x", XFF, "192.0.2.1").split("\\|")[1]);
		assertEquals("http://default.test/", body("/x").split("\\|")[1]);
	}

	@Test
	public void cdnUrlIsOwnAddressWithoutConfigFile() throws Exception {
		// A missing config file is not an error: cdnUrl then equals the site's own base URL plus
		// the folder.
		filter(new ConfigCDNFilter(), "/*", "config-file", new File(folder.getRoot(), "none.prop").getAbsolutePath());
		servlet("/*", (req, resp) -> req.getAttribute("baseUrl") + "|" + req.getAttribute("cdnUrl"));
		String[] urls = body("/a/b/page").split("\\|");
		assertEquals(urls[0] + "/a/b/", urls[1]);
	}

	@Test
	public void updateWritesRemoteSettingAndWatcherReloadsIt() throws Exception {
		start();
		// updateCDNConfig calls loadCDNConfigFromRemoteSource and rewrites the file as key = value
		// lines in map order.
		assertEquals("update CDN config success", body("/?updateCDNConfig=1"));
		String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		assertEquals("- = http://default.test\nCN = http://cn2.test\n", text);
		String cdn = null;
		// The new file is picked up asynchronously by polling, so the test retries for up to ten
		// seconds in 200 ms steps.
		for (long end = System.currentTimeMillis() + 10000L; System.currentTimeMillis() < end;) {
			cdn = body("/", XFF, "198.51.100.7").split("\\|")[1];
			if (cdn.equals("http://cn2.test/"))
				break;
			Thread.sleep(200L);
		}
		assertEquals("http://cn2.test/", cdn);
		// US is no longer in the rewritten file, so the former US address now gets the default.
		assertEquals("http://default.test/", body("/", XFF, "203.0.113.9").split("\\|")[1]);
	}
}
