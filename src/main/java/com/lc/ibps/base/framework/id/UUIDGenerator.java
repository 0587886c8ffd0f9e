/*
 * Produces identifiers as random UUID strings and offers no numeric form.
 */
package com.lc.ibps.base.framework.id;

import cn.hutool.core.lang.UUID;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.id.IdGenerator;
import com.lc.ibps.base.core.exception.BaseException;

import java.io.Serializable;

import org.springframework.beans.factory.InitializingBean;

/**
 * 生成UUID. <br/>
 * 不支持使用getUId方法。
 *
 */
public class UUIDGenerator implements IdGenerator, InitializingBean, Serializable {
    private static final long serialVersionUID = 3405824291434808428L;

    @Override
    public String getId() {
        // fastUUID builds a random UUID, and toString gives the 36-character hyphenated form.
        return UUID.fastUUID().toString();
    }

    @Override
    public Long getUId() {
        // Always throws, since a 128-bit UUID cannot fit in a Long; callers that need numeric ids
        // must use another IdGenerator.
        throw new BaseException(StateEnum.ERROR_SYSTEM_UUID_UNSUPPORTED_LONG_TYPE.getCode(),StateEnum.ERROR_SYSTEM_UUID_UNSUPPORTED_LONG_TYPE.getText());
    }

	@Override
	public void afterPropertiesSet() throws Exception {
	}
}
