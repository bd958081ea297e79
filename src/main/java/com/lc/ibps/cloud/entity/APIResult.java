/*
 * Answer envelope with state 200 unless set; Lombok @Data generates its getters and setters.
 */
package com.lc.ibps.cloud.entity;

import lombok.Data;

@Data
public class APIResult<T> {

	private int state = 200;
	private String message;
	private String cause;
	private T data;
}
