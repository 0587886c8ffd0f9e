/*
 * Tests MultiTaskExecutor, CountDownLatchExecutor and ExecutorServiceFactory against one service
 * that TestService starts per class with the thread maximum set to 7. Context-passing tests set
 * the caller's MDC trace id, tenant id and token, access token and request with setCallerContext.
 * They add tasks and then clear that context before start, so whatever a task sees must have been
 * taken before start. SEE_CONTEXT is the probe task. Later probes on the same pool check that
 * workers keep nothing afterwards. Tests that close the shared context start it again in a finally
 * block, so the tests that follow still find its beans and currentContext.
 */
package com.lc.ibps.base.framework.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.executor.CustomThreadPoolExecutor;
import com.lc.ibps.base.framework.executor.concurrent.CountDownLatchExecutor;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.test.TestService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.MDC;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.mock.web.MockHttpServletRequest;

public class ExecutorsTest {

	/**
	 * Reassigned each time startService runs, including the restarts inside tests.
	 */
	private static ConfigurableApplicationContext context;
	/**
	 * The TokenContext bean from TestService, which keeps the access token in ThreadContextUtil.
	 */
	private static CurrentContext currentContext;

	@BeforeClass
	public static void startService() {
		context = TestService.start("com.lc.thread.size.max=7");
		currentContext = context.getBean(CurrentContext.class);
	}

	@AfterClass
	public static void stopService() {
		context.close();
	}

	/** What a task sees of the caller's context: MDC, tenant id, tenant token, access token, request. */
	private static final Callable<List<Object>> SEE_CONTEXT = () -> Arrays.asList(MDC.get("traceId"), TenantContext.getCurrentTenantId(),
			TenantContext.getTenantToken(), currentContext.getCurrentAccessToken(), RequestContextHolder.getRequestAttributes(),
			Thread.currentThread().getName());

	@Test
	public void tasksRunOnTheSharedPoolWithTheCallersContext() {
		RequestAttributes request = new ServletRequestAttributes(new MockHttpServletRequest());
		setCallerContext(request);
		// An executor given only a name is expected to run on the shared default pool, whose
		// thread names start with executor-service-thread-pool-default- followed by the
		// application name ibps-test.
		MultiTaskExecutor executor = new MultiTaskExecutor("context");
		executor.addTask("first", SEE_CONTEXT);
		executor.addTask("second", () -> "two");
		// Clearing here leaves the caller thread empty at start, so the values the task reports
		// can only be those captured before this point.
		clearCallerContext();
		executor.start();

		assertTrue(executor.waitForTasks());
		assertTrue(executor.isDone());
		List<Object> seen = executor.getResult("first");
		// The sixth element, the thread name, varies from run to run and is checked by its prefix
		// instead.
		assertEquals(Arrays.asList("trace-1", "tenant-1", "tenant-token", "access-token", request), seen.subList(0, 5));
		assertTrue(seen.get(5).toString().startsWith("executor-service-thread-pool-default-ibps-test"));
		// Result keys come back in the order the tasks were added.
		assertEquals(Arrays.asList("first", "second"), Arrays.asList(executor.getResults().keySet().toArray()));
		assertEquals("two", executor.getResults().get("second"));
	}

	@Test
	public void theWorkerIsClearedAfterATask() throws Exception {
		ExecutorService pool = ExecutorServiceFactory.createFixedExecutorService("single-", 1, 30L);
		setCallerContext(new ServletRequestAttributes(new MockHttpServletRequest()));
		MultiTaskExecutor carrying = new MultiTaskExecutor(pool);
		carrying.addTask("carry", SEE_CONTEXT);
		clearCallerContext();
		carrying.start();
		carrying.waitForTasks();

		// The pause lets the worker finish what it does after the task before the probe is
		// submitted.
		Thread.sleep(100);
		assertEquals(Arrays.asList(null, null, null, null, null), pool.submit(() -> Arrays.asList(MDC.get("traceId"),
				TenantContext.getCurrentTenantId(), TenantContext.getTenantToken(), currentContext.getCurrentAccessToken(),
				RequestContextHolder.getRequestAttributes())).get());
		pool.shutdown();
	}

	@Test
	public void aFailingTaskLeavesTheOthersTheirResults() {
		MultiTaskExecutor executor = new MultiTaskExecutor("failing");
		executor.addTask("fails", () -> {
			throw new IllegalStateException("boom");
		});
		executor.addTask("works", () -> 42);
		executor.start();
		// waitForTasks reports false when any task fails, yet the task that worked still has its
		// result.
		assertFalse(executor.waitForTasks());
		assertFalse(executor.isOk("fails"));
		assertTrue(executor.isOk("works"));
		// getCause holds a wrapper whose own cause is the exception the task threw.
		assertEquals("boom", executor.getCause("fails").getCause().getMessage());
		assertNull(executor.getCause("works"));
		assertEquals(42, (int) executor.getResult("works"));
		assertNull(executor.getResult("fails"));
	}

	@Test
	public void misuseThrowsWithTheStateCode() {
		MultiTaskExecutor executor = new MultiTaskExecutor("misuse");
		// addTask rejects a null name and a null task, each with its own state code.
		assertCode(StateEnum.ERROR_PARAMETER_TASKNAME_REQUIRED, () -> executor.addTask(null, () -> 1));
		assertCode(StateEnum.ERROR_PARAMETER_TASK_REQUIRED, () -> executor.addTask("task", null));
		executor.addTask("task", () -> 1);
		// Asking for results before start fails, and the message names the executor, here
		// "misuse".
		BaseException notStarted = assertCode(StateEnum.ERROR_DOES_NOT_INVOKE_START_METHOD, executor::getResults);
		assertTrue(notStarted.getMessage().contains("misuse"));
		executor.start();
		// start may be called only once.
		assertCode(StateEnum.ERROR_SYSTEM_TASK_HAS_STARTED, executor::start);
		try {
			// An unknown task name raises IllegalArgumentException rather than a BaseException.
			executor.getResult("unknown");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void awaitTasksRunOnceTheDownTasksAreDone() {
		AtomicInteger done = new AtomicInteger();
		// The latch count of 2 matches the two down tasks. The await task reads done, so a result
		// of 2 shows that it ran after both slowly calls had finished, each of which sleeps 200 ms
		// and then increments. This holds whether the down task was added with addTask or with
		// addCountDownTask.
		CountDownLatchExecutor executor = new CountDownLatchExecutor(new CountDownLatch(2), new Semaphore(0));
		executor.addAwaitTask("await", done::get);
		executor.addTask("down1", () -> slowly(done));
		executor.addCountDownTask("down2", () -> slowly(done));
		executor.start();
		assertTrue(executor.waitForTasks());
		assertEquals(2, (int) executor.getResult("await"));
	}

	@Test
	public void awaitTasksDoNotRunAfterAFailedDownTask() {
		AtomicInteger ran = new AtomicInteger();
		// With a single down task that fails, the await task is reported ok but has a null result,
		// and ran stays 0, so its body never ran.
		CountDownLatchExecutor executor = new CountDownLatchExecutor(new CountDownLatch(1), new Semaphore(0));
		executor.addTask("down", () -> {
			throw new IllegalStateException("down failed");
		});
		executor.addAwaitTask("await", ran::incrementAndGet);
		executor.start();
		assertFalse(executor.isOk("down"));
		assertTrue(executor.isOk("await"));
		assertNull(executor.getResult("await"));
		assertEquals(0, ran.get());
	}

	@Test
	public void factoryPoolsFollowTheSizeAndPrefixGiven() throws Exception {
		// The default shared pool is the Spring bean fixedThreadPoolExecutorDefault.
		assertSame(context.getBean("fixedThreadPoolExecutorDefault"), ExecutorServiceFactory.getDefaultSharedExecutorService());
		// A plain size sets the maximum directly, here 4. A size supplier is asked for its value,
		// here 3. A null supplier falls back to com.lc.thread.size.max, which is 7.
		ThreadPoolExecutor sized = (ThreadPoolExecutor) ExecutorServiceFactory.createFixedExecutorService(4);
		assertEquals(4, sized.getMaximumPoolSize());
		assertEquals(3, ((ThreadPoolExecutor) ExecutorServiceFactory.createFixedExecutorService(() -> 3)).getMaximumPoolSize());
		assertEquals(7, ((ThreadPoolExecutor) ExecutorServiceFactory.createFixedExecutorService(null, 10L)).getMaximumPoolSize());
		// The prefix given names the pool's threads.
		ExecutorService named = ExecutorServiceFactory.createFixedExecutorService("named-", () -> 2, 10L);
		assertTrue(named.submit(() -> Thread.currentThread().getName()).get().startsWith("named-"));
		named.shutdown();
		sized.shutdown();
	}

	@Test
	public void outsideAServiceTheGivenPoolIsShared() {
		// With the service closed, getSharedExecutorService hands back the pool it was given. The
		// finally block starts the service again for the tests that follow.
		context.close();
		try {
			ExecutorService given = Executors.newSingleThreadExecutor();
			assertSame(given, ExecutorServiceFactory.getSharedExecutorService(given));
			given.shutdown();
		} finally {
			startService();
		}
	}

	@Test
	public void dynamicPoolsRunNamedAndClearTheirThreads() throws Exception {
		// A second service with dynamic and hystrix pools turned on. Both default pools are
		// expected to take core size 3 from com.lc.ibps.threadpool.default.core-size, with a
		// keep-alive of 360000 ms.
		try (ConfigurableApplicationContext dynamic = TestService.start("spring.dynamic.thread-pool.enable=true",
				"spring.dynamic.thread-pool.hystrix-enable=true", "spring.dynamic.thread-pool.tp-default-enable=true",
				"hystrix.threadpool.default.coreSize=1", "com.lc.ibps.threadpool.default.core-size=3")) {
			for (String name : new String[] { "fixedThreadPoolExecutorDefault", "dynamicThreadPoolExecutorDefault" }) {
				ThreadPoolExecutor pool = dynamic.getBean(name, ThreadPoolExecutor.class);
				assertEquals(name, Arrays.asList(3, 360000L), Arrays.asList(pool.getCorePoolSize(), pool.getKeepAliveTime(TimeUnit.MILLISECONDS)));
			}
			ThreadPoolExecutor hystrix = dynamic.getBean("hystrixDynamicThreadPoolExecutor", ThreadPoolExecutor.class);
			// With dynamic pools on, the default shared pool and createFixedExecutorService(3)
			// both resolve to the dynamicThreadPoolExecutorDefault bean.
			assertSame(dynamic.getBean("dynamicThreadPoolExecutorDefault"), ExecutorServiceFactory.getDefaultSharedExecutorService());
			assertSame(dynamic.getBean("dynamicThreadPoolExecutorDefault"), ExecutorServiceFactory.createFixedExecutorService(3));

			String thread = hystrix.submit(() -> {
				MDC.put("traceId", "left");
				TenantContext.setTenantId("left");
				ThreadContextUtil.put("key", "left");
				return Thread.currentThread().getName();
			}).get();
			assertTrue(thread.startsWith("hystrix-thread-pool-ibps-test"));
			Thread.sleep(100);
			assertEquals(Arrays.asList(thread, null, null, null), hystrix.submit(() -> Arrays.asList(Thread.currentThread().getName(),
					MDC.get("traceId"), TenantContext.getCurrentTenantId(), ThreadContextUtil.get("key"))).get());
		} finally {
			// The shared service is restarted after the dynamic one closes, so the rest of the
			// class runs against a freshly started context.
			context.close();
			startService();
		}
	}

	/**
	 * Sleeps 200 ms and then returns the incremented count, so the await task's reading shows how
	 * many down tasks finished before it ran.
	 */
	private static int slowly(AtomicInteger done) throws InterruptedException {
		Thread.sleep(200);
		return done.incrementAndGet();
	}

	private static void setCallerContext(RequestAttributes request) {
		MDC.put("traceId", "trace-1");
		TenantContext.setTenantId("tenant-1");
		TenantContext.setTenantToken("tenant-token");
		currentContext.setCurrentAccessToken("access-token");
		RequestContextHolder.setRequestAttributes(request);
	}

	/**
	 * Clears MDC, whatever CustomThreadPoolExecutor.clear resets, and the request attributes, all
	 * on the calling thread only.
	 */
	private static void clearCallerContext() {
		MDC.clear();
		CustomThreadPoolExecutor.clear();
		RequestContextHolder.resetRequestAttributes();
	}

	/**
	 * Runs call and requires a BaseException carrying the code of state, which it returns for
	 * further checks. No exception fails the test with an AssertionError. Any other exception type
	 * propagates.
	 */
	private static BaseException assertCode(StateEnum state, Runnable call) {
		try {
			call.run();
		} catch (BaseException e) {
			assertEquals(state.getCode(), e.getCode());
			return e;
		}
		throw new AssertionError("no BaseException for " + state);
	}
}
