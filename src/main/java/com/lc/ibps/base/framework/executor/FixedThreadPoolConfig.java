/*
 * Registers the bean fixedThreadPoolExecutorDefault without any condition; ExecutorServiceFactory
 * uses it when no dynamic default pool is found. It reads the same com.lc.ibps.threadpool.default
 * properties as the dynamic default pool.
 */
package com.lc.ibps.base.framework.executor;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.executor.CustomThreadPoolExecutor;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

@Configuration
public class FixedThreadPoolConfig {

	private static Logger LOGGER = LoggerFactory.getLogger(FixedThreadPoolConfig.class);

	@Value("${spring.application.name}")
	private String applicationName;
	
	@Value("${com.lc.ibps.threadpool.default.core-size:32}")
	private int defaultCoreSize;
	
	@Value("${com.lc.ibps.threadpool.default.maximum-size:1024}")
	private int defaultMaximumSize;
	
	@Value("${com.lc.ibps.threadpool.default.keep-alive-time:360000}")
	private long defaultKeepAliveTime;

	/**
	 * 默认的线程池配置
	 *
	 * @return ThreadPoolExecutor
	 */
	@Bean("fixedThreadPoolExecutorDefault")
	public ThreadPoolExecutor fixedThreadPoolExecutorDefault() {
		String threadPoolId = StringUtil.build("executor-service-thread-pool-default-", applicationName);
		
		if(LOGGER.isInfoEnabled())
			LOGGER.info("Creating threadPoolId => {}", threadPoolId);
		
		ThreadFactory threadFactory = new CustomizableThreadFactory(threadPoolId);
        // Defaults give 32 core and 1024 maximum threads, and threads above core end after 360000
        // ms (six minutes) idle. The SynchronousQueue holds nothing, so a task arriving while 1024
        // threads are busy is rejected by the JDK default AbortPolicy.
        return CustomThreadPoolExecutor.create(new ThreadPoolExecutor(defaultCoreSize, defaultMaximumSize, defaultKeepAliveTime, TimeUnit.MILLISECONDS,
                new SynchronousQueue(), threadFactory));
	}
}
