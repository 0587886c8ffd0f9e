/*
 * Turns Spring Boot's Redis settings into a Redisson Config bean. redissonConfig picks one
 * topology in a fixed order: sentinel, then cluster, then standalone. For sentinel and cluster it
 * prefers a configuration bean from the context, and otherwise builds one from RedisProperties.
 * Each create*Config method then maps the chosen configuration onto Redisson, taking pool sizes
 * from an enabled Jedis pool, else an enabled Lettuce pool, else built-in defaults. The command
 * timeout comes from the shared timeout property, and passwords reach the debug log only as
 * asterisks.
 */
package com.lc.ibps.base.framework.config;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;
import org.redisson.config.SentinelServersConfig;
import org.redisson.config.SingleServerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.NamedNode;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.util.StringUtils;

@Configuration
@ConditionalOnClass({ Config.class })
public class RedissonConnectionConfiguration {
	private static final Logger logger = LoggerFactory.getLogger(RedissonConnectionConfiguration.class);

	// Scheme that resolveUrl prepends to every host:port address given to Redisson.
	private static final String REDIS_URL_PREFIX = "redis://";

	private RedisProperties properties;
	private ObjectProvider<RedisSentinelConfiguration> sentinelConfigurationProvider;
	private ObjectProvider<RedisClusterConfiguration> clusterConfigurationProvider;

	// The providers resolve lazily, so when no sentinel or cluster bean exists getIfAvailable
	// returns null instead of failing startup.
	public RedissonConnectionConfiguration(RedisProperties properties,
			ObjectProvider<RedisSentinelConfiguration> sentinelConfigurationProvider,
			ObjectProvider<RedisClusterConfiguration> clusterConfigurationProvider) {
		this.properties = properties;
		this.sentinelConfigurationProvider = sentinelConfigurationProvider;
		this.clusterConfigurationProvider = clusterConfigurationProvider;
	}

	@Bean
	public Config redissonConfig() {
		// Sentinel is tried first, so when both sentinel and cluster settings exist the cluster
		// settings are ignored.
		RedisSentinelConfiguration sentinelConfiguration = tryGetRedisSentinelConfiguration();
		if(sentinelConfiguration != null) {
			return createRedissonSentinelConfig(sentinelConfiguration);
		}

		RedisClusterConfiguration clusterConfiguration = tryGetRedisClusterConfiguration();
		if(clusterConfiguration != null) {
			return createRedissonClusterConfig(clusterConfiguration);
		}

		// Standalone is the fallback and always yields a config, built from the url or the host
		// and port properties.
		RedisStandaloneConfiguration standaloneConfiguration = getStandaloneConfig();
		return createRedissonStandaloneConfig(standaloneConfiguration);
	}

	// Returns null when RedisProperties has no cluster section, which lets redissonConfig fall
	// through to standalone.
	private RedisClusterConfiguration createRedisClusterConfiguration() {
		RedisProperties.Cluster cluster = this.properties.getCluster();
		if(cluster == null) {
			return null;
		}
		RedisClusterConfiguration config = new RedisClusterConfiguration(cluster.getNodes());
		Integer maxRedirects = cluster.getMaxRedirects();
		// Only an explicit maxRedirects is copied; otherwise the RedisClusterConfiguration default
		// stays.
		if(maxRedirects != null) {
			config.setMaxRedirects(maxRedirects);
		}
		final String password = this.properties.getPassword();

		if(logger.isDebugEnabled()) {
			logger.debug("Redis Cluster password is '{}'.", maskPassword(password));
		}
		// A blank password becomes RedisPassword.none(), which createRedissonClusterConfig sees as
		// absent, so Redisson gets no password.
		if(StringUtil.isBlank(password)) {
			config.setPassword(RedisPassword.none());
		} else {
			config.setPassword(RedisPassword.of(password));
		}
		return config;
	}

	// Keeps two passwords apart: the sentinel's own from the sentinel section, and the master's
	// from the top-level password. Each blank one becomes none and is skipped later in
	// createRedissonSentinelConfig.
	private RedisSentinelConfiguration createRedisSentinelConfiguration() {
		RedisProperties.Sentinel sentinel = this.properties.getSentinel();
		if(sentinel == null) {
			return null;
		}
		RedisSentinelConfiguration config = new RedisSentinelConfiguration();
		config.master(sentinel.getMaster());
		config.setSentinels(createSentinels(sentinel));
		final String sentinelPassword = sentinel.getPassword();

		if(logger.isDebugEnabled()) {
			logger.debug("Redis Sentinel password is '{}'.", maskPassword(sentinelPassword));
		}
		if(StringUtil.isBlank(sentinelPassword)) {
			config.setSentinelPassword(RedisPassword.none());
		} else {
			config.setSentinelPassword(RedisPassword.of(sentinelPassword));
		}
		final String password = this.properties.getPassword();
		if(logger.isDebugEnabled()) {
			logger.debug("Redis master password is '{}'.", maskPassword(password));
		}
		if(StringUtil.isBlank(password)) {
			config.setPassword(RedisPassword.none());
		} else {
			config.setPassword(RedisPassword.of(password));
		}
		// The database index is set for sentinel and standalone; the cluster path sets none.
		config.setDatabase(this.properties.getDatabase());
		return config;
	}

	private Config createRedissonClusterConfig(RedisClusterConfiguration redisClusterConfiguration) {
		Set<RedisNode> clusterNodes = redisClusterConfiguration.getClusterNodes();

		String[] addresses = clusterNodes.stream().map(node -> resolveUrl(node)).toArray(len -> new String[len]);

		Config config = new Config();
		// Defaults used when neither pool is enabled: 100 connections, 5 idle, and a 3000 ms idle
		// timeout.
		int maxActive = 100;
		int minIdle = 5;
		int maxWaitMilliSeconds = 3000;

		RedisProperties.Pool jedisPool = this.properties.getJedis().getPool();
		RedisProperties.Pool lettucePool = this.properties.getLettuce().getPool();

		// Jedis wins when both pools are enabled. A pool counts only if it is present and its
		// enabled flag is exactly TRUE, so an unset (null) flag keeps the defaults.
		if(BeanUtils.isNotEmpty(jedisPool) && Boolean.TRUE.equals(jedisPool.getEnabled())) {
			if(logger.isDebugEnabled()) {
				logger.debug("Redis Cluster from jedis.");
			}
			// minIdle and maxWait keep their defaults when 0 or less: minIdle 0 stays 5, and a
			// maxWait of -1 ms stays 3000. maxActive is copied as it is.
			minIdle = jedisPool.getMinIdle() > 0 ? jedisPool.getMinIdle() : minIdle;
			maxActive = jedisPool.getMaxActive();
			// The pool's maxWait is reused as Redisson's idle connection timeout, narrowed from
			// long milliseconds to int.
			maxWaitMilliSeconds = jedisPool.getMaxWait().toMillis() > 0 ? (int) jedisPool.getMaxWait().toMillis() : maxWaitMilliSeconds;
		} else if(BeanUtils.isNotEmpty(lettucePool) && Boolean.TRUE.equals(lettucePool.getEnabled())) {
			if(logger.isDebugEnabled()) {
				logger.debug("Redis Cluster from lettuce.");
			}
			minIdle = lettucePool.getMinIdle() > 0 ? lettucePool.getMinIdle() : minIdle;
			maxActive = lettucePool.getMaxActive();
			maxWaitMilliSeconds = lettucePool.getMaxWait().toMillis() > 0 ? (int) lettucePool.getMaxWait().toMillis() : maxWaitMilliSeconds;
		}

		// The same minIdle and maxActive values size both the master and the slave pools.
		ClusterServersConfig clusterServersConfig = config.useClusterServers()
				.setMasterConnectionMinimumIdleSize(minIdle) // master连接池的最小空闲连接数
				.setSlaveConnectionMinimumIdleSize(minIdle) // slave连接池的最小空闲连接数
				.setMasterConnectionPoolSize(maxActive) // 连接池大小
				.setSlaveConnectionPoolSize(maxActive).setIdleConnectionTimeout(maxWaitMilliSeconds) // 连接空闲超时，单位：毫秒
				.addNodeAddress(addresses);

		if(redisClusterConfiguration.getPassword().isPresent()) {
			// useClusterServers returns the ClusterServersConfig created above, so the password
			// lands on that same object.
			config.useClusterServers().setPassword(new String(redisClusterConfiguration.getPassword().get()));
		}

		// The timeout is set only when configured; otherwise Redisson's own default applies.
		Duration timeout = this.properties.getTimeout();
		if(timeout != null) {
			clusterServersConfig.setTimeout((int) timeout.toMillis());
		}
		return config;
	}

	private Config createRedissonSentinelConfig(RedisSentinelConfiguration redisSentinelConfiguration) {
		NamedNode master = redisSentinelConfiguration.getMaster();
		// Placeholder master name, used only when the sentinel configuration has no master.
		String masterName = "Unknow";
		if(Objects.nonNull(master)) {
			masterName = master.getName();
		}

		Set<RedisNode> sentinels = redisSentinelConfiguration.getSentinels();

		String[] addresses = sentinels.stream().map(node -> resolveUrl(node)).toArray(len -> new String[len]);

		Config config = new Config();

		// 默认值
		int maxActive = 100;
		int minIdle = 5;
		int maxWaitMilliSeconds = 3000;

		RedisProperties.Pool jedisPool = this.properties.getJedis().getPool();
		RedisProperties.Pool lettucePool = this.properties.getLettuce().getPool();
		// Pool selection and defaults follow the same rules as the cluster path: Jedis first, then
		// Lettuce, and values of 0 or less keep the defaults.
		if(BeanUtils.isNotEmpty(jedisPool) && Boolean.TRUE.equals(jedisPool.getEnabled())) {
			if(logger.isDebugEnabled()) {
				logger.debug("Redis Cluster from jedis.");
			}
			minIdle = jedisPool.getMinIdle() > 0 ? jedisPool.getMinIdle() : minIdle;
			maxActive = jedisPool.getMaxActive();
			maxWaitMilliSeconds = jedisPool.getMaxWait().toMillis() > 0 ? (int) jedisPool.getMaxWait().toMillis() : maxWaitMilliSeconds;
		} else if(BeanUtils.isNotEmpty(lettucePool) && Boolean.TRUE.equals(lettucePool.getEnabled())) {
			if(logger.isDebugEnabled()) {
				logger.debug("Redis Cluster from lettuce.");
			}
			minIdle = lettucePool.getMinIdle() > 0 ? lettucePool.getMinIdle() : minIdle;
			maxActive = lettucePool.getMaxActive();
			maxWaitMilliSeconds = lettucePool.getMaxWait().toMillis() > 0 ? (int) lettucePool.getMaxWait().toMillis() : maxWaitMilliSeconds;
		}

		// Unlike the cluster path, this also applies the database index carried by the sentinel
		// configuration.
		SentinelServersConfig sentinelServersConfig = config.useSentinelServers().setMasterName(masterName).setMasterConnectionMinimumIdleSize(minIdle) // master连接池的最小空闲连接数
				.setSlaveConnectionMinimumIdleSize(minIdle) // slave连接池的最小空闲连接数
				.setMasterConnectionPoolSize(maxActive) // 连接池大小
				.setSlaveConnectionPoolSize(maxActive).setIdleConnectionTimeout(maxWaitMilliSeconds) // 连接空闲超时，单位：毫秒
				.setDatabase(redisSentinelConfiguration.getDatabase()).addSentinelAddress(addresses);

		// The sentinel password authenticates to the sentinels, and the password below
		// authenticates to the master and replicas; each is set only when present.
		if(redisSentinelConfiguration.getSentinelPassword().isPresent()) {
			config.useSentinelServers().setSentinelPassword(new String(redisSentinelConfiguration.getSentinelPassword().get()));
		}
		if(redisSentinelConfiguration.getPassword().isPresent()) {
			config.useSentinelServers().setPassword(new String(redisSentinelConfiguration.getPassword().get()));
		}

		// Turns off Redisson's sentinel list check, which is on by default.
		config.useSentinelServers().setCheckSentinelsList(false);
		Duration timeout = this.properties.getTimeout();
		if(timeout != null) {
			sentinelServersConfig.setTimeout((int) timeout.toMillis());
		}
		return config;
	}

	private Config createRedissonStandaloneConfig(RedisStandaloneConfiguration redisStandaloneConfiguration) {
		RedisNode node = new RedisNode(redisStandaloneConfiguration.getHostName(), redisStandaloneConfiguration.getPort());

		Config config = new Config();
		int maxActive = 100;
		int minIdle = 5;
		int maxWaitMilliSeconds = 3000;

		RedisProperties.Pool jedisPool = this.properties.getJedis().getPool();
		RedisProperties.Pool lettucePool = this.properties.getLettuce().getPool();
		// Same pool selection as the other two modes; the chosen values size the single connection
		// pool.
		if(BeanUtils.isNotEmpty(jedisPool) && Boolean.TRUE.equals(jedisPool.getEnabled())) {
			if(logger.isDebugEnabled()) {
				logger.debug("Redis Cluster from jedis.");
			}
			minIdle = jedisPool.getMinIdle() > 0 ? jedisPool.getMinIdle() : minIdle;
			maxActive = jedisPool.getMaxActive();
			maxWaitMilliSeconds = jedisPool.getMaxWait().toMillis() > 0 ? (int) jedisPool.getMaxWait().toMillis() : maxWaitMilliSeconds;
		} else if(BeanUtils.isNotEmpty(lettucePool) && Boolean.TRUE.equals(lettucePool.getEnabled())) {
			if(logger.isDebugEnabled()) {
				logger.debug("Redis Cluster from lettuce.");
			}
			minIdle = lettucePool.getMinIdle() > 0 ? lettucePool.getMinIdle() : minIdle;
			maxActive = lettucePool.getMaxActive();
			maxWaitMilliSeconds = lettucePool.getMaxWait().toMillis() > 0 ? (int) lettucePool.getMaxWait().toMillis() : maxWaitMilliSeconds;
		}

		SingleServerConfig singleServerConfig = config.useSingleServer().setAddress(resolveUrl(node))
				// 池大小
				.setConnectionPoolSize(maxActive)
				// 最小空闲连接数
				.setConnectionMinimumIdleSize(minIdle)
				// 空闲时间(毫秒)
				.setIdleConnectionTimeout(maxWaitMilliSeconds)

				.setDatabase(redisStandaloneConfiguration.getDatabase());

		// Present only when getStandaloneConfig found a non-blank password, from the url or from
		// the password property.
		if(redisStandaloneConfiguration.getPassword().isPresent()) {
			config.useSingleServer().setPassword(new String(redisStandaloneConfiguration.getPassword().get()));
		}

		Duration timeout = this.properties.getTimeout();
		if(timeout != null) {
			singleServerConfig.setTimeout((int) timeout.toMillis());
		}
		return config;
	}

	// Spring's StringUtils.split cuts at the first colon only and returns null when there is none,
	// so entries without a colon are skipped quietly. For example, host1:26379 gives
	// RedisNode(host1, 26379), while h:1:2 gives port text 1:2, which fails to parse. Any failure
	// is rethrown as IllegalStateException naming the entry.
	private List<RedisNode> createSentinels(RedisProperties.Sentinel sentinel) {
		List<RedisNode> nodes = new ArrayList<RedisNode>();
		for(String node : sentinel.getNodes()) {
			String[] parts = StringUtils.split(node, ":");
			if(Objects.isNull(parts)) {
				continue;
			}
			try {
				Assert.isTrue(parts.length == 2, StateEnum.ERROR_MUST_DEFINED_HOST_POST.getText(), StateEnum.ERROR_MUST_DEFINED_HOST_POST.getCode());

				nodes.add(new RedisNode(parts[0], Integer.valueOf(parts[1])));
			} catch (RuntimeException ex) {
				throw new IllegalStateException("Invalid redis sentinel property '" + node + "'", ex);
			}
		}
		return nodes;
	}

	// A non-blank url property overrides host, port and password; the database index always comes
	// from the database property. A url without a port yields -1 from URI.getPort.
	private RedisStandaloneConfiguration getStandaloneConfig() {
		RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
		if(StringUtils.hasText(this.properties.getUrl())) {
			ConnectionInfo connectionInfo = parseUrl(this.properties.getUrl());
			config.setHostName(connectionInfo.getHostName());
			config.setPort(connectionInfo.getPort());
			String password = connectionInfo.getPassword();
			if(logger.isDebugEnabled()) {
				logger.debug("Redis Standalone password is '{}'.", maskPassword(password));
			}
			if(StringUtil.isBlank(password)) {
				config.setPassword(RedisPassword.none());
			} else {
				config.setPassword(RedisPassword.of(password));
			}
		} else {
			config.setHostName(this.properties.getHost());
			config.setPort(this.properties.getPort());
			final String password = this.properties.getPassword();
			if(logger.isDebugEnabled()) {
				logger.debug("Redis Standalone password is '{}'.", maskPassword(password));
			}
			if(StringUtil.isBlank(password)) {
				config.setPassword(RedisPassword.none());
			} else {
				config.setPassword(RedisPassword.of(password));
			}
		}
		config.setDatabase(this.properties.getDatabase());
		return config;
	}

	private ConnectionInfo parseUrl(String url) {
		try {
			URI uri = new URI(url);
			String password = null;
			if(uri.getUserInfo() != null) {
				password = uri.getUserInfo();
				int index = password.indexOf(':');
				if(index >= 0) {
					password = password.substring(index + 1);
				}
			}
			return new ConnectionInfo(uri, password);
		} catch (URISyntaxException ex) {
			throw new IllegalArgumentException("Malformed url '" + url + "'", ex);
		}
	}

	// A RedisClusterConfiguration bean takes precedence; the properties are read only when none is
	// defined.
	private RedisClusterConfiguration tryGetRedisClusterConfiguration() {
		// 优先用容器中的
		RedisClusterConfiguration redisClusterConfiguration = this.clusterConfigurationProvider.getIfAvailable();
		if(redisClusterConfiguration == null) {
			redisClusterConfiguration = createRedisClusterConfiguration();
		}
		return redisClusterConfiguration;
	}

	// A RedisSentinelConfiguration bean takes precedence; the properties are read only when none
	// is defined.
	private RedisSentinelConfiguration tryGetRedisSentinelConfiguration() {
		// 优先用容器中的
		RedisSentinelConfiguration redisSentinelConfiguration = this.sentinelConfigurationProvider.getIfAvailable();
		if(redisSentinelConfiguration == null) {
			redisSentinelConfiguration = createRedisSentinelConfiguration();
		}
		return redisSentinelConfiguration;
	}

	// Holds the parsed url so that host and port come straight from URI, while the password is
	// extracted separately by parseUrl.
	private static class ConnectionInfo {

		private final URI uri;

		private final String password;

		public ConnectionInfo(URI uri, String password) {
			this.uri = uri;
			this.password = password;
		}

		public String getHostName() {
			return this.uri.getHost();
		}

		public String getPassword() {
			return this.password;
		}

		public int getPort() {
			return this.uri.getPort();
		}
	}

	private static String resolveUrl(RedisNode node) {
		return StringUtil.build(REDIS_URL_PREFIX, node.asString());
	}

	// Returns one asterisk per character, so only the length shows, e.g. abc becomes ***. A blank
	// or null password gives an empty string.
	private String maskPassword(final String password) {
		if(StringUtil.isBlank(password)) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < password.length(); i++) {
			builder.append("*");
		}
		return builder.toString();
	}
}
