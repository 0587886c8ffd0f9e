/*
 * Holds, for each thread, the current tenant ID, the tenant token, and two ignore flags, each in
 * its own ThreadLocal. Each value can be set and read on its own, and clear resets all four at
 * once.
 */
package com.lc.ibps.base.saas.context;

/**
 * 当前线程的租户上下文
 */
public class TenantContext {

	private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<>();
	private static final ThreadLocal<String> TENANT_TOKEN = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> IGNORE_ALL = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> IGNORE_ONE = new ThreadLocal<>();

	public static String getCurrentTenantId() {
		return TENANT_ID.get();
	}

	public static void setTenantId(String tenantId) {
		TENANT_ID.set(tenantId);
	}

	public static void clearTenantId() {
		TENANT_ID.remove();
	}

	public static String getTenantToken() {
		return TENANT_TOKEN.get();
	}

	public static void setTenantToken(String tenantToken) {
		TENANT_TOKEN.set(tenantToken);
	}

	public static void clearTenantToken() {
		TENANT_TOKEN.remove();
	}

	public static boolean isIgnoreAll() {
		// An unset flag reads as false because Boolean.TRUE.equals(null) is false, and the same
		// holds for isIgnoreOne.
		return Boolean.TRUE.equals(IGNORE_ALL.get());
	}

	public static void setIgnoreAll(boolean ignoreAll) {
		IGNORE_ALL.set(ignoreAll);
	}

	public static boolean isIgnoreOne() {
		return Boolean.TRUE.equals(IGNORE_ONE.get());
	}

	public static void setIgnoreOne(boolean ignoreOne) {
		IGNORE_ONE.set(ignoreOne);
	}

	/**
	 * 清理全部租户上下文
	 */
	public static void clear() {
		// Removing the entries instead of setting them to null frees them for pooled threads,
		// which is what CustomThreadPoolExecutor relies on after each task.
		clearTenantId();
		clearTenantToken();
		IGNORE_ALL.remove();
		IGNORE_ONE.remove();
	}
}
