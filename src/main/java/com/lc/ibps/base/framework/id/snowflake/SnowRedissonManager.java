/*
 * Gives access to a per-application Redisson map that holds SnowIdDto values keyed by Integer.
 */
package com.lc.ibps.base.framework.id.snowflake;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.Map;

import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;

public class SnowRedissonManager {
    private static final String SNOW = "lc.snow.map";
    @Autowired(required = false)
    private RedissonClient redissonClient;



    public SnowRedissonManager(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    public Map<Integer,SnowIdDto> getMap(String appName) {
        // Map name is SNOW, a dot and the application name, so each application gets its own map;
        // a null redissonClient makes this throw NullPointerException.
        return redissonClient.getMap(StringUtil.build(SnowRedissonManager.SNOW, ".", appName));
    }


}
