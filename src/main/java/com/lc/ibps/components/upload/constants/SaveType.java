/*
 * Names the storage kinds; fastdfs is the only one.
 */
package com.lc.ibps.components.upload.constants;

public enum SaveType {
	fastdfs
}
