/*
 * Copies the client's upload parameters into a FileInfo and returns the same object.
 * originalFilename must be present, because getFileExt does not accept null; fileSize must arrive
 * as a Long, or the cast throws ClassCastException.
 */
package com.lc.ibps.components.upload.util;

import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.components.upload.model.FileInfo;

import java.util.Map;

public class UploadUtil {

	public static FileInfo getFileInfo(FileInfo fileInfo, Map<String, Object> params) {
		String fileName = (String) params.get("originalFilename");
		fileInfo.setFileName(fileName);
		fileInfo.setExt(FileUtil.getFileExt(fileName));
		fileInfo.setFileSize((Long) params.get("fileSize"));
		fileInfo.setMd5((String) params.get("fileMd5"));
		return fileInfo;
	}
}
