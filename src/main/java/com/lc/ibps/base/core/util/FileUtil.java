/*
 * Returns the text after the last dot, so "a.tar.gz" gives "gz" and "README" gives an empty
 * string.
 */
package com.lc.ibps.base.core.util;

public class FileUtil {

	public static String getFileExt(String fileName) {
		int index = fileName.lastIndexOf('.');
		return index < 0 ? "" : fileName.substring(index + 1);
	}
}
