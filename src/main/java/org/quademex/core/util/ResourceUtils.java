/*
 * Closes a resource that may be null and swallows the IOException, so cleanup code doesn't have to
 * handle it.
 */
package org.quademex.core.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * 资源工具
 * 
 */
public abstract class ResourceUtils {

	/**
	 * 静默关闭资源，允许为null
	 */
	public static void closeResource(Closeable resource) {
		if (resource == null)
			return;
		try {
			resource.close();
		} catch (IOException ignore) {
		}
	}
}
