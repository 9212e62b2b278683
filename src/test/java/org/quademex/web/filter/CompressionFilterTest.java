package org.quademex.web.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.junit.Test;
import org.quademex.web.WebTestSupport;

public class CompressionFilterTest extends WebTestSupport {

	private static final String GZIP = "gzip";

	private static final String TEXT = "中文 text";

	public CompressionFilterTest() {
		filter(new CompressionFilter(), "/*", "compress-file-types", "css,js");
		context.addServlet(DefaultServlet.class, "/");
		servlet("/text/*", (req, resp) -> {
			// The declared length is that of the uncompressed text; the gzip response must drop
			// it, as the later Content-Length check expects.
			resp.setContentLength(TEXT.getBytes("UTF-8").length);
			return TEXT;
		});
	}

	@Test
	public void gzipsListedTypes() throws Exception {
		HttpURLConnection conn = get("/static/app.css", "Accept-Encoding", "gzip, deflate");
		assertEquals(GZIP, conn.getContentEncoding());
		// The decompressed body must equal the file on disk byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/static/app.css")), gunzip(bytes(conn)));

		// Nothing sets a content type here, so the .js ending of the path alone must select
		// compression.
		conn = get("/text/a.js", "Accept-Encoding", GZIP);
		assertEquals(GZIP, conn.getContentEncoding());
		assertNull(conn.getHeaderField("Content-Length"));
		assertEquals(TEXT, new String(gunzip(bytes(conn)), "UTF-8"));
	}

	@Test
	public void plainWithoutGzipWithRangeOrForOtherTypes() throws Exception {
		byte[] css = Files.readAllBytes(Paths.get("src/main/webapp/static/app.css"));
		HttpURLConnection conn = get("/static/app.css");
		assertNull(conn.getContentEncoding());
		assertArrayEquals(css, bytes(conn));

		// With a Range header the response stays uncompressed, so bytes 0-3 of the plain file come
		// back; this needs the file to begin with 'body'.
		conn = get("/static/app.css", "Accept-Encoding", GZIP, "Range", "bytes=0-3");
		assertNull(conn.getContentEncoding());
		assertEquals("body", body(conn));

		// html is not in the list, so the body must arrive uncompressed at the file's full length.
		conn = get("/admin/index.html", "Accept-Encoding", GZIP);
		assertNull(conn.getContentEncoding());
		assertEquals(Files.readAllBytes(Paths.get("src/main/webapp/admin/index.html")).length, bytes(conn).length);
	}

	private static byte[] gunzip(byte[] data) throws Exception {
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toByteArray();
	}
}
