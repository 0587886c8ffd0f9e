/*
 * Receives each DataLogEvent and, only when com.lc.data.log.enabled is true, hands its
 * DataLogModel to the IDataLogger named by the model's SPI class name. When
 * DisruptorEngine.isDisruptorInvoke() is true, the work goes to the disruptor engine together with
 * the caller's MDC, and the worker sets the model's token and tenant id before logging. It clears
 * both afterwards. Otherwise logging runs on the publishing thread.
 */
package com.lc.ibps.base.framework.data.logger.event;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.disruptor.engine.DisruptorEngine;
import com.lc.ibps.base.disruptor.model.DisruptorModel;
import com.lc.ibps.base.framework.data.logger.spi.IDataLogger;
import com.lc.ibps.base.framework.data.logger.spi.SpiDataLoggerUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

/**
 * 业务数据记录事件监听器
 */
@Service
public class DataLogEventListener implements ApplicationListener<DataLogEvent> {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataLogEventListener.class);

	/**
	 * Defaults to false, so without this property every event is ignored.
	 */
	@Value("${com.lc.data.log.enabled:false}")
	private boolean enabled;

	/**
	 * Optional; in disruptor mode a missing engine only produces a warning, and the event is
	 * dropped.
	 */
	@Autowired(required = false)
	private DisruptorEngine disruptorEngine;

	@Autowired
	private CurrentContext currentContext;

	@Override
	public void onApplicationEvent(DataLogEvent event) {
		DataLogModel model = (DataLogModel) event.getSource();
		if(enabled){
			execute(model);
		}
	}

	private void execute(DataLogModel model){
		if(DisruptorEngine.isDisruptorInvoke()) {
			DisruptorModel<DataLogModel> disruptorModel=new DisruptorModel<DataLogModel>();
				if(disruptorEngine == null) {
					LOGGER.warn("DisruptorEngine is null.");
					return ;
				}

				// Empty input returns at once; any exception is logged here and not rethrown, so a
				// failed record does not reach the engine.
				Function<DataLogModel,Void> execution= modelInput->{
					if (BeanUtils.isEmpty(modelInput)) {
						return null;
					}
					try {
						currentContext.setCurrentAccessToken(modelInput.getToken());
						TenantContext.setTenantId(modelInput.getTenantId());

						executeDirect(modelInput);
					} catch (Exception e) {
						LOGGER.error("数据日志记录失败:{}",e.getMessage(),e);
					} finally {
						// 清理上下文
						currentContext.cleanAll();
						TenantContext.clear();
					}
					return null;
				};

			// Copies the caller's MDC so that log lines written by the worker keep the caller's
			// diagnostic context.
			disruptorModel.setContext(LogUtil.getMDC());
			disruptorModel.setExecution(execution);
			disruptorModel.setExecutionInput(model);
			disruptorEngine.publishEvent(disruptorModel);
		}else{
			// Runs on the caller's thread without setting token or tenant, and exceptions
			// propagate to the event publisher.
			executeDirect(model);
		}
	}

	private void executeDirect(DataLogModel model){
		// Falls back to the default implementation when no name matches, and throws
		// IllegalStateException if none exists.
		IDataLogger dataLogger = SpiDataLoggerUtil.loadByClassName(model.getSpiClassName());
		dataLogger.execute(model);
	}
}
