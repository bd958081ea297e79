/*
 * Stores uploads in FastDFS and supports both whole-file and chunked uploads. For a chunked
 * upload, the first chunk creates an appender file and saves a FileInfo marked failed. It also
 * caches the file path and record id in a Redis hash keyed by "fastDFS", the current account and
 * the MD5, with an expiry. Later chunks with the same MD5 append to that file and record
 * chunk-to-size metadata. checkChunk reads that metadata to decide whether a chunk still has to be
 * sent, and mergeChunks uses the cached id to clear the failed mark. Whole-file uploads compute
 * their own MD5 and store a normal file.
 */
package com.lc.ibps.cloud.file.service.impl;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.fastdfs.client.FastDFSClient;
import com.lc.ibps.cloud.fastdfs.config.FastDFSConfig;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.components.upload.constants.SaveType;
import com.lc.ibps.components.upload.impl.AbstractUploadService;
import com.lc.ibps.components.upload.model.FileInfo;
import com.lc.ibps.components.upload.util.UploadUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;

public class UploadServiceFastDFSImpl extends AbstractUploadService {

	private static String KEY = "fastDFS";
	/**
	 * Marks a record whose chunked upload has not yet been merged. mergeChunks clears it to null.
	 */
	private static Short FAIL_SIGN = 1;
	private static String FILEINFO_FILEPATH = "fileInfo.filePath";
	private static String FILEINFO_ID = "fileInfo.id";
	@Resource
	private CurrentContext currentContext;
	@Resource
	protected AppConfig appConfig;
	@Resource
	private FastDFSClient fastDFSClient;
	@Resource
	private FastDFSConfig fastDFSConfig;

	public String getSaveType() {
		return SaveType.fastdfs.name();
	}

	@Override
	public FileInfo uploadFile(InputStream is, Map<String, Object> params) throws Exception {
		FileInfo fileInfo = fileInfoPersistenceService.initFileInfo();
		String fileMd5 = (String) params.get("fileMd5");
		String chunk = (String) params.get("chunk");
		String chunkSize = (String) params.get("chunkSize");
		String fileExt = FileUtil.getFileExt(params.get("originalFilename").toString());
		byte[] byteArray = IOUtils.toByteArray(is);
		Map<String, String> metaList = new HashMap<>();
		// A single metadata entry mapping this chunk's identifier to its size string. checkChunk
		// later compares against it.
		metaList.put(chunk, chunkSize);
		// The chunked path runs only when both fileMd5 and chunk are non-empty. The isChunk
		// parameter is not consulted.
		if (BeanUtils.isNotEmpty(fileMd5) && BeanUtils.isNotEmpty(chunk)) {
			String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
			// Whether the Redis key exists decides between a later chunk and the first one.
			// Because bytes are appended, the stored content is the chunks in the order they were
			// received.
			if (RedisUtil.redisTemplate.hasKey(redisKey)) {
				String filePath = RedisUtil.redisTemplate.opsForHash().get(redisKey, FILEINFO_FILEPATH).toString();
				fastDFSClient.appendFile(filePath, byteArray);
				fastDFSClient.setMetadata(filePath, metaList);
			} else {
				// first chunk: create the appender file and cache its path and record id
				String filePath = fastDFSClient.uploadAppenderFile(byteArray, fileExt, metaList);
				fileInfo.setFilePath(filePath);
				fileInfo.setIsFail(FAIL_SIGN);
				fileInfo = fileInfoPersistenceService.save(fileInfo, params);
				RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, filePath);
				RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_ID, fileInfo.getId());
				RedisUtil.redisTemplate.expire(redisKey, fastDFSConfig.getExpireTime(), TimeUnit.SECONDS);
			}
		} else {
			fileInfo = getFileInfo(fileInfo, params);
			// Recomputes the MD5 from the bytes, replacing any fileMd5 that came in without a
			// chunk.
			fileMd5 = EncryptUtil.encryptFileMd5(new ByteArrayInputStream(byteArray));
			fileInfo.setMd5(fileMd5);
			String filePath = fastDFSClient.uploadFile(byteArray, fileExt);
			fileInfo.setFilePath(filePath);
			fileInfo = fileInfoPersistenceService.save(fileInfo, params);
		}
		return fileInfo;
	}

	@Override
	public void deleteFile(String[] deleteIds) throws Exception {
		for (String deleteId : deleteIds) {
			FileInfo fileInfo = fileInfoPersistenceService.getLoaclUpload(deleteId);
			if (BeanUtils.isEmpty(fileInfo)) {
				logger.warn("根据主键Id：{},获取不到对应的实体", deleteId);
			} else {

				// The FastDFS file is deleted only when isUnique returns true. The record is
				// deleted either way, and ids with no record are logged and skipped.
				if (fileInfoPersistenceService.isUnique(fileInfo)) {
					fastDFSClient.deleteFile(fileInfo.getFilePath());
				}
				fileInfoPersistenceService.deleteInfo(deleteId);
			}
		}
	}

	@Override
	public FileInfo downloadFile(String downloadId) throws Exception {
		FileInfo loaclUpload = fileInfoPersistenceService.getLoaclUpload(downloadId);
		if (BeanUtils.isEmpty(loaclUpload)) {
			throw new Exception("根据主键Id：" + downloadId + ",获取不到对应的实体");
		}
		byte[] readByte = fastDFSClient.downloadFile(loaclUpload.getFilePath());
		loaclUpload.setFileBytes(readByte);
		return loaclUpload;
	}

	@Override
	public boolean checkChunk(Map<String, Object> params) throws Exception {
		String chunk = (String) params.get("chunk");
		String fileMd5 = (String) params.get("fileMd5");
		String chunkSize = (String) params.get("chunkSize");
		String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
		if (RedisUtil.redisTemplate.hasKey(redisKey)) {
			String filePath = RedisUtil.redisTemplate.opsForHash().get(redisKey, FILEINFO_FILEPATH).toString();
			Map<String, String> metadata = fastDFSClient.getFileMetadata(filePath);
			if (BeanUtils.isNotEmpty(metadata) && StringUtil.isNotEmpty(metadata.get(chunk))
					&& chunkSize.equals(metadata.get(chunk))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public FileInfo mergeChunks(Map<String, Object> params) throws Exception {
		String fileMd5 = (String) params.get("fileMd5");
		String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
		// Reads the cached record id. If the Redis entry has expired, get returns null and
		// toString throws, and the provider reports this as an error.
		String id = RedisUtil.redisTemplate.opsForHash().get(redisKey, FILEINFO_ID).toString();
		FileInfo fileInfo = getFileInfo(params);
		if (StringUtil.isNotEmpty(id)) {
			fileInfo.setId(id);
			// Clearing isFail and updating by the cached id turns the first-chunk record into the
			// completed file. With an empty id, the built FileInfo is returned unsaved.
			fileInfo.setIsFail(null);
			return fileInfoPersistenceService.update(fileInfo, params);
		}
		return fileInfo;
	}

	private FileInfo getFileInfo(FileInfo fileInfo, Map<String, Object> params) throws Exception {
		return UploadUtil.getFileInfo(fileInfo, params);
	}

	/**
	 * Builds a new FileInfo, takes the file path from the Redis cache when one exists, and then
	 * lets UploadUtil fill in the remaining fields from params.
	 */
	private FileInfo getFileInfo(Map<String, Object> params) throws Exception {
		String fileMd5 = (String) params.get("fileMd5");
		FileInfo fileInfo = fileInfoPersistenceService.initFileInfo();
		String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
		Object filePath = RedisUtil.redisTemplate.opsForHash().get(redisKey, FILEINFO_FILEPATH);
		if (BeanUtils.isNotEmpty(filePath)) {
			fileInfo.setFilePath(filePath.toString());
		}
		return getFileInfo(fileInfo, params);
	}

	@Override
	public FileInfo saveFile(Map<String, Object> params) throws Exception {
		FileInfo fileInfo = getFileInfo(params);
		// When isDuplicate() is true, the stored content is copied to a new FastDFS file so the
		// new record gets its own path.
		if (isDuplicate()) {
			transferTo(fileInfo);
		}
		return fileInfoPersistenceService.save(fileInfo, params);
	}

	private void transferTo(FileInfo fileInfo) throws Exception {
		byte[] readByte = fastDFSClient.downloadFile(fileInfo.getFilePath());
		String filePath = fastDFSClient.uploadFile(readByte, fileInfo.getExt(), null);
		fileInfo.setFilePath(filePath);
	}

	/**
	 * First looks for a record with the same MD5 that is still marked failed. If it finds one, it
	 * re-caches that record's path and id so that further chunks append to it, and returns false.
	 * Otherwise it returns true only if FastDFS has a file at fileInfo's path, and in that case it
	 * caches the path but not an id.
	 */
	public boolean checkFileExists(FileInfo fileInfo) throws Exception {
		FileInfo info = fileInfoPersistenceService.getByIsFail(fileInfo.getMd5());
		String redisKey = null;
		if (BeanUtils.isNotEmpty(info)) {
			redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), info.getMd5());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, info.getFilePath());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_ID, info.getId());
			RedisUtil.redisTemplate.expire(redisKey, fastDFSConfig.getExpireTime(), TimeUnit.SECONDS);
			return false;
		}
		if (BeanUtils.isNotEmpty(fastDFSClient.getFileInfo(fileInfo.getFilePath()))) {
			redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileInfo.getMd5());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, fileInfo.getFilePath());
			RedisUtil.redisTemplate.expire(redisKey, fastDFSConfig.getExpireTime(), TimeUnit.SECONDS);
			return true;
		}
		return false;
	}
}
