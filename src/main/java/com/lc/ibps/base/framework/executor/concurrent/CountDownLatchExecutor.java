/*
 * Collects named tasks for concurrent execution in two roles that share one CountDownLatch and one
 * error Semaphore. Count-down tasks decrement the latch when they finish. Await tasks block until
 * the latch reaches zero, then run only if no task has released an error permit. Each added task
 * is wrapped with the adding thread's request attributes, logging MDC, tenant id, tenant token,
 * access token and CurrentContext bean, so the worker thread sees that context. The wrapped tasks
 * are stored in the inherited tasks map, keyed by task name.
 */
package com.lc.ibps.base.framework.executor.concurrent;

import com.alibaba.ttl.TtlCallable;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.framework.executor.MultiTaskExecutor;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.springframework.web.context.request.RequestContextHolder;

/**
 * CountDownLatch并发
 *
 */
public class CountDownLatchExecutor extends MultiTaskExecutor{
    /**
     * Label for this executor; every public constructor overwrites it, using the simple class name
     * when no name is given.
     */
    protected String name = CountDownLatchExecutor.class.getSimpleName();
    /**
     * Names of tasks registered through addAwaitTask, in the order they were added; count-down
     * task names are not kept here.
     */
    protected List<String> awaitTaskNames = new ArrayList<>();
    private CountDownLatch countDownLatch;
    private Semaphore errorSemaphore;
    private CountDownLatchExecutor() {
    }
    public CountDownLatchExecutor(CountDownLatch countDownLatch,Semaphore errorSemaphore,ExecutorService executorService) {
        this(CountDownLatchExecutor.class.getSimpleName(),countDownLatch,errorSemaphore,executorService);
    }
    public CountDownLatchExecutor(String name,CountDownLatch countDownLatch,Semaphore errorSemaphore) {
        this(name,countDownLatch,errorSemaphore,null);
    }
    public CountDownLatchExecutor(CountDownLatch countDownLatch,Semaphore errorSemaphore) {
        this(CountDownLatchExecutor.class.getSimpleName(),countDownLatch,errorSemaphore,null);
    }
    /**
     * The latch count must not exceed the number of count-down tasks that will run, or await tasks
     * block forever in CountDownLatch.await.
     */
    public CountDownLatchExecutor(String name,CountDownLatch countDownLatch,Semaphore errorSemaphore,ExecutorService executorService) {
        this.name = name;
        this.countDownLatch = countDownLatch;
        this.errorSemaphore = errorSemaphore;
        this.executorService = executorService;
    }

    /**
     * Plain tasks are always treated as count-down tasks.
     */
    @Override
    public void addTask(String taskName,Callable<?> task){
        this.addCountDownTask(taskName,task);
    }

    public void addAwaitTask(String taskName,Callable<?> task){
        assertTaskName(taskName);
        Assert.notNull(task, StateEnum.ERROR_PARAMETER_TASK_REQUIRED.getText(),StateEnum.ERROR_PARAMETER_TASK_REQUIRED.getCode());
        CurrentContext currentContext = AppUtil.getBean(CurrentContext.class);
        // Token stays empty when no CurrentContext bean is found, and the wrapper then skips
        // setting it on the worker thread.
        String token = "";
        if (BeanUtils.isNotEmpty(currentContext)){
            token = currentContext.getCurrentAccessToken();
        }
        awaitTaskNames.add(taskName);
        // Context is captured here on the adding thread, not when the task later runs; TtlCallable
        // also carries TransmittableThreadLocal values over to the worker thread.
        this.tasks.put(taskName, TtlCallable.get(new CountDownLatchWrappedCallable<>(CountDownLatchWrappedCallable.CALL_TYPE_AWAIT,countDownLatch, errorSemaphore,task, RequestContextHolder.getRequestAttributes(), LogUtil.getMDC(),  TenantContext.getCurrentTenantId(),token,TenantContext.getTenantToken(),currentContext)));
    }

    public void addCountDownTask(String taskName,Callable<?> task){
        assertTaskName(taskName);
        Assert.notNull(task, StateEnum.ERROR_PARAMETER_TASK_REQUIRED.getText(),StateEnum.ERROR_PARAMETER_TASK_REQUIRED.getCode());
        CurrentContext currentContext = AppUtil.getBean(CurrentContext.class);
        String token = "";
        if (BeanUtils.isNotEmpty(currentContext)){
            token = currentContext.getCurrentAccessToken();
        }
        // Same capture as addAwaitTask but with the down role, so this task never waits and always
        // counts the latch down when it ends.
        this.tasks.put(taskName, TtlCallable.get(new CountDownLatchWrappedCallable<>(CountDownLatchWrappedCallable.CALL_TYPE_DOWN,countDownLatch, errorSemaphore,task, RequestContextHolder.getRequestAttributes(), LogUtil.getMDC(),  TenantContext.getCurrentTenantId(),token,TenantContext.getTenantToken(),currentContext)));

    }
}
