/*
 * Turns a user-supplied locale string into a Locale, trying a fallback string when the first one
 * fails.
 */
package org.quademex.core.util;

import java.util.IllformedLocaleException;
import java.util.Locale;

/**
 * 解析语言，例如：zh_CN、zh-CN、en
 * 
 */
public abstract class LocaleParser {

	/**
	 * 解析语言，为空或无法解析时使用缺省值，都无法解析时返回null
	 */
	public static Locale parse(String value, String defaultValue) {
		Locale locale = toLocale(value);
		return locale != null ? locale : toLocale(defaultValue);
	}

	private static Locale toLocale(String value) {
		if (StringUtils.isEmpty(value))
			return null;
		try {
			// Underscores become hyphens, so zh_CN parses as the tag zh-CN. A tag the builder
			// rejects, such as @@, or one with no language, yields null.
			Locale locale = new Locale.Builder().setLanguageTag(value.trim().replace('_', '-')).build();
			return StringUtils.isEmpty(locale.getLanguage()) ? null : locale;
		} catch (IllformedLocaleException ex) {
			return null;
		}
	}
}
