package com.lc.ibps.base.framework.data.logger.spi;

import com.lc.ibps.base.framework.data.logger.event.DataLogModel;

/**
 * The SPI interface of data modification record
 */
public interface IDataLogger {

    /**
     * Whether it is the default implementation
     *
     * @return true if this is the default implementation
     */
    default boolean isDefault() {
        // The loader returns the first implementation answering true as the fallback, so any later
        // ones are never chosen.
        return false;
    }

    /**
     * SPI implementation of specific logic
     *
     * @param model recording parameters
     */
    void execute(DataLogModel model);
}
