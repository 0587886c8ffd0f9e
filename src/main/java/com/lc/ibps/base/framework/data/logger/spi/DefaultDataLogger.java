package com.lc.ibps.base.framework.data.logger.spi;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.data.logger.event.DataLogModel;
import com.lc.ibps.base.framework.data.logger.service.IDataLogOperationService;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default interface implementation, the specific operation service depends on the default implementation of the interface {@link IDataLogOperationService}
 */
public class DefaultDataLogger extends AbstractDataLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultDataLogger.class);

    /**
     * Marks this logger as the fallback that SpiDataLoggerUtil.loadDefault returns.
     */
    @Override
    public boolean isDefault() {
        return true;
    }

    /**
     * Get the default implementation of the interface {@link IDataLogOperationService} in the spring context
     *
     * @return implementation instance
     */
    private IDataLogOperationService getDataLogService() {
        // Looked up by bean name, so a bean registered under any other name is not found.
        IDataLogOperationService dataLogService = AppUtil.getBean("defaultDataLogOperationService");
        if (Objects.isNull(dataLogService)) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("No default implements of the inteface {}.", IDataLogOperationService.class.getName());
            }
        }
        return dataLogService;
    }

    @Override
    protected void logInternal(DataLogModel model) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Data log create internal : {}", model);
        }
        IDataLogOperationService dataLogService = getDataLogService();
        // With no service bean the log is silently skipped. Only the warning above records it.
        if (Objects.nonNull(dataLogService)) {
            dataLogService.log(model);
        }
    }
}
