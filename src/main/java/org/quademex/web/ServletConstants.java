/*
 * Holds the URL path separator and root, the keys under which ServletUtils caches per-thread
 * request data, and the locale cookie's name and lifetime.
 */
package org.quademex.web;

/**
 * 操作Servlet上下文
 * 
  */
public interface ServletConstants {
	/**
	 * servlet上下文参数分隔符
	 */
	static final char PATHS_SEPARATOR = '/';

	/**
	 * servlet上下文根路径
	 */
	static final String PATHS_ROOT = "/";

	static final String HTTP_REQUEST = "org.quademex.web.ServletConstants.HttpServletRequest";

	static final String HTTP_RESPONSE = "org.quademex.web.ServletConstants.HttpServletResponse";

	static final String HTTP_SESSION = "org.quademex.web.ServletConstants.HttpSession";

	static final String HTTP_REMOTE_ADDR = "org.quademex.web.ServletConstants.RemoteAddr";

	static final String HTTP_SCHEME = "org.quademex.web.ServletConstants.Scheme";
	
	static final String I18N_SESSION_KEY = "org.quademex.web.ServletConstants.LOCALE";

	static final String I18N_COOKIE_KEY = "LOCALE";

	/**
	 * 31536000 seconds is 365 days; this is the max age of the locale cookie.
	 */
	static final int COOKIE_MAX_AGE = 31536000;
}
