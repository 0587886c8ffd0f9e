/*
 * Pairs each numeric status code with its message text, and some texts hold a %s placeholder that
 * the caller fills in, for example with String.format, before the text is shown.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码及提示信息
 */
public enum StateEnum {

	ERROR_MUST_DEFINED_HOST_POST(6010001, "必须定义主机和端口(host:port)"),
	ERROR_SYSTEM_UUID_UNSUPPORTED_LONG_TYPE(6010002, "UUID不支持生成Long类型的ID"),
	ERROR_PARAMETER_TASKNAME_REQUIRED(6010003, "任务名称不能为空"),
	ERROR_PARAMETER_TASK_REQUIRED(6010004, "任务不能为空"),
	ERROR_SYSTEM_TASK_HAS_STARTED(6010005, "任务[%s]已经启动"),
	ERROR_DOES_NOT_INVOKE_START_METHOD(6010006, "任务[%s]未调用start方法"),
	ERROR_SYSTEM_CHECK_FIELDS_AND_REENTER(6010007, "字段不存在，请检查字段后重新输入"),
	ERROR_LOG_CANNOT_COMPARE(6010008, "两个对象无法比较"),
	ERROR_SYSTEM_CLASS_CREATE_FAILED(6010009, "类[%s]创建失败"),
	ERROR_SYSTEM_HASNT_ANNOTATION_OF_DOCUMENT(6010010, "类[%s]没有Document注解");

	/**
	 * The numeric status code, kept separate from the text so that callers can pass both into a
	 * BaseException.
	 */
	private final int code;
	/**
	 * The message template, which is returned unformatted, so any %s in it stays until the caller
	 * substitutes a value.
	 */
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
