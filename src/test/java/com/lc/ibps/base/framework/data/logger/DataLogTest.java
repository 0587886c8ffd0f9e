package com.lc.ibps.base.framework.data.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.disruptor.engine.DisruptorEngine;
import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lc.ibps.base.framework.data.logger.event.DataLogEvent;
import com.lc.ibps.base.framework.data.logger.event.DataLogModel;
import com.lc.ibps.base.framework.data.logger.service.IDataLogOperationService;
import com.lc.ibps.base.framework.data.logger.spi.DefaultDataLogger;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.test.TestService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

public class DataLogTest {

	/** What a logger was given: the model, and the access token, tenant and thread it ran with. */
	static final BlockingQueue<List<Object>> LOGGED = new LinkedBlockingQueue<>();

	static void record(String by, DataLogModel model, CurrentContext currentContext) {
		LOGGED.add(Arrays.asList(by, model, String.valueOf(currentContext.getCurrentAccessToken()), String.valueOf(TenantContext.getCurrentTenantId()),
				Thread.currentThread().getName()));
	}

	public static class DataLogService {
		@Bean("defaultDataLogOperationService")
		public IDataLogOperationService defaultDataLogOperationService(CurrentContext currentContext) {
			return model -> record("service", model, currentContext);
		}
	}

	/** A second IDataLogger, registered in the test's META-INF/services. */
	public static class RecordingDataLogger extends DefaultDataLogger {
		@Override
		public boolean isDefault() {
			return false;
		}

		@Override
		protected void logInternal(DataLogModel model) {
			LOGGED.add(Arrays.asList("spi", model));
		}
	}

	@Before
	public void forget() {
		LOGGED.clear();
	}

	@Test
	public void anEditIsLoggedThroughTheDefaultLogger() {
		try (ConfigurableApplicationContext context = TestService.start(new Class<?>[] { DataLogService.class }, "com.lc.data.log.enabled=true")) {
			DataLogModel model = edit();
			context.publishEvent(new DataLogEvent(model));
			List<Object> logged = LOGGED.poll();
			assertEquals("service", logged.get(0));
			assertSame(model, logged.get(1));
			assertEquals("o1", model.getUniqueValue());
			assertEquals(1, model.getChanges().size());
			assertEquals("second", model.getChanges().get(0).getChangeFieldNewValue());

			model.setSpiClassName(RecordingDataLogger.class.getName());
			context.publishEvent(new DataLogEvent(model));
			assertEquals("spi", LOGGED.poll().get(0));
			model.setSpiClassName("no.such.Logger");
			context.publishEvent(new DataLogEvent(model));
			assertEquals("service", LOGGED.poll().get(0));
		}
	}

	@Test
	public void nothingIsLoggedWhenOffOrWithoutAService() {
		try (ConfigurableApplicationContext context = TestService.start(new Class<?>[] { DataLogService.class })) {
			DataLogModel model = edit();
			context.publishEvent(new DataLogEvent(model));
			assertNull(model.getChanges());
		}
		try (ConfigurableApplicationContext context = TestService.start("com.lc.data.log.enabled=true")) {
			DataLogModel model = edit();
			context.publishEvent(new DataLogEvent(model));
			assertEquals(1, model.getChanges().size());
		}
		assertTrue(LOGGED.isEmpty());
	}

	@Test
	public void throughTheEngineTheModelsTokenAndTenantAreSetThenCleared() throws Exception {
		try (ConfigurableApplicationContext context = TestService.start(new Class<?>[] { DataLogService.class }, "com.lc.data.log.enabled=true",
				"com.lc.disruptor.enabled=true")) {
			DataLogModel model = edit();
			model.setToken("token-1");
			model.setTenantId("tenant-1");
			context.publishEvent(new DataLogEvent(model));
			List<Object> logged = LOGGED.poll(5, TimeUnit.SECONDS);
			assertNotNull(logged);
			assertEquals(Arrays.asList("service", model, "token-1", "tenant-1"), logged.subList(0, 4));
			assertTrue(logged.get(4).toString().startsWith("disruptor-engine-"));

			CurrentContext currentContext = context.getBean(CurrentContext.class);
			DisruptorModel<String> after = new DisruptorModel<>();
			after.setExecution(input -> {
				LOGGED.add(Arrays.asList(input, String.valueOf(currentContext.getCurrentAccessToken()), String.valueOf(TenantContext.getCurrentTenantId())));
				return null;
			});
			after.setExecutionInput("after");
			context.getBean(DisruptorEngine.class).publishEvent(after);
			assertEquals(Arrays.asList("after", "null", "null"), LOGGED.poll(5, TimeUnit.SECONDS));
		}
	}

	private static DataLogModel edit() {
		DataLogModel model = new DataLogModel();
		model.setUnique("id");
		model.setOldObject(new Order("o1", "first", null, null));
		model.setNewObject(new Order("o1", "second", null, null));
		return model;
	}
}
