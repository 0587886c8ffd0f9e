/*
 * Holds the Spring ApplicationContext in a static field, so that static methods elsewhere can look
 * up beans and configuration properties. Spring sets the field when it creates this component and
 * clears it on shutdown. Outside that window, each lookup returns null or the caller's default
 * value instead of throwing an exception.
 */
package com.lc.ibps.base.core.util;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring上下文工具，保存ApplicationContext，供静态方法获取Bean和配置。
 */
@Component("appUtil")
public class AppUtil implements ApplicationContextAware, DisposableBean {

	/**
	 * Static so that code outside Spring can reach it, and it is null both before Spring injects
	 * the context and after destroy runs.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	/**
	 * 上下文关闭后不再使用它
	 */
	@Override
	public void destroy() {
		context = null;
	}

	/**
	 * 按名称获取Bean，不存在时返回null
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getBean(String beanName) {
		// Checking containsBean first turns an unknown name into a null return instead of the
		// exception getBean would throw.
		if (context == null || !context.containsBean(beanName)) {
			return null;
		}
		// The cast is unchecked, so a bean of the wrong type fails with ClassCastException at the
		// caller's assignment, not here.
		return (T) context.getBean(beanName);
	}

	/**
	 * 按类型获取Bean，不存在时返回null
	 */
	public static <T> T getBean(Class<T> clazz) {
		if (context == null) {
			return null;
		}
		// getIfAvailable returns null when no bean of that type exists, but it still throws when
		// several beans match and none is primary.
		return context.getBeanProvider(clazz).getIfAvailable();
	}

	public static String getProperty(String key, String defaultValue) {
		if (context == null) {
			return defaultValue;
		}
		// Reads from the Spring Environment, so values can come from any property source it holds,
		// and the default is returned when the key is absent.
		return context.getEnvironment().getProperty(key, defaultValue);
	}

	public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
		if (context == null) {
			return defaultValue;
		}
		// The Environment converts the raw string to targetType, so for example "true" read with
		// Boolean.class becomes Boolean.TRUE.
		return context.getEnvironment().getProperty(key, targetType, defaultValue);
	}

	public static String getApplicationName() {
		// Returns null when the property is unset or when no context is held.
		return getProperty("spring.application.name", null);
	}
}
