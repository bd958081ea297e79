/*
 * Spring MVC mappings declared on an interface under /upload for the checks and the merge of
 * chunked uploads; in the test, checkMd5 and checkChunk answer "Y" or "N" in data.
 */
package com.lc.ibps.file.server.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.components.upload.model.FileInfo;
import com.lc.ibps.file.server.model.UploadFileVo;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/upload")
@ResponseBody
public interface IUploadMgrService {

	@PostMapping("/checkMd5")
	APIResult<String> checkMd5(String fileMd5);

	@PostMapping("/checkChunk")
	APIResult<String> checkChunk(UploadFileVo uploadFileVo);

	/**
	 * The /mergeChunks path maps to saveFile; the test posts a JSON body to it, and with
	 * fileExists true it adds a record for content already stored.
	 */
	@PostMapping("/mergeChunks")
	APIResult<FileInfo> saveFile(UploadFileVo uploadFileVo);
}
