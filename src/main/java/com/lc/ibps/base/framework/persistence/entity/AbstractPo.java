/*
 * Serves as the common Serializable base type for persistence objects.
 */
package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

/**
 * 持久化对象的基类
 */
public abstract class AbstractPo implements Serializable {

	private static final long serialVersionUID = 2085329374216128460L;
}
