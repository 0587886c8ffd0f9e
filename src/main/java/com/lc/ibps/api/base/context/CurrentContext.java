/*
 * Declares how callers read, set and clear the access token held for the current request, with the
 * implementation supplied as a bean by the using service.
 */
package com.lc.ibps.api.base.context;

/**
 * 当前请求上下文，由使用本库的服务提供实现(Bean)
 */
public interface CurrentContext {

	void setCurrentAccessToken(String accessToken);

	String getCurrentAccessToken();

	/**
	 * 清理当前线程的上下文
	 */
	void cleanAll();
}
