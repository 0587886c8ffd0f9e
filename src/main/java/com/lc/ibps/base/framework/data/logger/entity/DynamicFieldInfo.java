/*
 * Describes one field of a dynamically built class: its name, its type, and whether it is a plain
 * field, a nested object or a list of objects.
 */
package com.lc.ibps.base.framework.data.logger.entity;

/**
 * 动态类的字段信息
 */
public class DynamicFieldInfo {

	/**
	 * The field's name within the class being built.
	 */
	private String fieldName;
	/**
	 * 普通字段的类型全名
	 */
	private String fieldClassName;
	/**
	 * Held together with the other field data, and only read and written through its getter and
	 * setter here.
	 */
	private String swaggerValue;
	/**
	 * 对象或列表字段的ModelId，为空时是普通字段
	 */
	private String modelIdValue;
	/**
	 * True when the field holds a list, in which case clazz is the element type, not the field
	 * type.
	 */
	private boolean list;
	/**
	 * 对象字段或列表元素的类型
	 */
	private Class<?> clazz;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldClassName() {
		return fieldClassName;
	}

	public void setFieldClassName(String fieldClassName) {
		this.fieldClassName = fieldClassName;
	}

	public String getSwaggerValue() {
		return swaggerValue;
	}

	public void setSwaggerValue(String swaggerValue) {
		this.swaggerValue = swaggerValue;
	}

	public String getModelIdValue() {
		return modelIdValue;
	}

	public void setModelIdValue(String modelIdValue) {
		this.modelIdValue = modelIdValue;
	}

	public boolean isList() {
		return list;
	}

	public void setList(boolean list) {
		this.list = list;
	}

	public Class<?> getClazz() {
		return clazz;
	}

	public void setClazz(Class<?> clazz) {
		this.clazz = clazz;
	}
}
