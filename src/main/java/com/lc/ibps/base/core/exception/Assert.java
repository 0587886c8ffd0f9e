package com.lc.ibps.base.core.exception;

/**
 * 断言，不满足时抛出带状态码的BaseException
 */
public class Assert {

	public static void isTrue(boolean expression, String message, int code, Object... args) {
		if (!expression) {
			throw new BaseException(code, String.format(message, args));
		}
	}

	public static void notNull(Object object, String message, int code) {
		if (object == null) {
			throw new BaseException(code, message);
		}
	}
}
