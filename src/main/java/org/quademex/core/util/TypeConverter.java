/*
 * Parses configuration strings leniently: the value is trimmed first, and bad input gives the
 * default.
 */
package org.quademex.core.util;

/**
 * 类型转换工具，为空或无法转换时返回缺省值
 * 
 */
public abstract class TypeConverter {

	public static boolean toBoolean(String value, boolean defaultValue) {
		if (StringUtils.isEmpty(value))
			return defaultValue;
		value = value.trim();
		// Only true or false, in any letter case, are recognised; yes or 1 fall back to the
		// default.
		if ("true".equalsIgnoreCase(value))
			return true;
		if ("false".equalsIgnoreCase(value))
			return false;
		return defaultValue;
	}

	public static long toLong(String value, long defaultValue) {
		if (StringUtils.isEmpty(value))
			return defaultValue;
		try {
			// Non-numeric or overflowing text, such as ' 12x', gives the default.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}
}
