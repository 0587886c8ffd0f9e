/*
 * Runs a service that supplies a CurrentContext and a data log service, then exercises the library
 * from main. With the web layer off, it prints two string ids and one long id, runs two tasks on a
 * MultiTaskExecutor and prints their results. It then publishes a DataLogEvent comparing two
 * Orders, which the data log service prints. TokenContext stores the access token per thread.
 */
package com.lc.ibps.example;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.framework.data.logger.annotations.Table;
import com.lc.ibps.base.framework.data.logger.event.DataLogEvent;
import com.lc.ibps.base.framework.data.logger.event.DataLogModel;
import com.lc.ibps.base.framework.data.logger.service.IDataLogOperationService;
import com.lc.ibps.base.framework.executor.MultiTaskExecutor;
import com.lc.ibps.base.framework.id.UniqueIdUtil;

import io.swagger.annotations.ApiModelProperty;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.elasticsearch.ElasticsearchDataAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * A service using the library: it hands in a CurrentContext and a defaultDataLogOperationService,
 * then uses ids, a MultiTaskExecutor and the data change log. Needs Redis on localhost:6379.
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps", exclude = ElasticsearchDataAutoConfiguration.class)
public class ExampleApplication {

	/**
	 * The one key under which setCurrentAccessToken stores the token and getCurrentAccessToken
	 * reads it.
	 */
	private static final String TOKEN_KEY = "accessToken";

	/**
	 * The service's CurrentContext: the access token is kept in the thread's ThreadContextUtil.
	 */
	public static class TokenContext implements CurrentContext {
		@Override
		public void setCurrentAccessToken(String accessToken) {
			ThreadContextUtil.put(TOKEN_KEY, accessToken);
		}

		@Override
		public String getCurrentAccessToken() {
			return ThreadContextUtil.get(TOKEN_KEY);
		}

		@Override
		public void cleanAll() {
			// Clears every ThreadContextUtil entry on the thread, not just the token.
			ThreadContextUtil.cleanAll();
		}
	}

	@Bean
	public CurrentContext currentContext() {
		return new TokenContext();
	}

	/**
	 * The lambda receives each data log model and prints its unique value followed by its changes.
	 */
	@Bean("defaultDataLogOperationService")
	public IDataLogOperationService defaultDataLogOperationService() {
		return model -> System.out.println("Data log of " + model.getUniqueValue() + ": " + model.getChanges());
	}

	@Table(name = "t_order", value = "订单")
	public static class Order {
		@ApiModelProperty("主键")
		private String id;
		@ApiModelProperty("名称")
		private String name;

		public Order(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	public static void main(String[] args) throws Exception {
		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
				.web(WebApplicationType.NONE)
				.properties("spring.application.name=ibps-example", "com.lc.data.log.enabled=true")
				.run(args)) {
			// Two string ids and one long id. The test expects all three to be plain digits.
			System.out.println("Ids: " + UniqueIdUtil.getId() + ", " + UniqueIdUtil.getId() + ", " + UniqueIdUtil.getUId());

			MultiTaskExecutor executor = new MultiTaskExecutor("example");
			executor.addTask("sum", () -> 1 + 2);
			executor.addTask("thread", () -> Thread.currentThread().getName());
			executor.start();
			System.out.println("Tasks ok: " + executor.waitForTasks() + ", results: " + executor.getResults());

			DataLogModel model = new DataLogModel();
			// "id" names the property whose value identifies the record, so the printed line reads
			// "Data log of 1".
			model.setUnique("id");
			// The two Orders differ only in name, so name is the only field that changed.
			model.setOldObject(new Order("1", "old name"));
			model.setNewObject(new Order("1", "new name"));
			// The event is published inside the try block, while the context is still open.
			context.publishEvent(new DataLogEvent(model));
		}
	}
}
