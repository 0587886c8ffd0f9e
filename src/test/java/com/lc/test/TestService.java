package com.lc.test;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.example.ExampleApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.AutoConfigurationExcludeFilter;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.elasticsearch.ElasticsearchDataAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

/**
 * The service that the tests start, outside com.lc.ibps: it scans com.lc.ibps as a service does (leaving out the example,
 * which is a service of its own) and hands in the example's CurrentContext.
 */
@SpringBootConfiguration
@EnableAutoConfiguration(exclude = ElasticsearchDataAutoConfiguration.class)
@ComponentScan(basePackages = "com.lc.ibps", excludeFilters = {
		@ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = ExampleApplication.class),
		@ComponentScan.Filter(type = FilterType.CUSTOM, classes = AutoConfigurationExcludeFilter.class) })
public class TestService {

	@Bean
	public CurrentContext currentContext() {
		// The example's context class is reused here because the scan leaves ExampleApplication
		// out, so its own currentContext bean is never registered.
		return new ExampleApplication.TokenContext();
	}

	/**
	 * Starts the service with the given extra sources (plain classes with @Bean methods) and settings.
	 */
	public static ConfigurableApplicationContext start(Class<?>[] sources, String... properties) {
		List<Class<?>> all = new ArrayList<>();
		// TestService always comes first, so its scan and the auto-configuration apply to every
		// start; the caller's sources are added after it.
		all.add(TestService.class);
		all.addAll(Arrays.asList(sources));
		// These defaults keep the tests' output quiet and give the service its name.
		List<String> settings = new ArrayList<>(Arrays.asList("spring.application.name=ibps-test", "logging.level.root=WARN", "spring.main.banner-mode=off",
				"logging.level.io.netty=OFF", "logging.level.org.redisson=ERROR"));
		// The caller's settings come after the defaults, so they can override a default, for
		// example logging.level.root=DEBUG.
		settings.addAll(Arrays.asList(properties));
		// With web type NONE, no web server is started for the tests.
		return new SpringApplicationBuilder(all.toArray(new Class<?>[0])).web(WebApplicationType.NONE)
				.properties(settings.toArray(new String[0])).run();
	}

	public static ConfigurableApplicationContext start(String... properties) {
		// This overload starts the service with no extra sources, only the given settings.
		return start(new Class<?>[0], properties);
	}
}
