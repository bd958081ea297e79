/*
 * Contract for a storage backend: each subclass uploads, deletes, downloads, checks and merges
 * chunks, saves records and reports its save type. The base class adds the injected file_info
 * persistence service, the file.upload.duplicate flag and checkMd5, which combines a database
 * lookup with the subclass's own existence check.
 */
package com.lc.ibps.components.upload.impl;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.components.upload.model.FileInfo;
import com.lc.ibps.components.upload.persistence.FileInfoPersistenceService;

import java.io.InputStream;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractUploadService {

	protected Logger logger = LoggerFactory.getLogger(getClass());
	@Resource
	protected FileInfoPersistenceService fileInfoPersistenceService;
	/**
	 * Defaults to false when the property is unset; the test switches it on through reflection to
	 * get a separate stored copy.
	 */
	@Value("${file.upload.duplicate:false}")
	private boolean duplicate;

	public abstract FileInfo uploadFile(InputStream is, Map<String, Object> params) throws Exception;

	public abstract void deleteFile(String[] deleteIds) throws Exception;

	public abstract FileInfo downloadFile(String downloadId) throws Exception;

	public abstract boolean checkChunk(Map<String, Object> params) throws Exception;

	public abstract FileInfo mergeChunks(Map<String, Object> params) throws Exception;

	public abstract FileInfo saveFile(Map<String, Object> params) throws Exception;

	/**
	 * GenericUploadProvider compares this value with file.upload.save-type to pick the active
	 * backend.
	 */
	public abstract String getSaveType();

	public abstract boolean checkFileExists(FileInfo fileInfo) throws Exception;

	public boolean isDuplicate() {
		return duplicate;
	}

	/**
	 * True only when a file_info row with this md5 exists and the backend still finds its file;
	 * getByMd5 gives null when there is no row, so checkFileExists is then not called.
	 */
	public boolean checkMd5(String fileMd5) throws Exception {
		FileInfo fileInfo = fileInfoPersistenceService.getByMd5(fileMd5);
		return BeanUtils.isNotEmpty(fileInfo) && checkFileExists(fileInfo);
	}
}
