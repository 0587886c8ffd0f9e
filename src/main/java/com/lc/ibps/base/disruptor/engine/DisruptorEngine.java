/*
 * Runs submitted work on a single background thread through an LMAX Disruptor ring buffer.
 * publishEvent copies a model's log context, function and input into a preallocated ring slot.
 * handle then restores that log context, applies the function, and empties the slot. The bean
 * exists only when com.lc.disruptor.enabled is "true", and isDisruptorInvoke lets callers check
 * that same switch before calling publishEvent.
 */
package com.lc.ibps.base.disruptor.engine;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.stereotype.Component;

/**
 * Disruptor引擎：事件放入环形队列，在引擎线程上恢复日志上下文并执行。
 */
@Component
@ConditionalOnProperty(prefix = "com.lc.disruptor", name = "enabled", havingValue = "true")
public class DisruptorEngine implements DisposableBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(DisruptorEngine.class);

	/**
	 * The Disruptor requires the ring size to be a power of two, and 1024 meets that requirement.
	 */
	private static final int BUFFER_SIZE = 1024;

	private final Disruptor<DisruptorModel<Object>> disruptor;

	public DisruptorEngine() {
		// MULTI lets several threads publish at once, and the blocking wait strategy makes the
		// consumer thread sleep instead of spin while the ring is empty.
		disruptor = new Disruptor<>(DisruptorModel::new, BUFFER_SIZE, new CustomizableThreadFactory("disruptor-engine-"),
				ProducerType.MULTI, new BlockingWaitStrategy());
		// Only one handler is registered, so events are applied one at a time on a single engine
		// thread, in publish order.
		disruptor.handleEventsWith((event, sequence, endOfBatch) -> handle(event));
		// The engine starts during construction, so events can be published as soon as the bean
		// exists.
		disruptor.start();
	}

	/**
	 * 是否启用Disruptor执行
	 */
	public static boolean isDisruptorInvoke() {
		// Reads the same property that gates the bean and falls back to false when unset or when
		// AppUtil holds no context.
		return AppUtil.getProperty("com.lc.disruptor.enabled", Boolean.class, false);
	}

	@SuppressWarnings("unchecked")
	public <T> void publishEvent(DisruptorModel<T> model) {
		// The translator copies the three fields into a reused ring slot instead of storing the
		// caller's model, and the unchecked casts let one ring of Object-typed slots serve every
		// T.
		disruptor.getRingBuffer().publishEvent((event, sequence, source) -> {
			event.setContext(source.getContext());
			event.setExecution((Function<Object, Void>) source.getExecution());
			event.setExecutionInput(source.getExecutionInput());
		}, (DisruptorModel<Object>) model);
	}

	private void handle(DisruptorModel<Object> event) {
		try {
			// Restoring the publisher's MDC makes log lines written by the work carry the caller's
			// log context.
			LogUtil.setMDC(event.getContext());
			event.getExecution().apply(event.getExecutionInput());
		} catch (RuntimeException e) {
			// Catching here keeps a RuntimeException from the work from reaching the Disruptor's
			// exception handling, so later events are still processed.
			LOGGER.error("Disruptor event failed: {}", e.getMessage(), e);
		} finally {
			// Clearing the MDC and nulling the slot fields stops one event's context from leaking
			// into the next event, and stops the slot holding references until the ring wraps
			// around.
			LogUtil.setMDC(null);
			event.setContext(null);
			event.setExecution(null);
			event.setExecutionInput(null);
		}
	}

	@Override
	public void destroy() {
		// shutdown waits until the published events have been processed before it halts the engine
		// thread.
		disruptor.shutdown();
	}
}
