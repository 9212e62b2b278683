/*
 * Reads, writes and expires cookies for the current web request. The short overloads take the
 * request and response that ServletUtils stores for the calling thread, so they only work after
 * those were set there; the longer overloads do the work. Cookies are written under the
 * application's context path, and deletion uses the same path so the browser matches the stored
 * cookie.
 */
package org.quademex.web;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quademex.core.util.StringUtils;

/**
 * Cookie操作工具
 * 
 */
public abstract class CookieUtils {

	/**
	 * 获取请求中的Cookie，如果不存在返回null
	 */
	public static Cookie getCookie(String name) {
		return getCookie(ServletUtils.getRequest(), name);
	}

	/**
	 * 获取请求中的Cookie，如果不存在返回null
	 */
	public static Cookie getCookie(HttpServletRequest request, String name) {
		if (request == null || StringUtils.isEmpty(name))
			return null;
		Cookie[] cookies = request.getCookies();
		if (cookies == null)
			return null;
		String serverName = request.getServerName();
		// Returns null for a missing request, an empty name or no cookies. Otherwise the first
		// cookie wins whose name matches and whose domain is unset or equals the server name.
		for (int i = 0, len = cookies.length; i < len; i++) {
			Cookie cookie = cookies[i];
			if (name.equals(cookie.getName()) && (cookie.getDomain() == null
					|| serverName.equals(cookie.getDomain()))) {
				return cookie;
			}
		}
		return null;
	}

	public static void setCookie(String name, String value) {
		setCookie(ServletUtils.getRequest(),ServletUtils.getResponse(), name, value);
	}
	
	public static void setCookie(String name, String value, int maxAge) {
		setCookie(ServletUtils.getRequest(),ServletUtils.getResponse(), name, value, maxAge);
	}
	
	/**
	 * 保存Cookie,默认失效时间为30天
	 * 
	 * @param request
	 * @param response
	 * @param name
	 * @param value
	 */
	public static void setCookie(HttpServletRequest request,HttpServletResponse response, String name, String value) {
		setCookie(request,response, name, value,
				2592000);
	}

	/**
	 * 保存Cookie,设置失效时间(单位s)
	 * 
	 * @param request
	 * @param response
	 * @param name
	 * @param value
	 * @param maxAge
	 */
	public static void setCookie(HttpServletRequest request,HttpServletResponse response, String name,
			String value, int maxAge) {
		// A null value is stored as an empty string. maxAge is in seconds as the Servlet API
		// defines it: 0 removes the cookie and a negative value keeps it only for the browser
		// session.
		Cookie cookie = new Cookie(name, value == null ? "" : value);
		cookie.setMaxAge(maxAge);
		cookie.setPath(ServletUtils.contextPath(request));
		response.addCookie(cookie);
	}

	/**
	 * 删除Cookie
	 * 
	 * @param cookie
	 */
	public static void deleteCookie(Cookie cookie) {
		deleteCookie(ServletUtils.getRequest(),ServletUtils.getResponse(), cookie);
	}

	/**
	 * 删除指定Cookie
	 * 
	 * @param request
	 * @param response
	 * @param cookie
	 */
	public static void deleteCookie(HttpServletRequest request,HttpServletResponse response,Cookie cookie) {
		if (cookie != null) {
			// The path must equal the one setCookie used, or the browser keeps the original
			// cookie. An empty value with a zero max age tells it to drop the cookie. The Cookie
			// object passed in is changed in place.
			cookie.setPath(ServletUtils.contextPath(request));
			cookie.setValue("");
			cookie.setMaxAge(0);
			response.addCookie(cookie);
		}
	}
}
