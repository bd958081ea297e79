/*
 * Null-safe emptiness check for strings; whitespace still counts as content.
 */
package com.lc.ibps.base.core.util.string;

public class StringUtil {

	public static boolean isNotEmpty(String str) {
		return str != null && !str.isEmpty();
	}
}
