/*
 * Generates numeric snowflake ids through an IdWorker whose worker and datacenter ids come either
 * from a Redis-backed calculation or from properties. The worker is built during bean
 * initialisation, or lazily on first use if it is still absent. reInit replaces it with explicit
 * ids. String ids are the decimal text of the numeric id.
 */
package com.lc.ibps.base.framework.id.snowflake;

import com.lc.ibps.api.base.id.IdGenerator;
import com.lc.ibps.base.core.util.AppUtil;

import java.io.Serializable;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 
 * 默认的IdWorker。
 *         
 */
public class DefaultIdGenerator implements IdGenerator, InitializingBean, Serializable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultIdGenerator.class);
    private static final long serialVersionUID = 3405824291434808429L;

    private IdWorker idWorker;

    @Lazy
    @Resource
    private RedisTemplate  redisTemplate;
    @Lazy
    @Resource
    private SnowRedissonManager snowRedissonManager;
    @Override
    public String getId() {
        return  getUId().toString();
    }

    /**
     * 获取生成ID。
     *
     */
    @Override
    public Long getUId() {
        // Lazy path covers calls made before afterPropertiesSet has run.
        if (idWorker == null) {
            init();
        }
        return  idWorker.nextId();
    }

    /**
     * 获取 IdWorker
     *
     */
    public IdWorker getIdWorker() {
        return idWorker;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        init();
        SnowWorkerCalculator.autoReviewSnowIdDto();
    }

    public void reInit(long workerId, long datacenterId) {
        // Replaces the worker outright; the next getUId call draws from the new instance.
        idWorker = new IdWorker(workerId, datacenterId);
    }

    private void init() {
        // Strategy defaults to "property"; only "redis1.2", in any letter case, selects the Redis
        // calculation, and every other value falls to the property branch.
        String snowflakeStrategy =AppUtil.getProperty("id.snowflake.strategy", "property");
        if("redis1.2".equalsIgnoreCase(snowflakeStrategy)){
            SnowIdDto  snowIdDto = SnowWorkerCalculator.calculateDataIdAndWorkId1_2(snowRedissonManager, AppUtil.getApplicationName());
            idWorker = new IdWorker(snowIdDto.getWorkerId(), snowIdDto.getDataCenterId());
        }else {
            // Both ids default to 0, so unconfigured nodes share worker 0 and datacenter 0; a
            // non-numeric value throws NumberFormatException.
            idWorker =  new IdWorker(Long.parseLong(AppUtil.getProperty("id.worker-id", "0")),
                    Long.parseLong(AppUtil.getProperty("id.datacenter-id", "0")));
        }
		LOGGER.info("IdWorker<DatacenterId:{},WorkerId:{}>",idWorker.getDatacenterId(),idWorker.getWorkerId());
    }
}
