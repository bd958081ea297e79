/*
 * Base for upload providers, giving them the current servlet request and the storage backend
 * chosen by the file.upload.save-type property. getRequest reads the request bound to the current
 * thread, so it throws outside request handling. getUploadService searches every
 * AbstractUploadService bean for the one whose getSaveType equals that property and stores it in
 * uploadService.
 */
package com.lc.ibps.cloud.file.provider;

import com.lc.ibps.components.upload.impl.AbstractUploadService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class GenericUploadProvider {

	/**
	 * getClass() is the runtime subclass, so log lines carry the concrete provider's name.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Set by getUploadService; if no bean matches, it keeps its earlier value, which is null on
	 * the first call.
	 */
	protected AbstractUploadService uploadService;
	@Autowired
	private List<AbstractUploadService> uploadServices;
	@Value("${file.upload.save-type}")
	private String saveType;

	protected HttpServletRequest getRequest() {
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
	}

	protected AbstractUploadService getUploadService() {
		for (AbstractUploadService service : uploadServices) {
			// The loop does not stop at a match, so if two beans report the same type the last one
			// in the list wins.
			if (service.getSaveType().equals(saveType)) {
				uploadService = service;
			}
		}
		return uploadService;
	}
}
