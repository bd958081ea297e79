/*
 * Declares the one multipart endpoint, /upload/uploadFile, with the part named file; the test
 * sends both whole files and single chunks through it and gets back the FileInfo record.
 */
package com.lc.ibps.file.server.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.components.upload.model.FileInfo;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@RequestMapping("/upload")
@ResponseBody
public interface IUploadService {

	@PostMapping("/uploadFile")
	APIResult<FileInfo> uploadFile(MultipartFile file);
}
