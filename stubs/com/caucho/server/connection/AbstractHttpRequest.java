/*
 * 替身(stand-in)：Resin 3的请求类，本机没有Resin，只供测试ResinServletProvider。
 * 包装一个请求，只含ResinServletProvider调用的createSession。
 */
package com.caucho.server.connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import com.caucho.server.session.SessionImpl;

public class AbstractHttpRequest extends HttpServletRequestWrapper {

	public AbstractHttpRequest(HttpServletRequest request) {
		super(request);
	}

	/** 创建新会话 */
	public HttpSession createSession(boolean create, boolean force) {
		return create ? new SessionImpl() : null;
	}
}
