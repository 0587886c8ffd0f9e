package com.lc.ibps.base.framework.data.logger.service;

import com.lc.ibps.base.framework.data.logger.event.DataLogModel;

/**
 * The interface for operating data log
 */
public interface IDataLogOperationService {

    /**
     * Create a data modification log
     *
     * @param model the create model
     */
    void log(DataLogModel model);
}
