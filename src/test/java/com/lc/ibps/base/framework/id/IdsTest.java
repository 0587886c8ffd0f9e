/*
 * Tests id generation: the default snowflake generator's datacenter and worker bits, the Redis
 * strategy that gives each ip and port its own slot, how SnowIdDto orders and compares,
 * service-supplied generators that replace the default, and IdWorker's argument and clock checks.
 * Each test starts its own TestService context in try-with-resources. The Redis tests name their
 * maps with a nanoTime suffix and delete them at the end, so runs never share slots.
 */
package com.lc.ibps.base.framework.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.id.IdGenerator;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.id.snowflake.DefaultIdGenerator;
import com.lc.ibps.base.framework.id.snowflake.HutoolSnowflakeIdGenerator;
import com.lc.ibps.base.framework.id.snowflake.IdWorker;
import com.lc.ibps.base.framework.id.snowflake.SnowIdDto;
import com.lc.ibps.base.framework.id.snowflake.SnowRedissonManager;
import com.lc.ibps.base.framework.id.snowflake.SnowWorkerCalculator;
import com.lc.ibps.base.framework.request.signature.impl.DefaultRequestSignature;
import com.lc.test.TestService;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.redisson.api.RedissonClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

public class IdsTest {

	/**
	 * Passed as an extra source to TestService.start so the service supplies its own IdGenerator.
	 */
	public static class UuidIds {
		@Bean
		public IdGenerator uuidGenerator() {
			return new UUIDGenerator();
		}
	}

	public static class HutoolIds {
		@Bean
		public IdGenerator hutoolGenerator() {
			return new HutoolSnowflakeIdGenerator();
		}
	}

	@Test
	public void defaultIdsCarryTheConfiguredDatacenterAndWorker() {
		try (ConfigurableApplicationContext context = TestService.start("id.datacenter-id=3", "id.worker-id=5")) {
			assertTrue(context.getBean("idGenerator") instanceof DefaultIdGenerator);
			assertSame(context.getBean(IdGenerator.class), UniqueIdUtil.getIdGenerator());
			// Fetching these beans only checks that they exist, because getBean throws when a bean
			// is absent.
			context.getBean(SnowRedissonManager.class);
			context.getBean(DefaultRequestSignature.class);
			long previous = 0;
			// Over 5000 ids every id must exceed the one before. The datacenter sits in bits 17–21
			// and the worker in bits 12–16, each masked with 31. For example, datacenter 3 and
			// worker 5 contribute 3<<17 = 393216 plus 5<<12 = 20480, which leaves the low 12 bits
			// below them.
			for (int i = 0; i < 5000; i++) {
				long id = UniqueIdUtil.getUId();
				assertTrue(id > previous);
				assertEquals(3, (id >> 17) & 31);
				assertEquals(5, (id >> 12) & 31);
				previous = id;
			}
			// getId returns the decimal string of a later, larger id.
			assertTrue(Long.parseLong(UniqueIdUtil.getId()) > previous);
		}
	}

	@Test
	public void redisStrategyGivesEachIpAndPortItsOwnPair() throws Exception {
		String app = "ibps-test-snow-" + System.nanoTime();
		String[] settings = { "spring.application.name=" + app, "id.snowflake.strategy=redis1.2" };
		try (ConfigurableApplicationContext first = start(settings, "server.port=18081");
				ConfigurableApplicationContext second = start(settings, "server.port=18082")) {
			IdWorker firstWorker = ((DefaultIdGenerator) first.getBean(IdGenerator.class)).getIdWorker();
			IdWorker secondWorker = ((DefaultIdGenerator) second.getBean(IdGenerator.class)).getIdWorker();
			// A slot is datacenter*32 + worker, which ranges over 0–1023. For example, datacenter
			// 1 and worker 4 give slot 36, and the two services must hold different slots.
			assertNotEquals(firstWorker.getDatacenterId() * 32 + firstWorker.getWorkerId(),
					secondWorker.getDatacenterId() * 32 + secondWorker.getWorkerId());

			Map<Integer, SnowIdDto> map = second.getBean(SnowRedissonManager.class).getMap(app);
			assertEquals(2, map.size());
			int slot = (int) (secondWorker.getDatacenterId() * 32 + secondWorker.getWorkerId());
			long claimed = map.get(slot).getTimestamp();
			// After six seconds the slot's timestamp must have moved on, so the service keeps its
			// claim fresh while it runs.
			Thread.sleep(6000);
			assertTrue("the claimed slot is kept fresh", map.get(slot).getTimestamp() > claimed);

			// Restarting on port 18081 must win back the first service's pair without adding a
			// third entry.
			try (ConfigurableApplicationContext again = start(settings, "server.port=18081")) {
				IdWorker againWorker = ((DefaultIdGenerator) again.getBean(IdGenerator.class)).getIdWorker();
				assertEquals(firstWorker.getDatacenterId(), againWorker.getDatacenterId());
				assertEquals(firstWorker.getWorkerId(), againWorker.getWorkerId());
				assertEquals(2, map.size());
			}
			// The map's Redis key is "lc.snow.map." followed by the application name, and it is
			// deleted so later runs start empty.
			second.getBean(RedissonClient.class).getMap("lc.snow.map." + app).delete();
		}
	}

	@Test
	public void calculatorTakesTheLowestFreeSlotElseTheOldest() throws Exception {
		try (ConfigurableApplicationContext context = TestService.start("server.port=18090")) {
			String app = "ibps-test-slots-" + System.nanoTime();
			SnowRedissonManager manager = context.getBean(SnowRedissonManager.class);
			Map<Integer, SnowIdDto> map = manager.getMap(app);
			long now = System.currentTimeMillis();
			// Slots 0, 1 and 3 are taken, so the lowest free slot is 2, which is datacenter 0,
			// worker 2.
			for (int slot : new int[] { 0, 1, 3 }) {
				map.put(slot, new SnowIdDto(now, slot / 32, slot % 32, "10.0.0.1", 8000 + slot));
			}
			SnowIdDto free = SnowWorkerCalculator.calculateDataIdAndWorkId1_2(manager, app);
			assertEquals(0, (int) free.getDataCenterId());
			assertEquals(2, (int) free.getWorkerId());
			assertFalse("a loopback ip is the same on every host", InetAddress.getByName(free.getIp()).isLoopbackAddress());

			// All 1024 slots are taken, and slot 700 is 1000 ms older than the rest, so it is
			// reused: 700/32 = 21 and 700%32 = 28. Its record is rewritten with this service's
			// port, 18090.
			for (int slot = 0; slot < 1024; slot++) {
				map.put(slot, new SnowIdDto(slot == 700 ? now - 1000 : now, slot / 32, slot % 32, "10.0.0.1", 8000 + slot));
			}
			SnowIdDto oldest = SnowWorkerCalculator.calculateDataIdAndWorkId1_2(manager, app);
			assertEquals(700 / 32, (int) oldest.getDataCenterId());
			assertEquals(700 % 32, (int) oldest.getWorkerId());
			assertEquals((Integer) 18090, map.get(700).getPort());
			context.getBean(RedissonClient.class).getMap("lc.snow.map." + app).delete();
		}
	}

	@Test
	public void slotRecordsOrderByTimeAndMatchBySlotAndAddress() {
		// compareTo looks only at the timestamp, so equal timestamps with different workers
		// compare as 0. Equality and hashing use slot and address, so first and same collapse to
		// one set entry. A record without ip and port equals neither way round, and neither does a
		// String.
		SnowIdDto first = new SnowIdDto(1L, 0, 1, "10.0.0.1", 8000);
		SnowIdDto same = new SnowIdDto(2L, 0, 1, "10.0.0.1", 8000);
		assertEquals(0, first.compareTo(new SnowIdDto(1L, 0, 2)));
		assertTrue(first.compareTo(same) < 0 && same.compareTo(first) > 0);
		assertEquals(1, new HashSet<>(Arrays.asList(first, same)).size());
		assertFalse(first.equals(new SnowIdDto(1L, 0, 1)) || new SnowIdDto(1L, 0, 1).equals(first) || first.equals("10.0.0.1"));
	}

	@Test
	public void serviceGeneratorsReplaceTheDefault() {
		// A UUID generator yields 36-character string ids and refuses getUId with
		// ERROR_SYSTEM_UUID_UNSUPPORTED_LONG_TYPE.
		try (ConfigurableApplicationContext context = TestService.start(new Class<?>[] { UuidIds.class })) {
			assertTrue(UniqueIdUtil.getIdGenerator() instanceof UUIDGenerator);
			assertEquals(36, UniqueIdUtil.getId().length());
			try {
				UniqueIdUtil.getUId();
				fail();
			} catch (BaseException e) {
				assertEquals(StateEnum.ERROR_SYSTEM_UUID_UNSUPPORTED_LONG_TYPE.getCode(), e.getCode());
			}
		}
		try (ConfigurableApplicationContext context = TestService.start(new Class<?>[] { HutoolIds.class })) {
			assertTrue(UniqueIdUtil.getIdGenerator() instanceof HutoolSnowflakeIdGenerator);
			assertTrue(UniqueIdUtil.getUId() < UniqueIdUtil.getUId());
		}
	}

	@Test
	public void idWorkerRejectsBadIdsAndABackwardClock() {
		// Both ids must lie in 0–31, so 32 and -1 are rejected.
		for (long[] ids : new long[][] { { 32, 0 }, { 0, 32 }, { -1, 0 } }) {
			try {
				new IdWorker(ids[0], ids[1]);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
		// timeGen moves back one millisecond on each call, so the second nextId sees the clock go
		// backwards and throws IllegalStateException.
		IdWorker backwards = new IdWorker(1, 1) {
			private long time = System.currentTimeMillis();

			@Override
			protected long timeGen() {
				return time--;
			}
		};
		backwards.nextId();
		try {
			backwards.nextId();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	/**
	 * Adds the port setting after the two shared settings.
	 */
	private static ConfigurableApplicationContext start(String[] settings, String port) {
		return TestService.start(settings[0], settings[1], port);
	}
}
