/*
 * Hands out executors and prefers Spring-registered pools over new ones.
 * getDefaultSharedExecutorService tries the bean dynamicThreadPoolExecutorDefault and falls back
 * to fixedThreadPoolExecutorDefault. Every createFixedExecutorService overload funnels into the
 * three-argument one, which also returns the dynamic pool when present and otherwise builds a new
 * pool. Overloads taking ICalculateThreadSize resolve the size through CalculateThreadSizeUtil,
 * and those without a keep-alive use 30 seconds.
 */
package com.lc.ibps.base.framework.executor;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.executor.CustomThreadPoolExecutor;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * 创建线程资源的工厂类，避免多出创建
 *
 */
public class ExecutorServiceFactory {

	/**
	 * 获取共享的线程池，在未配置第三方线程池执行器的情况下会返回默认的ExecutorService的实例.
	 *
	 * @param defaultExecutorService the default executor service
	 * @return 返回共享线程池
	 */
	public static ExecutorService getSharedExecutorService(ExecutorService defaultExecutorService) {
		// The caller's executor is returned only when the shared lookup gives null; whenever a
		// shared pool exists, the argument is ignored.
		return Optional.ofNullable(getDefaultSharedExecutorService()).orElse(defaultExecutorService);
	}

	/**
	 * 获取默认的线程执行器
	 * @return 线程执行器
     */
	public static ExecutorService getDefaultSharedExecutorService() {
		ExecutorService threadPoolExecutor = AppUtil.getBean("dynamicThreadPoolExecutorDefault");
		// When the dynamic pool lookup gives an empty result per BeanUtils.isNotEmpty, the fixed
		// pool bean is returned instead.
		if (BeanUtils.isNotEmpty(threadPoolExecutor)) {
			return threadPoolExecutor;
		}
		return AppUtil.getBean("fixedThreadPoolExecutorDefault");
	}


    public static ExecutorService createFixedExecutorService(ICalculateThreadSize calculateThreadSize) {
        return createFixedExecutorService(CalculateThreadSizeUtil.calculate(calculateThreadSize));
    }

    public static ExecutorService createFixedExecutorService(int threadSize) {
        return createFixedExecutorService(ExecutorServiceFactory.class.getSimpleName() + "-DefaultThread-", threadSize, 30L);
    }

    public static ExecutorService createFixedExecutorService(ICalculateThreadSize calculateThreadSize, long keepAliveSeconds) {
        return createFixedExecutorService(CalculateThreadSizeUtil.calculate(calculateThreadSize), keepAliveSeconds);
    }

    public static ExecutorService createFixedExecutorService(int threadSize, long keepAliveSeconds) {
        return createFixedExecutorService(ExecutorServiceFactory.class.getSimpleName() + "-DefaultThread-", threadSize, keepAliveSeconds);
    }

    public static ExecutorService createFixedExecutorService(String threadNamePrefix, ICalculateThreadSize calculateThreadSize, long keepAliveSeconds) {
        return createFixedExecutorService(threadNamePrefix, CalculateThreadSizeUtil.calculate(calculateThreadSize), keepAliveSeconds);
    }

    /**
     * 创建默认的线程执行器
     * @param threadNamePrefix 线程名称前缀
     * @param threadSize 线程数量
     * @param keepAliveSeconds 线程存活时间
     * @return 线程执行器
     */
    public static ExecutorService createFixedExecutorService(String threadNamePrefix, int threadSize, long keepAliveSeconds) {
		//优先获取动态线程池
		ExecutorService threadPoolExecutor = AppUtil.getBean("dynamicThreadPoolExecutorDefault");
		// A shared dynamic pool is returned as is, so the prefix, size and keep-alive arguments
		// then have no effect, and shutting down the result shuts down that shared bean.
		if (BeanUtils.isNotEmpty(threadPoolExecutor)) {
			return threadPoolExecutor;
		}
        // With a core size of 0 and a SynchronousQueue, each submit reuses an idle thread or
        // starts a new one, up to threadSize. Idle threads end after keepAliveSeconds, and since
        // no handler is given, the JDK default AbortPolicy rejects any task beyond that.
        return CustomThreadPoolExecutor.create(new ThreadPoolExecutor(0, threadSize, keepAliveSeconds, TimeUnit.SECONDS, new SynchronousQueue(),
				new CustomizableThreadFactory(threadNamePrefix)));
	}
}
