/*
 * Reads servlet request parameters with defaults.
 */
package com.lc.ibps.base.web.util;

import com.lc.ibps.base.core.util.string.StringUtil;

import javax.servlet.http.HttpServletRequest;

public class RequestUtil {

	public static String getString(HttpServletRequest request, String name) {
		return getString(request, name, null);
	}

	public static String getString(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		// An empty parameter counts as absent, so "?name=" gives the default just as a missing one
		// does.
		return StringUtil.isNotEmpty(value) ? value : defaultValue;
	}

	public static boolean getBoolean(HttpServletRequest request, String name, boolean defaultValue) {
		String value = getString(request, name);
		// Any value other than "true" in any letter case gives false, so "yes" gives false; a
		// missing or empty parameter gives the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}
}
