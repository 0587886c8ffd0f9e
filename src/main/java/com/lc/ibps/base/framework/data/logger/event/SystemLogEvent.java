/*
 * Spring application event whose source is a SystemLogModel holding a request and a throwable.
 */
package com.lc.ibps.base.framework.data.logger.event;

import org.springframework.context.ApplicationEvent;

/**
 * 系统日志记录事件
 */
public class SystemLogEvent extends ApplicationEvent {

	private static final long serialVersionUID = -4154793374553825908L;

	public SystemLogEvent(SystemLogModel source) {
		super(source);
	}
}
