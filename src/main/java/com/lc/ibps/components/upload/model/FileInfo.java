/*
 * One file_info row, filled by BeanPropertyRowMapper from columns such as file_path; fileBytes has
 * no column and only carries downloaded content.
 */
package com.lc.ibps.components.upload.model;

import lombok.Data;

@Data
public class FileInfo {

	private String id;
	private String fileName;
	private String ext;
	private Long fileSize;
	private String md5;
	private String filePath;
	private Short isFail;
	private byte[] fileBytes;
}
