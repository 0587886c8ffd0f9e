package com.lc.ibps.base.framework.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lc.test.TestService;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;
import org.redisson.config.SentinelServersConfig;
import org.redisson.config.SingleServerConfig;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;

public class RedissonConfigTest {

	@Test
	public void standaloneClientTalksToRedis() {
		try (ConfigurableApplicationContext context = TestService.start("spring.redis.host=127.0.0.1", "spring.redis.database=2",
				"spring.redis.timeout=2500ms", "spring.redis.jedis.pool.enabled=true")) {
			SingleServerConfig server = context.getBean(Config.class).useSingleServer();
			assertEquals("redis://127.0.0.1:6379", server.getAddress());
			assertEquals(2, server.getDatabase());
			assertEquals(2500, server.getTimeout());
			assertNull(server.getPassword());
			assertEquals("the pool's default min-idle and max-wait keep ours", Arrays.asList(5, 3000),
					Arrays.asList(server.getConnectionMinimumIdleSize(), server.getIdleConnectionTimeout()));

			RBucket<String> bucket = context.getBean(RedissonClient.class).getBucket("ibps-test-bucket");
			bucket.set("value");
			assertEquals("value", bucket.getAndDelete());
		}
	}

	@Test
	public void standaloneFromUrl() {
		RedisProperties properties = new RedisProperties();
		properties.setUrl("redis://user:secret@redis.example:6390");
		SingleServerConfig server = build(properties).useSingleServer();
		assertEquals("redis://redis.example:6390", server.getAddress());
		assertEquals("secret", server.getPassword());
	}

	@Test
	public void sentinelCarriesMasterNodesPasswordsAndJedisPool() {
		RedisProperties properties = new RedisProperties();
		properties.setSentinel(new RedisProperties.Sentinel());
		properties.getSentinel().setMaster("mymaster");
		properties.getSentinel().setNodes(Arrays.asList("127.0.0.1:26379", "127.0.0.1:26380"));
		properties.getSentinel().setPassword("sentinel-secret");
		properties.setPassword("master-secret");
		properties.setDatabase(4);
		properties.getJedis().getPool().setEnabled(true);
		properties.getJedis().getPool().setMaxActive(20);
		properties.getJedis().getPool().setMinIdle(2);
		properties.getJedis().getPool().setMaxWait(Duration.ofMillis(1500));

		SentinelServersConfig sentinel = build(properties).useSentinelServers();
		assertEquals("mymaster", sentinel.getMasterName());
		assertEquals(Arrays.asList("redis://127.0.0.1:26379", "redis://127.0.0.1:26380"), sentinel.getSentinelAddresses());
		assertEquals("sentinel-secret", sentinel.getSentinelPassword());
		assertEquals("master-secret", sentinel.getPassword());
		assertEquals(4, sentinel.getDatabase());
		assertEquals(20, sentinel.getMasterConnectionPoolSize());
		assertEquals(2, sentinel.getMasterConnectionMinimumIdleSize());
		assertEquals(1500, sentinel.getIdleConnectionTimeout());
	}

	@Test
	public void clusterCarriesNodesAndLettucePool() {
		RedisProperties properties = new RedisProperties();
		properties.setCluster(new RedisProperties.Cluster());
		properties.getCluster().setNodes(Arrays.asList("127.0.0.1:7000", "127.0.0.1:7001"));
		properties.getLettuce().getPool().setEnabled(true);
		properties.getLettuce().getPool().setMaxActive(30);
		properties.setTimeout(Duration.ofSeconds(4));

		ClusterServersConfig cluster = build(properties).useClusterServers();
		assertEquals(2, cluster.getNodeAddresses().size());
		assertTrue(cluster.getNodeAddresses().contains("redis://127.0.0.1:7001"));
		assertEquals(30, cluster.getMasterConnectionPoolSize());
		assertEquals("an unbounded max-wait keeps the idle timeout", 3000, cluster.getIdleConnectionTimeout());
		assertEquals(4000, cluster.getTimeout());
		assertNull(cluster.getPassword());
	}

	@Test
	public void sentinelNodeWithoutPortIsRefused() {
		RedisProperties properties = new RedisProperties();
		properties.setSentinel(new RedisProperties.Sentinel());
		properties.getSentinel().setMaster("mymaster");
		properties.getSentinel().setNodes(Arrays.asList("127.0.0.1:"));
		try {
			build(properties);
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().startsWith("Invalid redis sentinel property"));
		}
	}

	private static Config build(RedisProperties properties) {
		DefaultListableBeanFactory none = new DefaultListableBeanFactory();
		return new RedissonConnectionConfiguration(properties, none.getBeanProvider(RedisSentinelConfiguration.class),
				none.getBeanProvider(RedisClusterConfiguration.class)).redissonConfig();
	}
}
