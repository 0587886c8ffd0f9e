/*
 * Builds the RedissonClient bean from the Config bean when Redisson is on the classpath, and steps
 * aside if a bean named redissonClient is already defined.
 */
package com.lc.ibps.base.framework.config;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(Redisson.class)
public class RedissonClientConfiguratiuon {
	// 容器中没有名为redissonClient的Bean时创建
	@Bean
	@ConditionalOnMissingBean(name = "redissonClient")
	public RedissonClient redissonClient(Config config) {
		// The Config comes from redissonConfig in RedissonConnectionConfiguration, which picks
		// sentinel, cluster or standalone mode.
		return Redisson.create(config);
	}
}
