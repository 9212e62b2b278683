/*
 * Resolves classes and declared methods by name through Spring's ClassUtils.forName, which also
 * accepts primitive names such as long and array forms such as String[]; a null loader means the
 * default class loader.
 */
package org.quademex.core.util;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 类与方法查找工具
 * 
 */
public abstract class ClassUtils {

	/**
	 * 查找类，不存在时返回null
	 */
	public static Class<?> findClass(String className) {
		try {
			return org.springframework.util.ClassUtils.forName(className, null);
		} catch (ClassNotFoundException | LinkageError ex) {
			return null;
		}
	}

	/**
	 * 按签名查找声明的方法，例如：com.example.Foo.bar(long, boolean)
	 */
	public static Method findMethod(String signature) {
		// A signature without '(' makes open -1, and the substring call then throws
		// StringIndexOutOfBoundsException.
		int open = signature.indexOf('(');
		String name = signature.substring(0, open);
		int dot = name.lastIndexOf('.');
		// The text between the first '(' and the last ')' is split on commas with blanks dropped,
		// so 'bar()' gives no types. For example, 'com.example.Foo.bar(long, boolean)' yields
		// class com.example.Foo, method bar and types long and boolean.
		List<String> paramNames = StringUtils.toList(signature.substring(open + 1, signature.lastIndexOf(')')));
		try {
			Class<?>[] paramTypes = new Class<?>[paramNames.size()];
			for (int i = 0; i < paramTypes.length; i++) {
				paramTypes[i] = org.springframework.util.ClassUtils.forName(paramNames.get(i), null);
			}
			// getDeclaredMethod finds only methods declared on that class itself, not inherited
			// ones.
			return org.springframework.util.ClassUtils.forName(name.substring(0, dot), null)
					.getDeclaredMethod(name.substring(dot + 1), paramTypes);
		} catch (ClassNotFoundException | NoSuchMethodException ex) {
			// Unlike findClass, which returns null, a missing class or method here fails loudly.
			throw new IllegalArgumentException("cannot find method " + signature, ex);
		}
	}
}
