/*
 * Generates numeric snowflake ids with Hutool's Snowflake, taking worker and datacenter ids from
 * the id.worker-id and id.datacenter-id properties, which default to 0. The generator is built at
 * bean initialisation, or lazily on first use if still absent.
 */
package com.lc.ibps.base.framework.id.snowflake;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.IdUtil;

import com.lc.ibps.api.base.id.IdGenerator;
import com.lc.ibps.base.core.util.AppUtil;

import java.io.Serializable;

import org.springframework.beans.factory.InitializingBean;

public class HutoolSnowflakeIdGenerator implements IdGenerator, InitializingBean, Serializable {
    private static final long serialVersionUID = 3405824291434808429L;

    private Snowflake snowflake;

	@Override
	public String getId() {
		return getUId().toString();
	}

	/**
	 * 获取生成ID。
	 *
	 */
	@Override
	public Long getUId() {
		if (snowflake == null) {
			init();
		}
		return snowflake.nextId();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		init();
	}

	public void reInit(long workerId, long datacenterId) {
		// Replaces the generator with one using the given ids; createSnowflake takes workerId
		// first, then datacenterId.
		snowflake = IdUtil.createSnowflake(workerId, datacenterId);
	}

	private void init() {
		snowflake = IdUtil.createSnowflake(Long.parseLong(AppUtil.getProperty("id.worker-id", "0")),
				Long.parseLong(AppUtil.getProperty("id.datacenter-id", "0")));
	}
}
