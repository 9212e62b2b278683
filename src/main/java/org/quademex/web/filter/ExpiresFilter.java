/*
 * Sets response cache headers by request extension. Types listed in cache-file-types get a cache
 * header with the configured lifetime, and types in no-cache-file-types get no-cache headers. All
 * other requests are left untouched. The chain always continues.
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

import org.quademex.core.util.StringUtils;
import org.quademex.core.util.TypeConverter;
import org.quademex.web.ServletUtils;

/**
 * 缓存管理过滤器<br><br>
 * 
 */
public class ExpiresFilter extends AbstractFilter {

	/**
	 * One year in milliseconds: 365 × 24 × 60 × 60 × 1000 = 31,536,000,000. The long literals keep
	 * the product from overflowing int.
	 */
	public static final long DEFAULT_CACHE_TIME = 365L * 24L * 60L * 60L * 1000L;

	private long cacheTime;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		String ext = pathExtension(httpRequest);
		//指定需要缓存的文件后缀名，优先判断
		boolean needCache = includeFileTypes.contains(ext);
		if(needCache){
			ServletUtils.setCache(httpResponse, cacheTime);
		}else{		
			//指定不需要缓存的文件后缀名，其次判断
			boolean noCache =  excludeFileTypes.contains(ext);
			if (noCache) {
				ServletUtils.setNoCache(httpResponse);
			}
		}
		chain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String cacheFileSuffixs = filterConfig.getInitParameter("cache-file-types");
		String noCacheFileSuffixs = filterConfig.getInitParameter("no-cache-file-types");
		String cacheTimeString = filterConfig.getInitParameter("cache-time");
		includeFileTypes = StringUtils.toSet(cacheFileSuffixs);
		excludeFileTypes = StringUtils.toSet(noCacheFileSuffixs);
		cacheTime = TypeConverter.toLong(cacheTimeString, DEFAULT_CACHE_TIME);
		if (logger.isInfoEnabled()) {
			logger.info(
					"cache file types: {}, no cache file types: {}, cache time: {}",
					StringUtils.toString(includeFileTypes),
					StringUtils.toString(excludeFileTypes),
					cacheTime);
		}
	}

}
