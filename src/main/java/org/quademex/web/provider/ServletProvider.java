/*
 * Interface over container-specific request and session operations, implemented for example by
 * DefaultServletProvider; initialize reports bad setup through the checked
 * ProviderConfigurationException.
 */
package org.quademex.web.provider;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.quademex.core.provider.ProviderConfigurationException;

/**
 * Servlet容器支持接口
 */
public interface ServletProvider {

	String getRemoteAddr(HttpServletRequest request);

	Locale getLocale(HttpSession session, HttpServletRequest request);

	void updateSessionAccessTime(HttpSession session);

	boolean isSessionValid(HttpSession session);

	HttpSession forceCreateNewSession(HttpServletRequest request);

	void initialize() throws ProviderConfigurationException;
}
