/*
 * Registers up to two hippo4j dynamic thread pools as Spring beans, and only when
 * spring.dynamic.thread-pool.enable is true; each pool also needs its own flag (hystrix-enable,
 * tp-default-enable). Both pools are built the same way from injected sizes: no work queue, abort
 * on saturation, and a decorator that calls CustomThreadPoolExecutor.clear after every task.
 * ExecutorServiceFactory looks up the pool named dynamicThreadPoolExecutorDefault first, so
 * enabling it takes precedence over fixedThreadPoolExecutorDefault.
 */
package com.lc.ibps.base.framework.executor;

import cn.hippo4j.core.executor.DynamicThreadPool;
import cn.hippo4j.core.executor.support.ThreadPoolBuilder;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.executor.CustomThreadPoolExecutor;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(prefix = "spring.dynamic.thread-pool", name = "enable", havingValue = "true", matchIfMissing = false)
public class DynamicThreadPoolConfig {

	private static Logger LOGGER = LoggerFactory.getLogger(DynamicThreadPoolConfig.class);

	@Value("${spring.application.name}")
	private String applicationName;

	@Value("${hystrix.threadpool.default.coreSize:128}")
	private int hystrixCoreSize;
	@Value("${hystrix.threadpool.default.maximumSize:256}")
	private int hystrixMaximumSize;
	/**
	 * Keep-alive values are read as milliseconds, so the default 360000 equals six minutes.
	 */
	@Value("${hystrix.threadpool.default.keepAliveTime:360000}")
	private long hystrixKeepAliveTime;

	@Value("${com.lc.ibps.threadpool.default.core-size:32}")
	private int defaultCoreSize;
	@Value("${com.lc.ibps.threadpool.default.maximum-size:1024}")
	private int defaultMaximumSize;
	@Value("${com.lc.ibps.threadpool.default.keep-alive-time:360000}")
	private long defaultKeepAliveTime;

	
	@Bean("hystrixDynamicThreadPoolExecutor")
    @DynamicThreadPool
    @ConditionalOnProperty(prefix = "spring.dynamic.thread-pool", name = "hystrix-enable", havingValue = "true", matchIfMissing = false)
    public ThreadPoolExecutor hystrixDynamicThreadPoolExecutor() {
		// The id is built from a fixed prefix and spring.application.name and also serves as the
		// thread-name prefix, which keeps the pools of different applications apart.
		String threadPoolId = StringUtil.build("hystrix-thread-pool-", applicationName);
		if(LOGGER.isInfoEnabled())
			LOGGER.info("Creating threadPoolId => {}", threadPoolId);

		return ThreadPoolBuilder.builder()
				.threadFactory(threadPoolId)
				.threadPoolId(threadPoolId)
				.corePoolSize(hystrixCoreSize)
				.maxPoolNum(hystrixMaximumSize)
				.workQueue(new SynchronousQueue<>())
				.rejected(new ThreadPoolExecutor.AbortPolicy())
				.keepAliveTime(hystrixKeepAliveTime, TimeUnit.MILLISECONDS)
				.awaitTerminationMillis(5000L)
				.taskDecorator(task -> () -> {
					try {
						task.run();
					} finally {
						CustomThreadPoolExecutor.clear();
					}
				})
				.dynamicPool()
				.build();
    }

	@Bean("dynamicThreadPoolExecutorDefault")
    @DynamicThreadPool
    @ConditionalOnProperty(prefix = "spring.dynamic.thread-pool", name = "tp-default-enable", havingValue = "true", matchIfMissing = false)
    public ThreadPoolExecutor dynamicThreadPoolExecutorDefault() {
		String threadPoolId = StringUtil.build("executor-service-factory-thread-pool-default-", applicationName);
		if(LOGGER.isInfoEnabled())
			LOGGER.info("Creating threadPoolId => {}", threadPoolId);

		return ThreadPoolBuilder.builder()
				.threadFactory(threadPoolId)
				.threadPoolId(threadPoolId)
				.corePoolSize(defaultCoreSize)
				.maxPoolNum(defaultMaximumSize)
				.workQueue(new SynchronousQueue<>())
				.rejected(new ThreadPoolExecutor.AbortPolicy())
				.keepAliveTime(defaultKeepAliveTime, TimeUnit.MILLISECONDS)
				.awaitTerminationMillis(5000L)
				.taskDecorator(task -> () -> {
					try {
						task.run();
					} finally {
						CustomThreadPoolExecutor.clear();
					}
				})
				.dynamicPool()
				.build();
    }
}
