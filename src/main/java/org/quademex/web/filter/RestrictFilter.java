/*
 * Redirects requests from client IPs that the shared RestrictConfigManager rejects to a restrict
 * page. The manager's config is read from a JSON file with a Jackson-based reader set up in init.
 * Paths matched by isSkip, including the restrict page itself, bypass the IP check.
 */
package org.quademex.web.filter;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quademex.core.tool.restrict.RestrictConfig;
import org.quademex.core.tool.restrict.RestrictConfigManager;
import org.quademex.core.tool.restrict.RestrictConfigReader;
import org.quademex.core.util.StringUtils;
import org.quademex.json.JsonEngine;
import org.quademex.json.jackson.JacksonJsonEngine;
import org.quademex.web.ServletUtils;

/**
 * 限制访问IP白名单配置过滤器<br>
 * 
 */
public class RestrictFilter extends AbstractFilter {

	/**
	 * 默认配置文件路径
	 */
	public static final String DefaultRestrictFilePath = "restrict.json";
	
	public static final String defaultRestrictPage = "/restricted/";
	
	/**
	 * 限制配置文件
	 */
	private String restrictFilePath = DefaultRestrictFilePath;
	
	private String restrictPage = defaultRestrictPage;
	
	/**
	 * A process-wide instance. This filter's init replaces its config file and reader, which
	 * affects every other user of the manager.
	 */
	private final RestrictConfigManager configManager = RestrictConfigManager.getInstance();
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		
		String uri = httpRequest.getRequestURI();
		// Skipped paths go straight down the chain with no IP check.
		boolean skip = this.isSkip(uri);
		if(skip){
			chain.doFilter(request, response);
			return;
		}
		// ServletUtils.getRemoteAddr takes no request; it reads state ServletUtils holds, which
		// PrepareFilter sets through setRequest.
		String sourceIP = ServletUtils.getRemoteAddr();
		boolean isAllow = configManager.isAllow(sourceIP);
		if(isAllow){
			chain.doFilter(request, response);
		}else{
			logger.debug("restricted URL {} from {}", uri, sourceIP);
			sendRedirect(httpResponse, restrictPage);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// super.init runs first, but excludePath is replaced below, so any "exclude-paths"
		// parameter has no effect here.
		super.init(filterConfig);
		String page = filterConfig.getInitParameter("restrict-page");
		String file = filterConfig.getInitParameter("restrict-file");
		if(StringUtils.notEmpty(page)){
			restrictPage = page;
		}
		if(StringUtils.notEmpty(file)){
			restrictFilePath = file;
		}
		//去除限制页面URL
		excludePath = ImmutableSet.of(restrictPage);
		try {
			File cfgFile = getResourceFile(restrictFilePath, filterConfig.getServletContext());
			// On a missing file the manager is left without a new config file or reader and is not
			// initialized.
			if(cfgFile == null){
				logger.warn("cannot found the restrict config file: {}" , restrictFilePath);
				return;
			}
			configManager.setConfigFile(cfgFile);
			//自定义配置读取方式
			configManager.setConfigReader(new RestrictConfigReader(){
				@Override
				public RestrictConfig read(File f){
					JsonEngine jsonEngine = new JacksonJsonEngine();
					return jsonEngine.readObject(f, RestrictConfig.class);
				}
			});
			configManager.initialize();
		} catch (Exception ex) {
			logger.warn("config restrict failed", ex);
		}
	}
	
}
