/*
 * Switches the user's locale from a request parameter, then either redirects back to a referring
 * page on the same site or answers with a short success body. init may rename the locale parameter
 * before any request is served, and doGet and doPost both delegate to process. The locale comes
 * from the parameter, else the request's Accept-Language, else the JVM default, and is stored
 * through ServletUtils.setLocale. Redirect targets must pass isSameSiteUrl.
 */
package org.quademex.web.servlet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quademex.core.util.LocaleParser;
import org.quademex.core.util.StringUtils;
import org.quademex.web.ServletUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 切换语言
 * 
 * <pre>
 	     <servlet>
	        <servlet-name>LocaleServlet</servlet-name>
	        <servlet-class>org.quademex.web.servlet.SetLocaleServlet</servlet-class>
	         <init-param>
	         	<param-name>paramName</param-name> <!-- 参数名称 -->
	        	<param-value>locale</param-value>
	         </init-param>
	    </servlet>
    
	    <servlet-mapping>
	        <servlet-name>LocaleServlet</servlet-name>
	        <url-pattern>/SetLocale/*</url-pattern>
	    </servlet-mapping>
 * </pre>
 * 
 * </p>
 */
public class SetLocaleServlet extends HttpServlet {
	
	private static final long serialVersionUID = 3779530825577578449L;
	
	/** 日志记录器. */
    private static final Logger logger = LoggerFactory.getLogger(SetLocaleServlet.class);
    
    /** 类型参数名称. */
    private static final String PARAM_TYPE = "type";
    
    /** 引用地址参数名称. */
    private static final String PARAM_REF = "refUrl";
    
    /** 缺省参数名称. */
    private static final String DEFAULT_PARAM_NAME = "locale";
    
    /**
     * Set once in init and afterwards only read by process.
     */
    private  String paramName = DEFAULT_PARAM_NAME;

	
    @Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
    	process(req,resp);
	}
    
    @Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
    	process(req, resp);
	}

    /** 初始化. */
    @Override
    public void init() throws ServletException {
    	// 使用参数 例如 locale
        final String param = getInitParameter("paramName");
        // An empty or missing init parameter keeps the default name "locale".
        if (StringUtils.notEmpty(param)) {
        	paramName = param;
        }
        logger.info("parameter name: {}", paramName);
    }

    /** 切换语言.*/
    protected void process(final HttpServletRequest request,
            final HttpServletResponse response) throws IOException {
    	// zh_CN
        final String paramValue = request.getParameter(paramName);
        Locale locale = null;
        if (StringUtils.isEmpty(paramValue)) {//accept-language:zh-CN,zh;q=0.8
            locale = request.getLocale();
        } else {
            // The null default makes an unparseable value fall through to the JVM default below,
            // not to the request's locale.
            locale = LocaleParser.parse(paramValue, null);
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        logger.trace("locale to be set: {}", locale);
        // 切换语言
        ServletUtils.setLocale(request, response, locale);
        final String refUrl = request.getParameter(PARAM_REF);
        // The locale is already stored at this point, so it changes even when the redirect is
        // refused.
        if (StringUtils.notEmpty(refUrl) && isSameSiteUrl(request, refUrl)) {
            response.sendRedirect(refUrl);
            // Returning here skips the body and the cache and cross-domain headers below.
            return;
        }
        // JSON
        final String type = request.getParameter(PARAM_TYPE);
        // type=json selects a JSON body; any other value, or none, gives plain text.
        if ("json".equals(type)) {
            response.getWriter().write("{\"code\": 0, \"msg\": \"success\"}");
        } else {
            response.getWriter().write("success");
        }
        ServletUtils.setNoCache(response);
        ServletUtils.enableCrossDomain(response);
        // Flushing commits the response with the body and headers written above.
        response.flushBuffer();
    }

    /** 判断引用地址是否为本站地址(相对路径或与当前请求同一主机). */
    private static boolean isSameSiteUrl(final HttpServletRequest request, final String url) {
        // Any backslash rejects the URL outright, since browsers may treat a backslash like a
        // slash.
        if (url.indexOf('\\') >= 0) {
            return false;
        }
        try {
            final URI uri = new URI(url);
            // A URL with neither scheme nor authority, such as "/home?x=1", counts as a path on
            // this site; a leading "//" is refused as a protocol-relative form.
            if (uri.getScheme() == null && uri.getRawAuthority() == null) {
                return !url.startsWith("//");
            }
            final String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null
                    && uri.getHost().equalsIgnoreCase(request.getServerName());
        } catch (final URISyntaxException e) {
            // A URL that cannot be parsed is never redirected to.
            return false;
        }
    }
}
