/*
 * Abstract IP whitelist filter. Subclasses decide membership in isAllow and may refresh their list
 * in updateConfig. A request carrying updateWhitelistConfig triggers updateConfig and gets a text
 * reply instead of going down the chain. Other requests pass isSkip first, then are allowed
 * through or redirected to the restrict page.
 */
package org.quademex.web.filter;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quademex.core.util.StringUtils;
import org.quademex.web.ServletUtils;

/**
 * 限制访问IP白名单配置过滤器<br>
 * 
 */
public abstract class WhitelistFilter extends AbstractFilter {

	public static final String DefaultRestrictPage = "/restricted/";
	
	public static final String UpdateConfigParameter = "updateWhitelistConfig";
	
	private String restrictPage = DefaultRestrictPage;
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		handleRequest(httpRequest, httpResponse, chain);
	}
	
	protected void handleRequest(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain) throws IOException {
		// 更新白名单
		boolean update = StringUtils.notEmpty(request.getParameter(UpdateConfigParameter));
		// Any request with the parameter takes this branch before the skip and IP checks, and it
		// never reaches the chain.
		if(update){
			try {
				updateConfig();
				responseText(response, "update whitelist config success");
			} catch (Exception ex) {
				handleException(response, ex, "update whitelist config failed");
			}
			return;
		}
		// Exceptions from the IP check and from the downstream chain alike end in
		// handleException's 500 response.
		try{
			String uri = request.getRequestURI();
			boolean skip = this.isSkip(uri);
			if(skip){
				chain.doFilter(request, response);
				return;
			}
			// The address comes from ServletUtils state, which PrepareFilter sets through
			// setRequest.
			String sourceIP = ServletUtils.getRemoteAddr();
			boolean isAllow = isAllow(sourceIP);
			if(isAllow){
				chain.doFilter(request, response);
			}else{
				logger.debug("restricted URL {} from {}", uri, sourceIP);
				sendRedirect(response, restrictPage);
			}
		}catch (Exception ex) {
			handleException(response, ex, "process restrict failed");
		}
	}

	/**
	 * 判断来源IP是否在允许列表中
	 * @param sourceIp
	 * @return
	 */
	protected abstract boolean isAllow(String sourceIp);
	
	/**
	 * 更新白名单配置
	 */
	protected void updateConfig(){
		
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// super.init loads the extension sets, but excludePath is then replaced, so
		// "exclude-paths" is discarded.
		super.init(filterConfig);
		String page = filterConfig.getInitParameter("restrict-page");
		if(StringUtils.notEmpty(page)){
			restrictPage = page;
		}
		//去除限制页面URL
		excludePath = ImmutableSet.of(restrictPage);
	}
	
}
