/*
 * Spring application event whose source is a DataLogModel; DataLogEventListener casts the source
 * back to that type.
 */
package com.lc.ibps.base.framework.data.logger.event;

import org.springframework.context.ApplicationEvent;

/**
 * 业务数据记录事件
 */
public class DataLogEvent extends ApplicationEvent {

    private static final long serialVersionUID = -4154793374553825908L;

    public DataLogEvent(DataLogModel source) {
        super(source);
    }
}
