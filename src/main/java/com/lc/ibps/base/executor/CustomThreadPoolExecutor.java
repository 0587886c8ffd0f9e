/*
 * Provides a ThreadPoolExecutor that clears, after each task, the MDC, the tenant context and the
 * ThreadContextUtil map of the worker thread. Because pool threads are reused, this stops one
 * task's context from being seen by the next task that runs on the same thread.
 */
package com.lc.ibps.base.executor;

import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 每个任务执行后清理线程上下文的线程池
 */
public class CustomThreadPoolExecutor extends ThreadPoolExecutor {

	/**
	 * Private, so instances come only from create, which copies an existing pool's settings.
	 */
	private CustomThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
	}

	/**
	 * 按给定线程池的配置创建
	 */
	public static ThreadPoolExecutor create(ThreadPoolExecutor executor) {
		// The keep-alive time is read and passed in nanoseconds so no precision is lost. The
		// queue, thread factory and rejection handler are the same objects that the given executor
		// returned.
		return new CustomThreadPoolExecutor(executor.getCorePoolSize(), executor.getMaximumPoolSize(),
				executor.getKeepAliveTime(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS, executor.getQueue(),
				executor.getThreadFactory(), executor.getRejectedExecutionHandler());
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		// Runs on the worker thread after each task, including when the task threw, in which case
		// t is set.
		super.afterExecute(r, t);
		clear();
	}

	/**
	 * 清理任务遗留在线程上的上下文
	 */
	public static void clear() {
		// Public and static so that code outside this pool can reset the current thread's context
		// the same way.
		LogUtil.setMDC(null);
		TenantContext.clear();
		ThreadContextUtil.cleanAll();
	}
}
