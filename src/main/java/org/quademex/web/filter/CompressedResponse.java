/*
 * Wraps a servlet response so that everything written through getOutputStream or getWriter passes
 * through one GZIPOutputStream over the real output stream. As in the servlet API, only one of the
 * two may be used per response, and asking for the other throws IllegalStateException.
 * Content-length calls are dropped because the compressed size differs from what the wrapped
 * servlet declares. flushBuffer only flushes; finish must be called after the body is complete, or
 * the gzip trailer is never written.
 */
package org.quademex.web.filter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * gzip压缩响应，输出流和字符流(UTF-8)都经过gzip<br>
 * 压缩后长度不同，忽略被包装Servlet设置的内容长度
 * 
 */
public class CompressedResponse extends HttpServletResponseWrapper {

	private GZIPOutputStream gzip;

	private ServletOutputStream stream;

	private PrintWriter writer;

	public CompressedResponse(HttpServletResponse response) {
		super(response);
	}

	private GZIPOutputStream gzip() throws IOException {
		if (gzip == null) {
			// Created on first use, so a response that never writes a body gets no gzip header
			// bytes.
			gzip = new GZIPOutputStream(getResponse().getOutputStream());
		}
		return gzip;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (writer != null)
			throw new IllegalStateException("getWriter() has already been called");
		if (stream == null) {
			final GZIPOutputStream out = gzip();
			stream = new ServletOutputStream() {

				@Override
				public void write(int b) throws IOException {
					out.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public boolean isReady() {
					// The stream supports only blocking writes, so it always reports ready and
					// rejects asynchronous write listeners.
					return true;
				}

				@Override
				public void setWriteListener(WriteListener listener) {
					throw new UnsupportedOperationException();
				}
			};
		}
		return stream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (stream != null)
			throw new IllegalStateException("getOutputStream() has already been called");
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(gzip(), StandardCharsets.UTF_8));
		}
		return writer;
	}

	@Override
	public void setContentLength(int len) {
	}

	@Override
	public void setContentLengthLong(long len) {
	}

	@Override
	public void flushBuffer() throws IOException {
		// The writer is flushed first so its buffered characters reach gzip before gzip itself is
		// flushed.
		if (writer != null)
			writer.flush();
		if (gzip != null)
			gzip.flush();
	}

	/**
	 * 写完gzip尾部
	 */
	public void finish() throws IOException {
		if (gzip != null)
			gzip.finish();
	}
}
