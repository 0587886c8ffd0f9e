/*
 * Provides blank checks that treat null as blank, and concatenation of any objects.
 */
package com.lc.ibps.base.core.util.string;

/**
 * 字符串工具
 */
public class StringUtil {

	public static boolean isBlank(String str) {
		// Trims before testing, so a string of only spaces is blank.
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * 拼接字符串
	 */
	public static String build(Object... objects) {
		StringBuilder builder = new StringBuilder();
		for (Object object : objects) {
			// StringBuilder.append(Object) writes a null element as the text "null", so build("a",
			// null) gives "anull".
			builder.append(object);
		}
		return builder.toString();
	}
}
