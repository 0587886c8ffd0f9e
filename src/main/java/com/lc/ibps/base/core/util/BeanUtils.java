/*
 * Offers null-safe emptiness checks over strings, collections, maps and arrays, plus a check for
 * class assignability.
 */
package com.lc.ibps.base.core.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 对象判空及类型判断工具
 */
public class BeanUtils {

	/**
	 * 为null、空白字符串、空集合、空Map或空数组时为空
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			// Whitespace-only text counts as empty, so "  " is empty while "a" is not.
			return o.toString().trim().isEmpty();
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		// Any other object, such as the number 0 or an empty custom bean, counts as non-empty.
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * clazz是否为parent或其子类(实现类)
	 */
	public static boolean isInherit(Class<?> clazz, Class<?> parent) {
		// Also returns true when the two classes are the same; for example,
		// isInherit(ArrayList.class, List.class) is true.
		return parent.isAssignableFrom(clazz);
	}
}
