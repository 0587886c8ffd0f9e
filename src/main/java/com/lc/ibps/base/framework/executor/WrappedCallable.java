/*
 * Runs a task on a worker thread with the context captured on the submitting thread. It installs
 * the MDC map, Spring request attributes, access token, tenant token and tenant id, calls the
 * target, and then clears all of them. The clearing sits in finally, so it runs on every exit path
 * before the pooled thread takes its next task.
 */
package com.lc.ibps.base.framework.executor;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 创建Callable包装类型，支持MDC，自动执行清理和设置
 * 创建线程任务类型，支持MDC，自动执行清理和设置
 */
public class WrappedCallable<T> implements Callable<T> {
    private final Callable<T> target;
    private final RequestAttributes requestAttributes;
    private final Map<String, String> contextMap;
    private final String tenantId;
    private final String currentAccessToken;
    private final String tenantToken;
    private final CurrentContext currentContext;
    private static final Logger logger = LoggerFactory.getLogger(WrappedCallable.class);

    public WrappedCallable(Callable<T> target, RequestAttributes requestAttributes, Map<String, String> contextMap, String tenantId, String currentAccessToken, String tenantToken, CurrentContext currentContext) {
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
            if (logger.isDebugEnabled()) {
                logger.debug("There is preparing to run thread task, TenantId is 【{}】", tenantId);
            }
            LogUtil.setMDC(contextMap);
            RequestContextHolder.setRequestAttributes(requestAttributes);
            // currentContext is the bean captured at registration, and its token is set here,
            // before the target runs.
            currentContext.setCurrentAccessToken(currentAccessToken);
            TenantContext.setTenantToken(tenantToken);
            TenantContext.setTenantId(tenantId);
            return target.call();
        } catch (Exception e) {
            // Every exception, including one from the context setup or a BaseException from the
            // target, is wrapped in a new BaseException, and FutureWrapper later reports that as
            // the cause.
            throw new BaseException(e);
        } finally {
            currentContext.cleanAll();
            TenantContext.clear();
            ThreadContextUtil.cleanAll();
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
