/*
 * Pairs each error state with a numeric code and a message text; a failing merge answers
 * ERROR_ATTACHMENT, 600001.
 */
package com.lc.ibps.api.base.constants;

public enum StateEnum {

	ERROR_ATTACHMENT(600001, "附件操作失败");

	private final int code;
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
