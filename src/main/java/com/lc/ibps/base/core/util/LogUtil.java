/*
 * Saves and restores the SLF4J MDC, so that log context can be carried to another thread and
 * cleared there afterwards.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

/**
 * 日志上下文(MDC)工具
 */
public class LogUtil {

	/**
	 * 当前线程MDC的副本
	 */
	public static Map<String, String> getMDC() {
		// May return null when the current thread has no MDC entries, and setMDC accepts that null
		// and treats it as a request to clear.
		return MDC.getCopyOfContextMap();
	}

	/**
	 * 恢复MDC，为null时清空
	 */
	public static void setMDC(Map<String, String> contextMap) {
		if (contextMap == null) {
			MDC.clear();
		} else {
			// Replaces the whole map of the current thread instead of merging into it.
			MDC.setContextMap(contextMap);
		}
	}
}
