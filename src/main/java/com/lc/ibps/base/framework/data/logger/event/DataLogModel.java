/*
 * Carries one business-data change record, meaning the old and new objects, the identifying field
 * and its value, the computed changes, and the token and tenant that were current when the change
 * happened. It is Serializable so that it can be passed across boundaries that need serialization.
 */
package com.lc.ibps.base.framework.data.logger.event;

import com.lc.ibps.base.framework.data.logger.entity.CompareChangeResult;

import java.io.Serializable;
import java.util.List;

/**
 * 业务数据记录的内容
 */
public class DataLogModel implements Serializable {

	/**
	 * Fixed so that serialized records stay readable across builds.
	 */
	private static final long serialVersionUID = -3327466316457342934L;

	/**
	 * 唯一标识字段名
	 */
	private String unique;
	/**
	 * The object before the change, compared against newObject.
	 */
	private Object oldObject;
	/**
	 * The object after the change.
	 */
	private Object newObject;
	/**
	 * 是否比较子对象
	 */
	private boolean compareSub;
	/**
	 * The value paired with the unique field name for this record.
	 */
	private Object uniqueValue;
	/**
	 * The per-field differences between the old and new objects.
	 */
	private List<CompareChangeResult> changes;
	/**
	 * 使用的IDataLogger实现类名，为空时用默认实现
	 */
	private String spiClassName;
	/**
	 * The access token that was current when the record was made.
	 */
	private String token;
	/**
	 * The tenant that was current when the record was made.
	 */
	private String tenantId;

	public String getUnique() {
		return unique;
	}

	public void setUnique(String unique) {
		this.unique = unique;
	}

	public Object getOldObject() {
		return oldObject;
	}

	public void setOldObject(Object oldObject) {
		this.oldObject = oldObject;
	}

	public Object getNewObject() {
		return newObject;
	}

	public void setNewObject(Object newObject) {
		this.newObject = newObject;
	}

	public boolean isCompareSub() {
		return compareSub;
	}

	public void setCompareSub(boolean compareSub) {
		this.compareSub = compareSub;
	}

	public Object getUniqueValue() {
		return uniqueValue;
	}

	public void setUniqueValue(Object uniqueValue) {
		this.uniqueValue = uniqueValue;
	}

	public List<CompareChangeResult> getChanges() {
		return changes;
	}

	public void setChanges(List<CompareChangeResult> changes) {
		this.changes = changes;
	}

	public String getSpiClassName() {
		return spiClassName;
	}

	public void setSpiClassName(String spiClassName) {
		this.spiClassName = spiClassName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
