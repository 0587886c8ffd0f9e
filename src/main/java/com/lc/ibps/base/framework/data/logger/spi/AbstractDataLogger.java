/*
 * Implements IDataLogger.execute as a fixed sequence. It takes the record's unique value from the
 * new object, or from the old object when there is no new one. It then compares old and new
 * through DataLogUtil.compareEntity, honouring the model's compareSub flag, stores both results on
 * the model, and passes the model to the subclass's logInternal.
 */
package com.lc.ibps.base.framework.data.logger.spi;

import com.lc.ibps.base.framework.data.logger.entity.CompareChangeResult;
import com.lc.ibps.base.framework.data.logger.event.DataLogModel;
import com.lc.ibps.base.framework.data.logger.utils.DataLogUtil;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The abstract implementation of the interface {@link IDataLogger}
 */
public abstract class AbstractDataLogger implements IDataLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDataLogger.class);

    @Override
    public void execute(DataLogModel model) {
        // With a null new object, as when only old data exists, the key is read from the old
        // object instead.
        Object primaryValue = DataLogUtil.getPrimaryValue(model.getUnique(), Optional.ofNullable(model.getNewObject()).orElse(model.getOldObject()));
        List<CompareChangeResult> list = DataLogUtil.compareEntity(model.getUnique(), model.getOldObject(), model.getNewObject(), model.isCompareSub());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Data[{}] create change result => {}", primaryValue, list);
        }
        model.setUniqueValue(primaryValue);
        model.setChanges(list);

        // Called only after uniqueValue and changes are set, so subclasses can rely on both being
        // present on the model.
        logInternal(model);
    }

    /**
     * internal implementation, operation record
     *
     * @param model record content
     */
    protected abstract void logInternal(DataLogModel model);

}
