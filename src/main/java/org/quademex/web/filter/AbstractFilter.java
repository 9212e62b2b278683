/*
 * Base for servlet filters that decide per request whether to act, using sets of file extensions
 * and excluded path prefixes. The default init fills the three sets from the "include-types",
 * "exclude-types" and "exclude-paths" init parameters. Subclasses then ask includeExtension,
 * excludeExtension or isSkip, or replace the sets in their own init. The sets start empty, so
 * before init no extension matches and no path is skipped. handleException is the shared error
 * exit: it logs the remark and answers with a 500.
 */
package org.quademex.web.filter;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quademex.core.util.StringUtils;
import org.quademex.web.ServletConstants;
import org.quademex.web.ServletUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网关过滤器继承此类<br>
 * 
 */
public abstract class AbstractFilter extends ServletUtils implements
		Filter,ServletConstants {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * 指定需要包含的文件类型
	 */
	protected Set<String> includeFileTypes = Collections.emptySet();

	/**
	 * 指定需要排除的文件类型
	 */
	protected Set<String> excludeFileTypes = Collections.emptySet();
	
	/**
	 * 路径为/开头的排除根路径或全路径
	 */
	protected Set<String> excludePath = Collections.emptySet();

	/**
	 * 匹配请求的文件扩展名是否包含在指定集合
	 * 
	 * @param request
	 * @return
	 */
	protected final boolean includeExtension(HttpServletRequest request) {
		// Returns true only when the request has a non-empty extension and that extension is in
		// includeFileTypes.
		return matchExtension(request, includeFileTypes);
	}

	/**
	 * 匹配请求的文件扩展名是否不包含在指定集合
	 * 
	 * @param request
	 * @return
	 */
	protected final boolean excludeExtension(HttpServletRequest request) {
		return matchExtension(request, excludeFileTypes);
	}

	/**
	 * 匹配路径，判断是否跳过处理<br>
	 * 优先判断是否包含在扩展名包含集中<br>
	 * 其次判断是否包含在扩展名不包含集中<br>
	 * 最后判断是否包含在路径不包含集中<br>
	 * 如果在不包含集中，通过startWith判断<br>
	 * 
	 * @param uri
	 * @return
	 */
	protected final boolean isSkip(String uri) {		
		// Order matters: an extension in includeFileTypes returns false before excludePath is
		// consulted, so an included type is never skipped, even under an excluded path.
		String ext = pathExtension(uri);
		if (StringUtils.notEmpty(ext)) {
			if(includeFileTypes.contains(ext)){
				return false;
			}else if(excludeFileTypes.contains(ext)){
				return true;
			}
		}
		// The exact match is tried first, then each entry as a prefix; with excludePath
		// {"/static"}, "/static/x" is skipped by the loop.
		boolean skip = excludePath.contains(uri);
		if(skip){
			return true;
		}
		for(String path : excludePath){			
			if(uri.startsWith(path)){
				return true;
			}
		}
		return false;
	}

	protected final boolean matchExtension(HttpServletRequest request,
			Set<String> set) {
		String extension = pathExtension(request);
		// An empty or missing extension never matches, so a request with no extension is outside
		// both the include and exclude sets.
		if (StringUtils.notEmpty(extension) && set.contains(extension)) {
			return true;
		}
		return false;
	}

	/**
	 * 错误处理
	 * 
	 * @param response
	 * @param ex
	 * @param remark
	 * @throws IOException
	 */
	protected void handleException(HttpServletResponse response, Exception ex,
			String remark) throws IOException {
		logger.error(remark, ex);
		// The client gets only the fixed status text; the exception and the remark go to the log
		// alone.
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				"Internal Server Error");
	}

	/**
	 * No resources are held, so there is nothing to release.
	 */
	@Override
	public void destroy() {

	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Any parameter may be absent; each set is still replaced by whatever StringUtils.toSet
		// gives for its value.
		String includeTypes = filterConfig.getInitParameter("include-types");
		String excludeTypes = filterConfig.getInitParameter("exclude-types");
		String excludePaths = filterConfig.getInitParameter("exclude-paths");
		
		includeFileTypes = StringUtils.toSet(includeTypes);
		excludeFileTypes = StringUtils.toSet(excludeTypes);
		excludePath = StringUtils.toSet(excludePaths);
		
		if (logger.isInfoEnabled()) {
			logger.info(
					"Filter {} include file types: {}, exclude file types: {}, exclude path: {}",
					filterConfig.getFilterName(), 
					StringUtils.toString(includeFileTypes),
					StringUtils.toString(excludeFileTypes),
					StringUtils.toString(excludePath));
		}
	}

}
