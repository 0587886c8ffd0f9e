/*
 * Pairs a Future with its task name and caches the first outcome, the result on success or the
 * cause on failure, so later calls neither wait nor log again.
 */
package com.lc.ibps.base.framework.executor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Future Wrapper
 */
public class FutureWrapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(FutureWrapper.class);
    /**
     * 任务名称
     */
    private String taskName;
    /**
     * Future Task
     */
    private Future<?> future;
    /**
     * Future的结果
     */
    private Object ret;
    /**
     * Future执行任务的异常
     */
    private Throwable cause;


    public FutureWrapper(String taskName, Future<?> future) {
        this.taskName = taskName;
        this.future = future;
    }

    public Future<?> getFuture() {
        return future;
    }

    public String getTaskName() {
        return taskName;
    }

    public Object getRet() {
        return ret;
    }

    public Throwable getCause() {
        return cause;
    }

    /**
     * 获取结果成功，没异常表示成功
     * @return
     */
    public boolean isOk() {
        safeGet();
        return cause == null;
    }

    /**
     * 安全的获取结果，不抛出异常
     * @param <T>
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T extends Object> T safeGet() {
        // A task that returned null leaves both fields null, so each call asks the future again,
        // which is immediate once it has finished.
        if (ret != null) {
            return (T) ret;
        }
        if (cause != null) {
            return null;
        }
        try {
            ret = future.get();
            return (T) ret;
        } catch (InterruptedException e) {
            cause = e;
            // The interruption is stored as the cause, so isOk stays false and later calls return
            // null without waiting; the interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // The task's own exception is unwrapped from the ExecutionException. A cancelled
            // future throws CancellationException, which is not caught here.
            cause = e.getCause();
            LOGGER.error("{} occured an exception:{}", taskName, cause.getMessage(), cause);
        }
        return null;
    }

}
