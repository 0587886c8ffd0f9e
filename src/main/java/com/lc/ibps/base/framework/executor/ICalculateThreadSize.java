package com.lc.ibps.base.framework.executor;

/**
 * 计算线程数量
 *
 */
public interface ICalculateThreadSize {
    /**
     * 计算线程池大小
     * @return 线程数量
     */
    int calculate();
}
