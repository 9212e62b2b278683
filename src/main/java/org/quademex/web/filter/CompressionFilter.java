/*
 * Gzip-compresses a response only when three things hold: the client's Accept-Encoding mentions
 * gzip, there is no Range header, and the request extension is in the configured
 * compress-file-types set. Every other request passes through unwrapped.
 */
package org.quademex.web.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quademex.core.util.StringUtils;

/**
 * gzip压缩过滤器，可针对指定文件类型压缩<br>
 * 
 */
public class CompressionFilter extends AbstractFilter {

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// allowGzip returns 0 for none, 1 for gzip and 2 for deflate; only 1 leads to compression.
		int encoding = allowGzip(httpRequest);
		boolean compress = (encoding == 1) && includeExtension(httpRequest);
		if (compress) {
			// Headers are set before the chain runs, so they are in place before any body bytes
			// are written.
			httpResponse.setCharacterEncoding("UTF-8");
			httpResponse.addHeader("Content-Encoding", "gzip");
			CompressedResponse compressionResponse = new CompressedResponse(
					httpResponse);
			chain.doFilter(request, compressionResponse);
			// 如果不加这句，有可能有的数据没有完全写到输出流里面。
			compressionResponse.flushBuffer();
			// Both calls come after chain.doFilter returns, so all downstream output has been
			// written to the wrapper first.
			compressionResponse.finish();
		} else {
			chain.doFilter(request, response);
		}
	}

	private int allowGzip(HttpServletRequest request) {
		String acceptEncoding = request.getHeader("Accept-Encoding");
		if (acceptEncoding == null) {
			return 0;
		}
		// A Range request is served uncompressed, because byte offsets of a compressed body would
		// not match the ranges the client asked for.
		String ranges = request.getHeader("Range");
		if (ranges != null) {
			return 0;
		}
		// Gzip is tested first, so "deflate, gzip" yields 1.
		if (acceptEncoding.indexOf("gzip") >= 0) {
			return 1;
		}
		if (acceptEncoding.indexOf("deflate") >= 0) {// *note*, only support gzip
			return 2;
		}
		return 0;
	}

	@Override
	public void init(FilterConfig filterConfig) {
		String gzipFileSuffixs = filterConfig.getInitParameter("compress-file-types");
		includeFileTypes = StringUtils.toSet(gzipFileSuffixs);
		if (logger.isInfoEnabled()) {
			logger.info("compress file types: {} ", StringUtils.toString(includeFileTypes));
		}
	}

}
