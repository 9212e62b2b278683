/*
 * For the length of the downstream chain, binds the request, response and existing session to
 * ServletUtils and publishes the context path as the "ctx" attribute. The binding is cleared once
 * the chain ends, even when it throws.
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
import javax.servlet.http.HttpSession;

import org.quademex.core.util.StringUtils;
import org.quademex.web.ServletUtils;

/**
 * 请求预处理过滤器<br>
 * 
 */
public class PrepareFilter extends AbstractFilter {

	public static final String ExprContextPath= "ctx";
	
	private String contextPath;
	
	/**
	 * 写入应用路径并初始化请求上下文，请求结束后清理
	 */
	@Override
	public void doFilter(ServletRequest request,
			ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		
		// Passing false means no session is created; httpSession is null when the client has none.
		HttpSession httpSession = httpRequest.getSession(false);
		
		// A configured context-path overrides the one reported by the container.
		String ctx = StringUtils.notEmpty(contextPath) ? 
				contextPath : httpRequest.getContextPath();
		
		// 将应用路径名称写入页面属性
		request.setAttribute(ExprContextPath, ctx);
		
		//初始化工具类
		ServletUtils.setRequest(httpRequest);
		ServletUtils.setResponse(httpResponse);
		ServletUtils.setSession(httpSession);
		
		try{
			chain.doFilter(request, response);
		}finally{
			// This runs in finally, so the binding is cleared even when the chain throws.
			ServletUtils.clearServletContext();
		}		
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {		
		String ctx = filterConfig.getInitParameter("context-path");
		if(StringUtils.notEmpty(ctx)) {
			this.contextPath = ctx;
			logger.info("context path: {}", ctx);
		}
	}
	
}
