/*
 * Exposes the file upload endpoints: each builds a parameter map from the request and the current
 * user, then passes the work to the uploadService field. Each method calls getUploadService()
 * before it uses that field. uploadFile merges values from a JSON "uploadFileVo" request parameter
 * with individual request parameters and then streams the multipart file. checkMd5 and checkChunk
 * return "Y" or "N", and saveFile either saves an existing file or merges its uploaded chunks. Any
 * exception is caught and returned as an ERROR_ATTACHMENT state with the exception message as the
 * cause, so callers always get an APIResult and never a thrown error.
 */
package com.lc.ibps.cloud.file.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.util.RequestUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.components.upload.model.FileInfo;
import com.lc.ibps.file.server.api.IUploadMgrService;
import com.lc.ibps.file.server.api.IUploadService;
import com.lc.ibps.file.server.model.UploadFileVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = {"文件上传"}, value = "文件上传")
@Service
public class UploadProvider extends GenericUploadProvider implements IUploadService, IUploadMgrService {
	
	@ApiOperation(value = "文件上传", notes = "根据上传参数上传文件，请在网关地址后添加“/zuul”否则中文文件会出现乱码；\r\n" + 
			"request可选（暂时这样吧）参数1，uploadFileVo：{\r\n" + 
			"  \"chunk\": \"string\",\r\n" + 
			"  \"chunkSize\": 0,\r\n" + 
			"  \"fileMd5\": \"string\",\r\n" + 
			"  \"isChunk\": true,\r\n" + 
			"  \"paramJson\": \"string\",\r\n" + 
			"  \"uploadType\": \"string\"\r\n" + 
			"}\r\n" + 
			"request可选（暂时这样吧）参数uploadType：string\r\n" + 
			"request可选（暂时这样吧）参数paramJson：json string\r\n" + 
			"request可选（暂时这样吧）参数fileMd5：string\r\n" + 
			"request可选（暂时这样吧）参数chunkSize：long\r\n" + 
			"request可选（暂时这样吧）参数chunk：string\r\n" + 
			"request可选（暂时这样吧）参数isChunk：boolean\r\n")
	public APIResult<FileInfo> uploadFile(
			@ApiParam(name="file", value="需上传文件", required=true) @RequestParam(name="file", required = true) MultipartFile file
			 ) {
		APIResult<FileInfo> result=new APIResult<FileInfo>();
		// uploadFileVo arrives as a raw string parameter, not a request body. If it is absent or
		// is not a JSON object, the VO stays null and getUploadParams(null) returns an empty map.
		String uploadFileVoStr = getRequest().getParameter("uploadFileVo");
		UploadFileVo uploadFileVo=null;
		if(JacksonUtil.isJsonObject(uploadFileVoStr)) {
			uploadFileVo = JacksonUtil.getDTO(uploadFileVoStr, UploadFileVo.class);
		}
		Map<String, Object> paramsVo = getUploadParams(uploadFileVo);
		// The request map always has an uploadType, which defaults to "file", and an isChunk flag,
		// which defaults to true, even when the client sent neither.
		Map<String, Object> paramsRequest = getUploadParams(getRequest());
		// 请求中未传的参数（空值或默认值）不覆盖uploadFileVo中的值
		paramsRequest.keySet().removeIf(key -> paramsRequest.get(key) == null
				|| paramsVo.get(key) != null && getRequest().getParameter(key) == null);
		// Request values that survive the filter take precedence over VO values.
		paramsVo.putAll(paramsRequest);
		return upload(file, result, paramsVo);
	}
	
	private APIResult<FileInfo> upload(MultipartFile file, APIResult<FileInfo> result,
			Map<String, Object> params) {
		FileInfo fileInfo;
		try {
			getUploadService();
			// Put after paramJson has been merged, so these two keys always describe the uploaded
			// part, whatever paramJson held.
			params.put("originalFilename", file.getOriginalFilename());
			params.put("fileSize", file.getSize());
			// try-with-resources closes the multipart stream even when the service throws.
			try (InputStream is = file.getInputStream()) {
				fileInfo=uploadService.uploadFile(is,params);
			}
			if(fileInfo!=null) {
				// Clears any file content from the returned FileInfo so it is not sent back in the
				// response. If the service returns null, the result goes back without data.
				fileInfo.setFileBytes(null);
				result.setData(fileInfo);
			}
		} catch (Exception e) {
			result.setState(StateEnum.ERROR_ATTACHMENT.getCode());
			result.setMessage(StateEnum.ERROR_ATTACHMENT.getText());
			result.setCause(e.getMessage());
			logger.error("/upload/uploadFile",e);
		}
		return result;
	}
	
	@ApiOperation(value = "检查文件是否存在", notes = "检查文件是否存在")
	public APIResult<String> checkMd5(
			@ApiParam(name="fileMd5", value="文件唯一标识", required=true) @RequestParam(name="fileMd5", required = true) String fileMd5) {
		APIResult<String> result=new APIResult<String>();
		boolean isExists;
		try {
			getUploadService();
			isExists = uploadService.checkMd5(fileMd5);
			result.setData(isExists?"Y":"N");
		} catch (Exception e) {
			result.setState(StateEnum.ERROR_ATTACHMENT.getCode());
			result.setMessage(StateEnum.ERROR_ATTACHMENT.getText());
			result.setCause(e.getMessage());
			logger.error("/upload/checkMd5",e);
		}
		return result;
	}
	
	@ApiOperation(value = "检查分块文件", notes = "检查分块文件")
	public APIResult<String> checkChunk(
			@ApiParam(name="uploadFileVo", value="文件上传对象", required=true) @RequestBody(required = true) UploadFileVo uploadFileVo) {
		APIResult<String> result=new APIResult<String>();
		boolean isExists;
		try {
			getUploadService();
			// Only the request body is used here; individual request parameters and their defaults
			// play no part.
			isExists = uploadService.checkChunk(getUploadParams(uploadFileVo));
			result.setData(isExists?"Y":"N");
		} catch (Exception e) {
			result.setState(StateEnum.ERROR_ATTACHMENT.getCode());
			result.setMessage(StateEnum.ERROR_ATTACHMENT.getText());
			result.setCause(e.getMessage());
			logger.error("/upload/checkChunk",e);
		}
		return result;
	}
	
	@ApiOperation(value = "合并分块", notes = "合并分块")
	public APIResult<FileInfo> saveFile(
			@ApiParam(name="uploadFileVo", value="文件上传对象", required=true) @RequestBody(required = true) UploadFileVo uploadFileVo) {
		APIResult<FileInfo> result=new APIResult<FileInfo>();
		// The client's fileExists flag picks the branch. When true, the file is saved as already
		// stored; when false, its chunks are merged.
		boolean fileExists = uploadFileVo.isFileExists();
		Map<String, Object> params = getUploadParams(uploadFileVo);
		params.put("originalFilename", uploadFileVo.getFileName());
		params.put("fileSize", uploadFileVo.getFileSize());
		//原文件不存在就合并分块，否则保存
		FileInfo fileInfo=null;
		try {
			getUploadService();
			if (fileExists) {
				fileInfo = uploadService.saveFile(params);
			} else {
				fileInfo = uploadService.mergeChunks(params);
			}
			if(fileInfo!=null) {
				fileInfo.setFileBytes(null);
				result.setData(fileInfo);
			}
		} catch (Exception e) {
			result.setState(StateEnum.ERROR_ATTACHMENT.getCode());
			result.setMessage(StateEnum.ERROR_ATTACHMENT.getText());
			result.setCause(e.getMessage());
			logger.error("/upload/mergeChunks",e);
		}
		return result;
	}

	// Fills in VO fields first, then entries parsed from paramJson, which can overwrite them (a
	// "fileMd5" inside paramJson replaces the VO's). The current-user keys go in last, so
	// paramJson cannot replace them. paramJson that fails to parse is silently ignored. A null VO
	// gives an empty map with no user keys at all.
	private Map<String, Object> getUploadParams(UploadFileVo uploadFileVo) {
		Map<String, Object> params = new HashMap<>();
		if (null == uploadFileVo) {
			return params;
		}
		params.put("uploadType", uploadFileVo.getUploadType());
		params.put("fileMd5", uploadFileVo.getFileMd5());
		params.put("isChunk", uploadFileVo.isChunk());
		params.put("chunk", uploadFileVo.getChunk());
		params.put("chunkSize", uploadFileVo.getChunkSize());
		if (StringUtil.isNotEmpty(uploadFileVo.getParamJson())) {
			try {
				Map<String, Object> paramMap = JacksonUtil.toMap(uploadFileVo.getParamJson());
				if (BeanUtils.isNotEmpty(paramMap)) {
					params.putAll(paramMap);
				}
			} catch (Exception e) {
			}
		}
		params.put("curUserId", ContextUtil.getCurrentUser().getUserId());
		params.put("curAccount", ContextUtil.getCurrentUser().getAccount());
		params.put("curUserName", ContextUtil.getCurrentUser().getFullname());
		return params;
	}
	
	// Uses the same key order as the VO version. chunk and chunkSize stay strings here, which the
	// storage service casts to String when it reads them.
	private Map<String, Object> getUploadParams(HttpServletRequest request) {
		String uploadType=RequestUtil.getString(request, "uploadType", "file");
		String paramJson=RequestUtil.getString(request, "paramJson");
		String fileMd5=RequestUtil.getString(request, "fileMd5");
		Boolean isChunk=RequestUtil.getBoolean(request, "isChunk", true);
		String chunk=RequestUtil.getString(request, "chunk");
		String chunkSize=RequestUtil.getString(request, "chunkSize");
		Map<String, Object> params = new HashMap<>();
		params.put("uploadType", uploadType);
		params.put("fileMd5", fileMd5);
		params.put("isChunk", isChunk);
		params.put("chunk", chunk);
		params.put("chunkSize", chunkSize);
		if (StringUtil.isNotEmpty(paramJson)) {
			try {
				Map<String, Object> paramMap = JacksonUtil.toMap(paramJson);
				if (BeanUtils.isNotEmpty(paramMap)) {
					params.putAll(paramMap);
				}
			} catch (Exception e) {
			}
		}
		params.put("curUserId", ContextUtil.getCurrentUser().getUserId());
		params.put("curAccount", ContextUtil.getCurrentUser().getAccount());
		params.put("curUserName", ContextUtil.getCurrentUser().getFullname());
		return params;
	}

}
