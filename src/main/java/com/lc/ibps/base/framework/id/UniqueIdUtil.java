/*
 * Exposes one shared IdGenerator through static methods.
 */
package com.lc.ibps.base.framework.id;

import com.lc.ibps.api.base.id.IdGenerator;

/**
 * 唯一ID生成器
 *
 */
public class UniqueIdUtil {
	
	private static IdGenerator idGenerator;
	
	/**
	 * This instance setter writes the static field, so a container-managed instance can install
	 * the generator; getId and getUId throw NullPointerException until it is set.
	 */
	public void setIdGenerator(IdGenerator generator){
		idGenerator = generator;
	}
	
	public static IdGenerator getIdGenerator(){
		return idGenerator;
	}

	/**
	 * 获取ID
	 */
    public static String getId() {
        return idGenerator.getId();
    }

	public static Long getUId() {
		return idGenerator.getUId();
	}
}
