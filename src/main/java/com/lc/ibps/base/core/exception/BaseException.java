/*
 * An unchecked exception that carries an int status code alongside its message, so callers can
 * throw StateEnum codes directly or wrap other failures while keeping a code.
 */
package com.lc.ibps.base.core.exception;

/**
 * 带状态码的业务异常
 */
public class BaseException extends RuntimeException {

	/**
	 * Fixed so that serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = -5874516405395727164L;

	/**
	 * 未知异常的状态码
	 */
	private static final int UNKNOWN_CODE = 500;

	/**
	 * Set once by every constructor: it is either the caller's code or, when wrapping, a code
	 * taken from the cause.
	 */
	private final int code;

	public BaseException(int code, String message) {
		super(message);
		this.code = code;
	}

	public BaseException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	/**
	 * @param args 已格式化进message的参数
	 */
	public BaseException(int code, String message, Object... args) {
		// The args are not used here, so the message must already be formatted, for example by
		// passing a StateEnum text through String.format before calling.
		this(code, message);
	}

	/**
	 * 包装异常，原异常为BaseException时沿用其状态码
	 */
	public BaseException(Throwable cause) {
		super(cause);
		// A wrapped BaseException keeps its own code, for example 6010004 stays 6010004; any other
		// cause, such as an IllegalStateException, gets 500.
		this.code = cause instanceof BaseException ? ((BaseException) cause).getCode() : UNKNOWN_CODE;
	}

	public int getCode() {
		return code;
	}
}
