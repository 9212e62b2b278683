package org.quademex.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.quademex.web.filter.PrepareFilter;

/**
 * 测试基类：在嵌入的Jetty中运行过滤器和Servlet，请求127.0.0.1
 */
public abstract class WebTestSupport {

	/**
	 * 测试Servlet的处理逻辑，返回值写入响应
	 */
	public interface Probe {
		/**
		 * Return null to leave the body empty, for example after sending a redirect.
		 */
		String handle(HttpServletRequest request, HttpServletResponse response) throws Exception;
	}

	protected final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

	private Server server;

	protected WebTestSupport() {
		context.setContextPath("/");
		context.setResourceBase("src/main/webapp");
		// Every context starts with PrepareFilter on all paths, so ServletUtils calls inside
		// probes find the current request and response.
		filter(new PrepareFilter(), "/*");
	}

	/**
	 * 添加过滤器，params为参数名和值交替
	 */
	protected void filter(Filter filter, String path, String... params) {
		FilterHolder holder = new FilterHolder(filter);
		// params alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			holder.setInitParameter(params[i], params[i + 1]);
		}
		// Only REQUEST dispatches pass through the filter, not forwards or includes.
		context.addFilter(holder, path, EnumSet.of(DispatcherType.REQUEST));
	}

	protected void servlet(String path, final Probe probe) {
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				try {
					String text = probe.handle(req, resp);
					if (text != null)
						resp.getWriter().write(text);
				} catch (Exception ex) {
					// Wrapping in IOException lets any probe failure escape service(), which
					// declares only IOException here.
					throw new IOException(ex);
				}
			}
		}), path);
	}

	/**
	 * 发送GET请求，不跟随重定向；headers为头名和值交替
	 */
	protected HttpURLConnection get(String path, String... headers) throws Exception {
		if (server == null) {
			// Port 0 lets the OS choose a free port, and the connector then reports the port
			// actually bound.
			server = new Server(new InetSocketAddress("127.0.0.1", 0));
			server.setHandler(context);
			server.start();
		}
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Redirects are not followed, so tests can read the 302 status and its Location header.
		conn.setInstanceFollowRedirects(false);
		for (int i = 0; i < headers.length; i += 2) {
			conn.addRequestProperty(headers[i], headers[i + 1]);
		}
		return conn;
	}

	protected static byte[] bytes(HttpURLConnection conn) throws IOException {
		// getInputStream throws for status 400 or above, so the error stream is read instead.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		for (int n; (n = in.read(buff)) > 0;) {
			out.write(buff, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	protected static String body(HttpURLConnection conn) throws IOException {
		return new String(bytes(conn), "UTF-8");
	}

	/**
	 * 响应中所有Set-Cookie的名称和值，以"; "连接
	 */
	protected static String cookies(HttpURLConnection conn) {
		StringBuilder buff = new StringBuilder();
		// Each header is cut at its first ';', keeping name=value and dropping the attributes;
		// 'token=abc; Path=/' gives 'token=abc'. A response that sets no cookie gives a null list
		// here and throws NullPointerException.
		for (String header : conn.getHeaderFields().get("Set-Cookie")) {
			buff.append(buff.length() > 0 ? "; " : "").append(header.substring(0, header.indexOf(';')));
		}
		return buff.toString();
	}

	protected String body(String path, String... headers) throws Exception {
		return body(get(path, headers));
	}

	@After
	public void stopServer() throws Exception {
		if (server != null)
			server.stop();
	}
}
