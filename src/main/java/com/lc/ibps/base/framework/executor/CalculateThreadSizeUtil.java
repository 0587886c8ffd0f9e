/*
 * Supplies pool sizes from application properties: the default calculator reports
 * com.lc.thread.size.max (256 when unset), and calculate uses the given calculator, or that
 * default when it is null.
 */
package com.lc.ibps.base.framework.executor;

import com.lc.ibps.base.core.util.AppUtil;

import java.util.Optional;

/**
 * 计算线程数量
 *
 */
public class CalculateThreadSizeUtil {

    /**
     * 创建默认线程数计算器
     * @return
     */
    public static ICalculateThreadSize createDefault() {
        return new ICalculateThreadSize() {
            @Override
            public int calculate() {
                return maxThreadSize();
            }
        };
    }

    /**
     * 默认最大线程数
     * @return 最大线程数
     */
    public static int maxThreadSize() {
        return AppUtil.getProperty("com.lc.thread.size.max", Integer.class, 256);
    }

    /**
     * 单个线程处理任务数量
     * @return
     */
    public static int threadWorkCount() {
        return AppUtil.getProperty("com.lc.thread.work.count", Integer.class, 3);
    }

    /**
     * 计算线程池数量
     * @param calculateThreadSize
     * @return
     */
    public static int calculate(ICalculateThreadSize calculateThreadSize) {
        // Example: calculate(null) with no property set returns 256. createDefault() is built on
        // every call, but it is used only when the argument is null.
        return Optional.ofNullable(calculateThreadSize).orElse(createDefault()).calculate();
    }
}
