/*
 * Keeps a separate key-value map for each thread, created on first use and dropped by cleanAll,
 * for values such as an access token.
 */
package com.lc.ibps.base.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程上下文存储，保存当前线程的上下文值(如访问令牌)
 */
public class ThreadContextUtil {

	/**
	 * withInitial means that get never sees a null map, because each thread gets a new empty
	 * HashMap on its first access.
	 */
	private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

	public static void put(String key, Object value) {
		CONTEXT.get().put(key, value);
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(String key) {
		// The cast is unchecked, so a type mismatch surfaces as ClassCastException at the caller's
		// assignment, and a missing key gives null.
		return (T) CONTEXT.get().get(key);
	}

	/**
	 * 清空当前线程的上下文
	 */
	public static void cleanAll() {
		// remove discards the map, so the next access on this thread starts with a fresh empty
		// map.
		CONTEXT.remove();
	}
}
