/*
 * Registers the framework's core beans unless the com.lc.db.id.enabled property is set to
 * something other than true. It supplies a default ID generator only when no other IdGenerator
 * bean exists, a SnowRedissonManager built on the context's RedissonClient, and a UniqueIdUtil
 * wired with whichever IdGenerator the context resolves. It also registers a request signature
 * component, and creates the default generator only after the appUtil and redisTemplate beans.
 */
package com.lc.ibps.base.framework.config;

import com.lc.ibps.api.base.id.IdGenerator;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.id.snowflake.DefaultIdGenerator;
import com.lc.ibps.base.framework.id.snowflake.SnowRedissonManager;
import com.lc.ibps.base.framework.request.signature.impl.DefaultRequestSignature;

import org.redisson.api.RedissonClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;

@Configuration
// 没有配置这个属性，也需要启用
@ConditionalOnProperty(prefix = "com.lc.db.id",name = "enabled", havingValue = "true", matchIfMissing = true)
public class BaseFrameworkConfigure {

	/**
	 * 容器中没有IdGenerator时提供默认实现.
	 */
	@Bean
	@DependsOn({ "appUtil","redisTemplate" })
	@ConditionalOnMissingBean(IdGenerator.class)
	public IdGenerator idGenerator() {
		return new DefaultIdGenerator();
	}

	/**
	 * 存在RedissonClient时创建
	 */
	@Bean
	@Primary
	@ConditionalOnClass(RedissonClient.class)
	public SnowRedissonManager snowRedissonManager(RedissonClient redissonClient){
		// Marked primary, so this instance wins when several SnowRedissonManager beans exist; it
		// needs a RedissonClient bean, such as the one RedissonClientConfiguratiuon creates.
		return new SnowRedissonManager(redissonClient);
	}
	
	@Bean
	public UniqueIdUtil uniqueIdUtil(IdGenerator idGenerator){
		UniqueIdUtil uniqueIdUtil = new UniqueIdUtil();
		// Receives whichever IdGenerator bean the context resolved, so defining a custom generator
		// also changes what this util is given.
		uniqueIdUtil.setIdGenerator(idGenerator);
		return uniqueIdUtil;
	}

	@Bean
	public DefaultRequestSignature defaultRequestSignature() {
		return new DefaultRequestSignature();
	}
}
