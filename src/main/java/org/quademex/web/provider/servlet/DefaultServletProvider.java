/*
 * Resolves a request's client IP and locale, and supplies session and lifecycle hooks with fixed
 * defaults that container-specific subclasses override. getRemoteAddr reads forwarding headers
 * only when IpAddressUtils classes the direct peer as internal, and falls back to the socket
 * address unless a header yields a valid IP. getLocale tries the session, then the i18n cookie,
 * then the request. No state is kept.
 */
package org.quademex.web.provider.servlet;

import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.quademex.core.provider.ProviderConfigurationException;
import org.quademex.core.util.IpAddressUtils;
import org.quademex.core.util.LocaleParser;
import org.quademex.core.util.StringUtils;
import org.quademex.web.ServletConstants;
import org.quademex.web.provider.ServletProvider;

/**
 * Servlet支持类缺省实现类. 可被扩展以支持其他Servlet容器.
 */
public class DefaultServletProvider implements ServletProvider {

    /**
     * 获取远程请求的IP地址.
     */
    @Override
    public String getRemoteAddr(final HttpServletRequest request) {
    	// 只信任本机或内网代理写入的转发头
    	if (!IpAddressUtils.isInternalAddress(request.getRemoteAddr())) return request.getRemoteAddr();
    	// 1.Proxy Server Headers 
    	// HTTP_X_FORWARDED_FOR 
        String ip = request.getHeader("X-Forwarded-For");
        // X-Forwarded-For wins when present; the proxy client headers are read only when it is
        // empty.
        if (!IpAddressUtils.isEmpty(ip)) {
        	//多个逗号分隔
            final String[] multiProxy = StringUtils.toArray(ip,',');
            for (int index = 0; index < multiProxy.length; index++) {
            	final String proxy = multiProxy[index];
            	if (!IpAddressUtils.isIpAddress(proxy)) continue;
                ip = proxy;//使用第一个合法的IP地址
                break;
            }
        } else {
        	// 2.HTTP_PROXY_CLIENT_IP
            ip = request.getHeader("Proxy-Client-IP");
            if (IpAddressUtils.isEmpty(ip)) {
                ip = request.getHeader("WL-Proxy-Client-IP");// 3.HTTP_WL_PROXY_CLIENT_IP
            }
        }
        // A header value that is missing or not a valid IP falls back to the socket address.
        return IpAddressUtils.isIpAddress(ip) ? ip : request.getRemoteAddr();
    }

    /**
     * 依次从会话、Cookie和请求中获取locale.
     */
    @Override
    public Locale getLocale(final HttpSession session, final HttpServletRequest request) {
        // A locale stored in the session takes priority over cookie and request settings.
        Locale locale = (session != null) ? (Locale) session
                .getAttribute(ServletConstants.I18N_SESSION_KEY) : null;

        if (locale != null) return locale;

        if (request != null) {
            final Cookie[] cookies = request.getCookies();
            // HTTP Cookie
            if (cookies != null) {
            	
                for (Cookie item : cookies) {
                	
                    if(ServletConstants.I18N_COOKIE_KEY.equals(item.getName())){
                    	final String value = item.getValue();
                    	// A cookie value that fails to parse is skipped, and later cookies with
                    	// the same name are still tried.
                    	locale = LocaleParser.parse(value,"");//en_US;
                    	if(locale != null){
                    		return locale;
                    	}
                    }
                    
                }
            }
            // 回退到请求中的locale
            return request.getLocale();
        }

        // Reached only when request is null and the session held no locale, so the result is null.
        return locale;
    }

    /**
     * 更新会话最后访问时间
     */
    @Override
    public void updateSessionAccessTime(final HttpSession session) {
    }

    /**
     * Always reports the session as valid, since no container-specific check exists here.
     */
    @Override
    public boolean isSessionValid(final HttpSession session) {
        return true;
    }

    /**
     * Returns null, so callers must cope with no forced session.
     */
    @Override
    public HttpSession forceCreateNewSession(final HttpServletRequest request) {
        return null;
    }

    @Override
    public void initialize() throws ProviderConfigurationException {
    }

    public void destroy() {
    }
}
