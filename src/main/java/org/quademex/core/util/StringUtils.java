/*
 * String helpers that treat null as empty. The split helpers share one Guava Splitter path that
 * trims each item and drops empty ones.
 */
package org.quademex.core.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.base.Splitter;

/**
 * 字符串工具
 * 
 */
public abstract class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean notEmpty(String str) {
		return !isEmpty(str);
	}

	public static int length(String str) {
		return str == null ? 0 : str.length();
	}

	/**
	 * 逗号分隔的字符串转为集合，去除空白和空项
	 */
	public static Set<String> toSet(String str) {
		// LinkedHashSet keeps first-seen order and drops duplicates, so ' a, b,,a ' gives [a, b].
		return new LinkedHashSet<String>(toList(str));
	}

	/**
	 * 逗号分隔的字符串转为列表，去除空白和空项
	 */
	public static List<String> toList(String str) {
		return toList(str, ',');
	}

	/**
	 * 按分隔符拆分为数组，去除空白和空项
	 */
	public static String[] toArray(String str, char separator) {
		return toList(str, separator).toArray(new String[0]);
	}

	private static List<String> toList(String str, char separator) {
		if (isEmpty(str))
			return Collections.emptyList();
		// Null or empty input returns an immutable empty list. The Splitter result is also
		// unmodifiable, so callers must copy it before changing it.
		return Splitter.on(separator).trimResults().omitEmptyStrings().splitToList(str);
	}

	public static String toString(Collection<?> collection) {
		// String.valueOf prints "null" for a null argument rather than throwing.
		return String.valueOf(collection);
	}

	public static String toString(Map<?, ?> map) {
		return String.valueOf(map);
	}
}
