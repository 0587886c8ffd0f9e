/*
 * Wraps one Callable so that it runs on a worker thread with context captured from the submitting
 * thread and takes part in a latch-coordinated group. An await-type wrapper first blocks on the
 * shared CountDownLatch and skips its target if the shared error Semaphore has any permits. A
 * down-type wrapper runs at once and counts the latch down when it finishes, whether it succeeded
 * or not. Any exception releases one error permit, which is how a failing task stops later await
 * tasks. Afterwards the context set on the thread is cleared, so a pooled thread does not carry it
 * into its next task.
 */
package com.lc.ibps.base.framework.executor.concurrent;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * CountDownLatch
 *
 */
public class CountDownLatchWrappedCallable<T> implements Callable<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CountDownLatchWrappedCallable.class);
    /**
     * down计数
     */
    public static final String CALL_TYPE_DOWN = "down";
    /**
     * 等待计数归零后再执行
     */
    public static final String CALL_TYPE_AWAIT = "await";
    /**
     * Any value other than the two constants means neither role: no waiting and no count-down.
     */
    private String callType = CALL_TYPE_DOWN;
    private final CountDownLatch countDownLatch;
    private final Semaphore errorSemaphore;
    private final Callable<T> target;
    private final RequestAttributes requestAttributes;
    /**
     * MDC entries to restore on the worker thread before the target runs.
     */
    private final Map<String, String> contextMap;
    private final String tenantId;
    private final String currentAccessToken;
    private final String tenantToken;
    private final CurrentContext currentContext;

    public CountDownLatchWrappedCallable(String callType, CountDownLatch countDownLatch, Semaphore errorSemaphore, Callable<T> target, RequestAttributes requestAttributes, Map<String, String> contextMap, String tenantId, String currentAccessToken, String tenantToken, CurrentContext currentContext) {
        this.callType = callType;
        this.countDownLatch = countDownLatch;
        this.errorSemaphore = errorSemaphore;
        this.target = target;
        this.requestAttributes = requestAttributes;
        this.contextMap = contextMap;
        this.tenantId = tenantId;
        this.currentAccessToken = currentAccessToken;
        this.tenantToken = tenantToken;
        this.currentContext = currentContext;
    }

    @Override
    public T call() throws Exception {
        try {
            boolean next = true;
            // Comparison ignores case, so "AWAIT" also waits.
            if(CALL_TYPE_AWAIT.equalsIgnoreCase(callType)){
                next = beforeAction();
            }
            if(!next){
                LOGGER.error("Before thread has exception!");
                // Skipped await tasks return null instead of throwing and release no permit, so
                // permits count real failures only.
                return null;
            }
            // Context is installed only after the wait, so a skipped task never sets it; the
            // finally block still clears it.
            LogUtil.setMDC(contextMap);
            RequestContextHolder.setRequestAttributes(requestAttributes);
            if (BeanUtils.isNotEmpty(currentContext)) {
                //设置访问令牌
                currentContext.setCurrentAccessToken(currentAccessToken);
            }
            //tenantId参数赋值
            TenantContext.setTenantToken(tenantToken);
            TenantContext.setTenantId(tenantId);
            return target.call();
        } catch (Exception e) {
            // Covers failures in the target, in context setup and an interrupted wait; the
            // original exception is wrapped in BaseException.
            errorSemaphore.release();
            throw new BaseException(e);
        } finally {
            // Counting down in finally releases waiters even when a down task throws; without it,
            // await tasks would block forever.
            if(CALL_TYPE_DOWN.equalsIgnoreCase(callType)){
                afterAction();
            }
            TenantContext.clearTenantId();
            TenantContext.clearTenantToken();
            if (BeanUtils.isNotEmpty(currentContext)){
                // Cleared only when a CurrentContext was captured at submission.
                currentContext.cleanAll();
                //清理ThreadLocal存储的CurrentContext中的内容
                ThreadContextUtil.cleanAll();
            }
            RequestContextHolder.resetRequestAttributes();
        }
    }

    /**
     * Returns false when any permit is available. Example with a semaphore that started at zero:
     * latch of 2, one down task throws and releases a permit while the other succeeds; once both
     * count down, the waiter sees 1 permit and skips its target.
     */
    private boolean beforeAction() throws InterruptedException {
        countDownLatch.await();
        if (errorSemaphore.availablePermits() != 0) {
            return false;
        }
        return true;
    }


    private void afterAction() {
        countDownLatch.countDown();
    }
}
