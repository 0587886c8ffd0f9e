/*
 * Declares ID generation in two forms, a string ID and a Long ID.
 */
package com.lc.ibps.api.base.id;

/**
 * ID生成器
 */
public interface IdGenerator {

	String getId();

	Long getUId();
}
