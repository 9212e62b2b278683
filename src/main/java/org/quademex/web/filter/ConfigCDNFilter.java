/*
 * Puts two request attributes on each request: "baseUrl", the site's own base URL, and "cdnUrl", a
 * CDN base chosen by the client's country. The country lookup goes through GeoService. The
 * country-to-host table comes from a properties file, whose "-" key holds the default host. init
 * loads the file and registers a FileWatcher observer that reloads it on create, change or delete.
 * Each reload swaps new volatile values into cdnUrlMap and defaultCdnUrl, and request threads read
 * those values. A request carrying the updateCDNConfig parameter rewrites the file from
 * loadCDNConfigFromRemoteSource instead of going down the chain.
 */
package org.quademex.web.filter;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quademex.core.tool.FileWatcher;
import org.quademex.core.tool.GeoService;
import org.quademex.core.tool.filemonitor.FileListener;
import org.quademex.core.tool.filemonitor.FileObserver;
import org.quademex.core.util.ResourceUtils;
import org.quademex.core.util.StringUtils;
import org.quademex.core.util.TypeConverter;
import org.quademex.web.ServletUtils;

/**
 * 设置CDN资源访问地址<br>
 * 
 */
public class ConfigCDNFilter extends AbstractFilter {

	/**
	 * EL表达式: 自身访问地址
	 */
	public static final String ExprBaseUrl = "baseUrl";
	
	/**
	 * EL表达式: CDN动静分离访问地址
	 */
	public static final String ExprCDNPath = "cdnUrl";
	
	/**
	 * 默认配置文件路径
	 */
	public static final String DefaultCDNConfig = "cdn.prop";
	
	/**
	 * 更新配置请求参数名
	 */
	public static final String UpdateConfigParameter = "updateCDNConfig";
	
	
	/**
	 * CDN配置文件
	 */
	private String configFilePath = DefaultCDNConfig;
	
	/**
	 * CDN映射
	 */
	private volatile Map<String, String> cdnUrlMap = Collections.emptyMap();
	
	/**
	 * 默认CDN路径
	 */
	private volatile String defaultCdnUrl = null;
	
	/**
	 * 检测请求URL协议，自适应https
	 */
	private boolean detectScheme = true;
		
	/**
	 * Casts to the HTTP types and hands off to handleRequest, which subclasses may override.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		
		handleRequest(httpRequest, httpResponse, chain);
	}
	
	protected void handleRequest(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		
		// 更新CDN路径
		boolean update = StringUtils.notEmpty(request.getParameter(UpdateConfigParameter));
		// An update request never reaches the chain. If the loader returns null, neither text nor
		// an error is written.
		if(update){
			try {
				//读取远程配置文件
				Map<String, String> setting = loadCDNConfigFromRemoteSource();
				if(setting != null){
					// configFilePath is absolute after a successful init; otherwise it is the
					// configured path, resolved against the process working directory.
					File cfgFile = new File(configFilePath);				
					updateConfigFile(cfgFile, setting);
					responseText(response, "update CDN config success");
				}
			} catch (Exception ex) {
				handleException(response, ex, "update CDN Config failed");
			}
			return;
		}
		
		try{
			// 根据IP获取CDN访问地址
			String sourceIp = ServletUtils.getRemoteAddr();
			// 自身访问地址
			String selfBaseUrl = ServletUtils.domainBaseUrl(request);
			// baseUrl is set before the CDN URL is built, so it is present even when CDN
			// generation fails.
			request.setAttribute(ExprBaseUrl, selfBaseUrl);
			
			String cdnUrl = generateCdnUrl(request, sourceIp);
			if(StringUtils.notEmpty(cdnUrl)){
				// When detectScheme is on, URLs are stored as "://host". The value from
				// ServletUtils.getScheme is prepended here, so the CDN link follows the current
				// request's scheme.
				if(detectScheme){
					String scheme = ServletUtils.getScheme(request);
					cdnUrl = scheme + cdnUrl;
				}				
			}else{
				// An empty result falls back to the self base URL, which keeps its scheme.
				cdnUrl = selfBaseUrl;
			}
			request.setAttribute(ExprCDNPath, cdnUrl);
			logger.trace("CDN URL {} from {}, Base {}", 
					cdnUrl, sourceIp, selfBaseUrl);
		}catch (Exception ex) {
			handleException(response, ex, "generate CDN URL failed");
		}
		chain.doFilter(request, response);
	}
	
	/**
	 * 从远程源读取配置信息
	 * @return 配置地区和对应CDN地址
	 */
	protected Map<String, String> loadCDNConfigFromRemoteSource(){		
		// Returns null, so the update path does nothing unless a subclass supplies a map of
		// country codes to CDN hosts.
		return null;
	}
	
	/**
	 * 生成CDN URL<br>
	 * 根据URL自动获取版本号<br>
	 * 
	 * @param request
	 * @param sourceIp
	 * @return
	 */
	protected String generateCdnUrl(HttpServletRequest request, String sourceIp){
		// Lookup order: the country's entry, then the "-" default, then the site's own base URL.
		// An empty country code or an empty mapping skips straight to the default.
		String baseUrl = defaultCdnUrl;
		String countryCode = GeoService.getInstance().getCountryCode(sourceIp);
		if(StringUtils.notEmpty(countryCode)){
			String url = cdnUrlMap.get(countryCode);
			if(StringUtils.notEmpty(url)){
				baseUrl = url;
			}
		}
		if(StringUtils.isEmpty(baseUrl)){
			// 未配置缺省CDN地址时使用自身访问地址
			String selfBaseUrl = ServletUtils.domainBaseUrl(request);
			// The scheme is stripped here too, so the prefix added in handleRequest does not
			// double it.
			baseUrl = detectScheme ? removeUrlScheme(selfBaseUrl) : selfBaseUrl;
		}
		String version = findVersion(request);
		if(StringUtils.notEmpty(version)){
			// The folder is appended as is: base "://host" plus folder "/v2" gives "://host/v2".
			return baseUrl + version;
		}
		return baseUrl;
	}
	
	/**
	 * 获取应用版本目录
	 * 
	 * @param request
	 * @return
	 */
	protected String findVersion(HttpServletRequest request){
		return ServletUtils.getRequestUriFolder(request);
	}
	
	/**
	 * 去除URL协议部分
	 * 
	 * @param input
	 * @return
	 */
	protected String removeUrlScheme(String input){		
		if(StringUtils.isEmpty(input)){			
			return "";
		}		
		return input.replaceFirst("https://", "://").replaceFirst("http://", "://");
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// detectScheme keeps its default of true unless the parameter is present. TypeConverter is
		// called with false as the fallback value.
		String isDetectScheme = filterConfig.getInitParameter("detect-scheme");
		if(StringUtils.notEmpty(isDetectScheme)){
			detectScheme = TypeConverter.toBoolean(isDetectScheme, false);
		}
		String filePath = filterConfig.getInitParameter("config-file");
		if(StringUtils.notEmpty(filePath)){
			configFilePath = filePath;
		}
		try {
			// When the file cannot be resolved, no map is loaded and no watcher is registered.
			// Every request then uses the self base URL.
			final File cfgFile = getResourceFile(configFilePath, filterConfig.getServletContext());
			if(cfgFile == null){
				logger.warn("cannot found the CDN config file: {}" , configFilePath);
				return;
			}
			loadConfigFile(cfgFile);
			// The absolute path is stored so later updates and log lines refer to the same file
			// the watcher observes.
			configFilePath = cfgFile.getAbsolutePath();
			
			// All three events reload. On delete, loadConfigFile finds no file and resets
			// cdnUrlMap to empty.
			FileWatcher.getInstance().addObserver(new FileObserver(cfgFile).addListener(new FileListener() {
				
				private static final long serialVersionUID = 5206706452820775956L;

				@Override
				public void onDelete(File file) {
					loadConfigFile(file);
				}
				
				@Override
				public void onCreate(File file) {
					loadConfigFile(file);
				}

				@Override
				public void onChange(File file) {
					loadConfigFile(file);					
				}
			}));
		} catch (Exception ex) {
			logger.warn("config CDN failed", ex);
		}
	}
	
	protected void loadConfigFile(File file) {
		if(!file.exists()){
			logger.info("cannot find CDN setting file: {}", file.getAbsoluteFile());
			cdnUrlMap = Collections.emptyMap();
			return;
		}
		InputStream in = null;
		Reader reader = null;
		try {
			in = new FileInputStream(file);
			reader = new InputStreamReader(in, Charsets.UTF_8);
			Properties prop = new Properties();
			prop.load(reader);
			Map<String, String> map = new HashMap<String, String>();
			Enumeration<?> e = prop.propertyNames();
			while(e.hasMoreElements()){
				String key = (String)e.nextElement();
				String value = prop.getProperty(key);
				int len = StringUtils.length(value);
				if( len > 1 && value.charAt(len - 1) == '/' ){
					value = value.substring(0, len - 1);
				}
				// A key may list several codes, which StringUtils.toList splits, and each code
				// gets the same value. Properties gives no order, so a code listed under two keys
				// keeps whichever value is read last.
				List<String> keys = StringUtils.toList(key);
				for(String k : keys){
					map.put(k, value);
				}
			}
			// Schemes are stripped once at load time instead of on every request.
			if(detectScheme){
				ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
				for(Map.Entry<String, String> entry : map.entrySet()){
					String key = entry.getKey();
					String val = entry.getValue();
					builder.put(key, removeUrlScheme(val));
				}
				map = builder.build();
			}
			// The "-" entry is the default host. Without it, defaultCdnUrl becomes "".
			String defaultUrl = map.get("-");
			defaultCdnUrl = StringUtils.notEmpty(defaultUrl) ? defaultUrl : "";
			// The full map is built first and then published in one volatile write. Readers see
			// either the old table or the new one, never a half-built map.
			cdnUrlMap = ImmutableMap.copyOf(map);
			logger.info("load CDN config from {} success: \n\tsetting: {}", 
					this.configFilePath, StringUtils.toString(cdnUrlMap));
		} catch (Exception ex) {
			// On a read or parse failure the previous map and default stay in effect.
			logger.warn("load CDN config file failed", ex);
		}finally{
			ResourceUtils.closeResource(reader);
			ResourceUtils.closeResource(in);
		}
	}
	
	/**
	 * 更新配置文件
	 * 
	 * @param file
	 * @param settingMap
	 * @throws IOException
	 */
	protected void updateConfigFile(File file, Map<String, String> settingMap) throws IOException{
		// The file is overwritten with one "code = domain" line per entry. Entries with an empty
		// key or value are dropped. Nothing is written if the file does not exist.
		if(settingMap == null){
			return;
		}
		if(!file.exists()){
			logger.info("cannot find CDN setting file: {}", file.getAbsoluteFile());
			return;
		}
		StringBuilder buff = new StringBuilder();
		for(Map.Entry<String, String> entry : settingMap.entrySet()){
			String country = entry.getKey();
			String domain = entry.getValue();
			if(StringUtils.notEmpty(domain) 
					&& StringUtils.notEmpty(country)){
				buff.append(country)
						.append(" = ")
						.append(domain)
						.append("\n");
			}
		}
		OutputStream out = null;
		Writer writer = null;
		try {
			out = new FileOutputStream(file);
			writer = new OutputStreamWriter(out, Charsets.UTF_8);
			writer.write(buff.toString());
		} finally {
			ResourceUtils.closeResource(writer);
			ResourceUtils.closeResource(out);
		}
	}
}
