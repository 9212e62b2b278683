/*
 * Gives static access to the current request, response and session through a per-thread map. It
 * also derives client address, scheme, host, locale and redirect URLs from them. setRequest and
 * setResponse must run on a thread before the no-argument helpers here and in CookieUtils, which
 * otherwise see null. Session, remote address, scheme and locale are cached in the same map after
 * the first lookup, so clearServletContext must run when a request ends or a reused thread keeps
 * the old values. Container-specific work goes through a ServletProvider chosen once at class
 * load.
 */
package org.quademex.web;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.quademex.core.util.ClassUtils;
import org.quademex.core.util.ResourceUtils;
import org.quademex.core.util.StringUtils;
import org.quademex.json.JsonEngine;
import org.quademex.json.jackson.JacksonJsonEngine;
import org.quademex.web.provider.ServletProvider;
import org.quademex.web.provider.servlet.DefaultServletProvider;
import org.quademex.web.provider.servlet.ResinServletProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;

/**
 * Servlet操作公共方法
 * 
 */
public abstract class ServletUtils implements ServletConstants {

	private static final Logger logger = LoggerFactory
			.getLogger(ServletUtils.class);

	/**
	 * Chosen in the static block and then shared by all threads. Session validity, remote address
	 * and locale lookups are delegated to it.
	 */
	private static ServletProvider servletProvider = null;

	/**
	 * initialValue gives each thread its own empty HashMap, so get() never returns null and
	 * callers need no null check.
	 */
	private static ThreadLocal<Map> servletContext;

	/**
	 * Used by getSchemeInternal to parse the JSON in the CF-Visitor header.
	 */
	private static JsonEngine jsonEngine;

	static {
		try{
			// Probes the class path for com.caucho.server.session.SessionImpl. If the probe yields
			// null or throws, servletProvider stays null and the default provider is installed
			// below.
			Class clazz = ClassUtils.findClass("com.caucho.server.session.SessionImpl");
			if(clazz != null){
				servletProvider = new ResinServletProvider();
				servletProvider.initialize();
			}
		}catch(Exception ignore){
			logger.info("java server not resin!");
		}
		if(servletProvider == null){
			servletProvider = new DefaultServletProvider();
		}
		servletContext = new ThreadLocal<Map>(){
			@Override
			protected Map initialValue() {
				return new HashMap();
			}
		};
		jsonEngine = new JacksonJsonEngine();
	}
	
	public static HttpServletRequest getRequest(){
		// Returns null until setRequest has been called on this thread.
		return (HttpServletRequest)servletContext.get().get(HTTP_REQUEST);
	}

	public static void setRequest(HttpServletRequest request){
		servletContext.get().put(HTTP_REQUEST,request);
	}

	public static HttpServletResponse getResponse(){
		return (HttpServletResponse)servletContext.get().get(HTTP_RESPONSE);
	}

	public static void setResponse(HttpServletResponse response){
		servletContext.get().put(HTTP_RESPONSE,response);
	}
	
	public static void setSession(HttpSession session){
		servletContext.get().put(HTTP_SESSION,session);
	}

	public static HttpSession getSession(boolean create) {
		HttpSession session = (HttpSession) servletContext.get().get(HTTP_SESSION);
		// A cached session is reused only while the provider reports it valid; an invalid one is
		// dropped and the request is asked again. With create true the request may make a new
		// session, which is cached if valid. With no stored request the result is null.
		if(session != null){ 
			if(isSessionValid(session))
				return session;
			session = null;
		}
		HttpServletRequest request = getRequest();
		session = (request != null) ? request.getSession(create) : null;
		if(session != null && isSessionValid(session)){
			servletContext.get().put(HTTP_SESSION,session);
			return session;
		}
		return null;
	}

	public static String getSessionId(){
		HttpSession httpSession = getSession(false);
		// When there is no session this returns the four-letter string "null", not a null
		// reference, so the result can be logged or concatenated directly.
		return httpSession != null ? httpSession.getId() : "null";
	}
	
	public static String getRemoteAddr() {
		String ip = (String) servletContext.get().get(HTTP_REMOTE_ADDR);
		if (ip != null)
			return ip;
		HttpServletRequest request = getRequest();
		// Only a non-null address is cached, so a later call tries again once a request is stored.
		ip = (request != null) ? servletProvider.getRemoteAddr(request) : null;
		if (ip != null) {
			servletContext.get().put(HTTP_REMOTE_ADDR, ip);
		}
		return ip;
	}
	
	public static String contextPath(HttpServletRequest request){
		String path = request.getContextPath();
		// An application deployed at the root has an empty context path, so "/" is returned
		// instead, while "/shop" comes back unchanged. Cookie paths in CookieUtils rely on this
		// never being empty.
		if(path == null || path.length() == 0)
			return ServletConstants.PATHS_ROOT;
		return path;
	}

	/*
	 * 获取url路径扩展名
	 */
	public static String pathExtension(HttpServletRequest request) {
		String uri = request.getRequestURI();
		return pathExtension(uri);
	}

	public static String pathExtension(String uri) {
		// Takes the text after the last dot, so "/articles/1.html" gives "html". No dot, or a dot
		// only at index 0, gives null; a trailing dot gives an empty string.
		int index = uri.lastIndexOf('.');
		if (index > 0) {
			return uri.substring(index + 1);
		}
		return null;
	}

	public static File getResourceFile(String path, ServletContext context) {
		if(StringUtils.isEmpty(path))
			return null;
		// Tries three lookups in turn: the path as given on the file system, then the trimmed path
		// through Spring's DefaultResourceLoader (which also accepts prefixes such as classpath:),
		// then the servlet context's real path. Without a context, a failed loader lookup becomes
		// a RuntimeException.
		String location = path.trim();
		try{
			File f = new File(path);
			if(f != null && f.exists())
				return f;
		}catch(Exception ex){
			logger.debug("cannot find by File System for path: {}",path);
		}
		try {
			DefaultResourceLoader loader = new DefaultResourceLoader();
			return loader.getResource(location).getFile();
		} catch (Exception ex) {
			if (context != null) {
				location = context.getRealPath(location);
				return new File(location);
			} else {
				throw new RuntimeException("cannot find resource file " + path, ex);
			}
		}
	}

	public static void responseText(HttpServletResponse response,
			String text) throws IOException {

		// The content type with its charset must be set before getWriter, so that the writer
		// encodes in UTF-8.
		response.setContentType("text/plain;charset=UTF-8");
		setNoCache(response);

		PrintWriter out = null;
		try {
			out = response.getWriter();
			out.print(text);
			out.flush();
		} finally {
			// The writer is closed even when print fails; closing it commits the response.
			ResourceUtils.closeResource(out);
		}
	}

	public static void sendRedirect(HttpServletResponse response,
			String location) throws IOException {

		response.sendRedirect(location);
	}

	/**
	 * rootRelativeURI： /demodir/mydemo.action<br>
	 * rootRelativeURI： /articles/1.html<br>
	 * 
	 * 支持用rootRelativeURI重定向：demodir/mydemo.action<br>
	 * 
	 * 重定向保持与请求原地址在同一目录
	 * 
	 * @param request
	 * @param response
	 * @param location
	 * @throws IOException
	 */
	public static void fullPathRedirect(HttpServletRequest request,
			HttpServletResponse response, String location) throws IOException {

		if (StringUtils.isEmpty(location))
			location = ServletConstants.PATHS_ROOT;
		
		// Builds an absolute URL from the scheme and host. For request URI /a/b/index, location
		// x.action becomes base + /a/b/x.action, while /x.action becomes base + /x.action; the
		// context path is not added. Without a base URL the location is sent unchanged.
		String baseUrl = domainBaseUrl(request);
		if(StringUtils.notEmpty(baseUrl)){
			// The default above guarantees a non-empty location, so charAt(0) cannot fail here.
			if (location.charAt(0) == ServletConstants.PATHS_SEPARATOR) {
				String fullPath = baseUrl + location;
				sendRedirect(response, fullPath);
			} else {
				String folder = getRequestUriFolder(request);
				String fullPath = baseUrl + folder + location;
				sendRedirect(response, fullPath);
			}
		}else{
			sendRedirect(response,location);
		}
	}
	
	/**
	 * Joins the scheme and the Host value: https and localhost:8080 give https + "://" +
	 * localhost:8080. Returns null if either part is empty.
	 */
	public static String domainBaseUrl(HttpServletRequest request){
		String scheme = getScheme(request);
		String host = getHost(request);
		if(StringUtils.notEmpty(scheme) && StringUtils.notEmpty(host))
			return new StringBuilder(scheme).append("://").append(host).toString();
		return null;
	}

	/**
	 * /a/b/index<br>
	 * 返回：/a/b/
	 * 
	 * @param requestURI
	 * @return
	 */
	public static String getRequestUriFolder(String requestURI) {
		int index = requestURI.lastIndexOf(PATHS_SEPARATOR);
		// Keeps everything up to and including the last slash, so "/a/b/index" gives "/a/b/". A
		// last slash at index 0, as in "/index", or no slash at all gives "/".
		if (index > 0) {
			return requestURI.substring(0, index + 1);
		}
		return PATHS_ROOT;
	}

	/**
	 * /a/b/index<br>
	 * 返回：/a/b/
	 * 
	 * @param request
	 * @return
	 */
	public static String getRequestUriFolder(HttpServletRequest request) {
		return getRequestUriFolder(request.getRequestURI());
	}

	/**
	 * cloudflare后返回：https
	 * 
	 * @param request
	 * @return
	 */
	public static String getScheme(HttpServletRequest request) {
		// The first scheme found is cached for the thread. Later calls return it even when given a
		// different request, until clearServletContext runs.
		String scheme = (String) servletContext.get().get(HTTP_SCHEME);
		if (scheme != null) 
			return scheme;
		scheme = getSchemeInternal(request);
		if(scheme != null){
			servletContext.get().put(HTTP_SCHEME, scheme);
		}
		return scheme;
	}
	
	private static String getSchemeInternal(HttpServletRequest request) {
		// Precedence runs from the scheme field of the CF-Visitor JSON ({"scheme":"https"} gives
		// https), to X-Forwarded-Proto, to the container's own scheme. A proxy-set header
		// therefore overrides the connection's scheme.
		String cfHeader = request.getHeader("CF-Visitor");
		if(StringUtils.notEmpty(cfHeader)){
			Map map = jsonEngine.readObject(cfHeader, HashMap.class);
			String scheme = (String)map.get("scheme");
			if(StringUtils.notEmpty(scheme))
				return scheme;
		}
		String header = request.getHeader("X-Forwarded-Proto");
		return StringUtils.notEmpty(header) ? header : request.getScheme();
	}
	
	/**
	 * cloudflare后返回：localhost:8080
	 * 
	 * @param request
	 * @return
	 */
	public static String getHost(HttpServletRequest request) {
		String header = request.getHeader("Host");
		// The Host header keeps any port, as in localhost:8080. The server-name fallback has no
		// port, so domainBaseUrl then builds a URL without one.
		return StringUtils.notEmpty(header) ? header : request.getServerName();
	}
	
	public static Locale getLocale(){
		return getLocale(Locale.getDefault());
	}
	
	public static Locale getLocale(Locale defaultLocale){
		// 语言
		return getLocale(getRequest(),defaultLocale);
	}
	
	public static void clearServletContext(){
		// Empties this thread's map, which drops the stored request and response and every cached
		// value. This must run before a reused thread serves another request.
		servletContext.get().clear();
	}
	
	/**
	 * 获取请求中使用的语言，如果未获取到，则返回默认语言
	 * 
	 * @param request
	 * @param defaultLocale
	 * @return
	 */
	public static Locale getLocale(HttpServletRequest request, Locale defaultLocale) {
		// 语言
		Locale locale = (Locale)servletContext.get().get(I18N_SESSION_KEY);
		// A locale already cached on this thread, whether from an earlier lookup or from
		// setLocale, takes priority over the session and request.
		if (locale != null)
			return locale;
		try {
			// The session comes from this thread's stored request via getSession, while the
			// request argument goes to the provider.
			HttpSession session = getSession(false);
			locale = servletProvider.getLocale(session, request);
			if (locale != null)
				return locale;
			return defaultLocale;
		} finally {
			// Only a provider result is cached. The default is returned without caching, so a
			// later call with another default still gets that default.
			if (locale != null) {
				servletContext.get().put(I18N_SESSION_KEY, locale);
			}
		}
	}

	/**
	 * 用户手动选择语言，session和cookie都要写入
	 * 
	 * @param locale
	 */
	public static void setLocale(Locale locale) {
		// A null request makes the overload below create the session from this thread's stored
		// request.
		setLocale(null,getResponse(),locale);
	}
	
	/**
	 * 用户手动选择语言，session和cookie都要写入
	 * 
	 * @param request
	 * @param response
	 * @param locale
	 */
	public static void setLocale(HttpServletRequest request, HttpServletResponse response,
			Locale locale) {
		// Writes the locale to the thread cache, to the session (created if needed), and to a
		// cookie named LOCALE that lasts 365 days at path "/", so it covers the whole host and not
		// just the context path.
		servletContext.get().put(I18N_SESSION_KEY, locale);
		HttpSession session = (request != null) ? request.getSession(true) : getSession(true);
		if (session != null) {
			session.setAttribute(I18N_SESSION_KEY, locale);
		}
		if (response != null) {
			Cookie cookie = new Cookie(I18N_COOKIE_KEY, locale
					.toString());
			cookie.setMaxAge(COOKIE_MAX_AGE);
			cookie.setPath(PATHS_ROOT);
			response.addCookie(cookie);
		}
	}

	/**
	 * 用于设置http头部不需要缓存
	 * 
	 */
	public static void setNoCache(HttpServletResponse response) {
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "-1");
	}

	/**
	 * Pattern for HTTP date headers. setCache pairs it with Locale.US and GMT so that day and
	 * month names are in English and the time is in GMT.
	 */
	private static final String HttpDateFormat = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

	/**
	 * 用于设置http头部需要缓存,过期时间为xx毫秒
	 * 
	 * @param time
	 */
	public static void setCache(HttpServletResponse response, long time) {
		response.setHeader("Cache-Control", "public");
		// A new SimpleDateFormat is built on every call because its instances must not be shared
		// between request threads.
		SimpleDateFormat format = new SimpleDateFormat(HttpDateFormat, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		// time is in milliseconds from now, so 3600000 sets Expires one hour ahead.
		response.setHeader("Expires", format.format(new Date(System.currentTimeMillis() + time)));
	}

	/**
	 * 
	 * 响应头支持IE的P3P跨站功能
	 * 
	 * @param response
	 */
	public static void enableCrossDomain(HttpServletResponse response) {
		response
				.setHeader("p3p",
						"CP=\"ALL IND DSP COR ADM CONo CUR CUSo IVAo IVDo PSA PSD TAI TELo OUR SAMo CNT COM INT NAV ONL PHY PRE PUR UNI\"");
	}

	public static void updateSessionAccessTime(HttpSession session) {
		// This method and the two below delegate to the provider chosen at class load, so their
		// behaviour depends on which container was detected.
		servletProvider.updateSessionAccessTime(session);
	}
	
	public static boolean isSessionValid(HttpSession session){
		return servletProvider.isSessionValid(session);
	}
	
	public static HttpSession forceCreateNewSession(HttpServletRequest request){
		return servletProvider.forceCreateNewSession(request);
	}
	
}
