package com.lc.ibps.base.core.util;

import java.util.ServiceLoader;

/**
 * SPI加载工具
 */
public class SpiServiceUtil {

	public static <T> ServiceLoader<T> loadAll(Class<T> clazz) {
		return ServiceLoader.load(clazz);
	}
}
