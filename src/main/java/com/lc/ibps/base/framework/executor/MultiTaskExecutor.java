/*
 * Runs a batch of named tasks in parallel and lets the caller read each outcome by name. addTask
 * registers each task wrapped in a WrappedCallable that carries the caller's request, MDC, tenant
 * and token context, and start submits them all once. Every query method requires start to have
 * run and reads the FutureWrapper stored for each name. Both maps keep registration order, so
 * submission and getResults follow it.
 */
package com.lc.ibps.base.framework.executor;

import com.alibaba.ttl.TtlCallable;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.web.context.request.RequestContextHolder;

/**
 * Multi Task Executor
 * it provides add task, start task, wait for tasks done and get cause, result and is done
 * support translate SLF4J MDC in (ThreadLocal) to worker threads
 */
public class MultiTaskExecutor {

    protected String name = MultiTaskExecutor.class.getSimpleName();
    protected ExecutorService executorService;
    /**
     * Putting a name already present replaces its task but keeps its original position in the
     * LinkedHashMap.
     */
    protected Map<String, Callable<?>> tasks = Collections.synchronizedMap(new LinkedHashMap<>());
    protected Map<String, FutureWrapper> futures = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Set by the first start that has tasks; a second start throws, so each instance runs its
     * batch once.
     */
    protected AtomicBoolean started = new AtomicBoolean(false);

    public MultiTaskExecutor() {
    }

    public MultiTaskExecutor(ExecutorService executorService) {
        this(MultiTaskExecutor.class.getSimpleName(), executorService);
    }

    public MultiTaskExecutor(String name) {
        this(name, null);
    }

    /**
     * Constructs a MultiTaskExecutor with name and ExecutorService
     * @param name name
     * @param executorService ExecutorService
     */
    public MultiTaskExecutor(String name, ExecutorService executorService) {
        this.name = name;
        this.executorService = executorService;
    }

    /**
     * 注册任务
     * @param taskName 任务名称
     * @param task 任务执行体
     */
    public void addTask(String taskName, Callable<?> task) {
        assertTaskName(taskName);
        Assert.notNull(task, StateEnum.ERROR_PARAMETER_TASK_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_TASK_REQUIRED.getCode());
        CurrentContext currentContext = AppUtil.getBean(CurrentContext.class);
        // The context is captured now, on the registering thread, not at start, and TtlCallable
        // also takes its snapshot of TransmittableThreadLocal values here. Tasks added after start
        // are never submitted, so lookups for them fail.
        TtlCallable callable = TtlCallable.get(new WrappedCallable<>(task, RequestContextHolder.getRequestAttributes(), LogUtil.getMDC(), TenantContext.getCurrentTenantId(), currentContext.getCurrentAccessToken(), TenantContext.getTenantToken(), currentContext));
        tasks.put(taskName, callable);
    }

    /**
     * 获取异常信息
     * @param taskName 任务名称
     * @return 异常
     */
    public Throwable getCause(String taskName) {
        assertTaskName(taskName);
        assertStarted();
        FutureWrapper futureWrapper = findFutureWrapper(taskName);
        // isOk blocks until the task finishes, and a null return means the task succeeded.
        return futureWrapper.isOk() ? null : futureWrapper.getCause();
    }

    /**
     * 获取任务执行结果
     * @param taskName 任务名称
     * @return Task return value
     * @param <T> generic of value class
     */
    @SuppressWarnings("unchecked")
    public <T> T getResult(String taskName) {
        assertTaskName(taskName);
        assertStarted();
        FutureWrapper futureWrapper = findFutureWrapper(taskName);
        return futureWrapper.safeGet();
    }

    /**
     * 获取所有结果信息
     * @return the results
     */
    public Map<String, ?> getResults() {
        assertStarted();
        // A load factor of 1 with the known size means the map need not grow while it is filled.
        Map<String, Object> results = new LinkedHashMap<>(futures.size(), 1);
        for (Map.Entry<String, FutureWrapper> entry : futures.entrySet()) {
            String taskName = entry.getKey();
            FutureWrapper futureWrapper = entry.getValue();
            // Blocks on each task in order. A failed task maps to null, the same as one that
            // returned null, so use isOk or getCause to tell them apart.
            results.put(taskName, futureWrapper.<Object>safeGet());
        }
        return results;
    }

    /**
     * 是否完成
     * @return true all task done, otherwise false
     */
    public boolean isDone() {
        assertStarted();
        // Does not block; it reports whether every submitted future has finished, including by
        // failure or cancellation.
        return futures.values().stream().allMatch(f -> f.getFuture().isDone());
    }

    /**
     * 任务是否执行成功
     * @param taskName 任务名称
     * @return true task called without exception, otherwise false
     */
    public boolean isOk(String taskName) {
        assertTaskName(taskName);
        assertStarted();
        FutureWrapper futureWrapper = findFutureWrapper(taskName);
        return futureWrapper.isOk();
    }

    /**
     * 启动任务
     */
    public void start() {
        // With no tasks, start returns without setting started, so every later query fails
        // assertStarted.
        if (tasks.isEmpty()) {
            return;
        }
        if (started.compareAndSet(false, true)) {
            ExecutorService workers = getExecutorService();
            for (Map.Entry<String, Callable<?>> entry : tasks.entrySet()) {
                String taskName = entry.getKey();
                Callable<?> task = entry.getValue();
                // The executor is resolved once per start; when none was given, it is the shared
                // default pool.
                Future<?> future = workers.submit(task);
                futures.put(taskName, new FutureWrapper(taskName, future));
            }
        } else {
            throw new BaseException(StateEnum.ERROR_SYSTEM_TASK_HAS_STARTED.getCode(), String.format(StateEnum.ERROR_SYSTEM_TASK_HAS_STARTED.getText(), name), name);
        }
    }

    /**
     * 获取所有任务执行
     * @return all task result success return true , has task exception return false
     */
    public boolean waitForTasks() {
        assertStarted();
        // allMatch stops at the first failed task, so later tasks are not waited on; use isDone or
        // getResults when all of them must finish.
        return futures.values().stream().allMatch(f -> f.isOk());
    }

    protected String getName() {
        return name;
    }

    protected void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void assertStarted() {
        Assert.isTrue(started.get(), StateEnum.ERROR_DOES_NOT_INVOKE_START_METHOD.getText(), StateEnum.ERROR_DOES_NOT_INVOKE_START_METHOD.getCode(), name);
    }

    protected void assertTaskName(String taskName) {
        Assert.notNull(taskName, StateEnum.ERROR_PARAMETER_TASKNAME_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_TASKNAME_REQUIRED.getCode());
    }

    protected FutureWrapper findFutureWrapper(String taskName) {
        FutureWrapper futureWrapper = futures.get(taskName);
        if (futureWrapper == null) {
            throw new IllegalArgumentException(taskName + " is not exist in " + name);
        }
        return futureWrapper;
    }

    protected ExecutorService getExecutorService() {
        // Constructors without an executor leave this field null, so tasks go to the shared
        // dynamic or fixed default pool.
        return executorService != null ? executorService : ExecutorServiceFactory.getDefaultSharedExecutorService();
    }
}
