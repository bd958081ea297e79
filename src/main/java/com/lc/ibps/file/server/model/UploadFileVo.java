package com.lc.ibps.file.server.model;

import lombok.Data;

/**
 * Request fields for the chunk and merge calls; chunk and chunkSize are strings.
 */
@Data
public class UploadFileVo {

	private String uploadType;
	private String fileMd5;
	private Boolean isChunk;
	private String chunk;
	private String chunkSize;
	private String paramJson;
	private boolean fileExists;
	private String fileName;
	private Long fileSize;

	/**
	 * Lombok names the getter of a Boolean field getIsChunk, so isChunk is added by hand; null
	 * means the flag was not sent.
	 */
	public Boolean isChunk() {
		return isChunk;
	}
}
