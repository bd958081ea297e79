/*
 * JSON helpers built on one shared Jackson ObjectMapper, which is thread-safe once configured, so
 * all callers can use it at once.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

public class JacksonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static boolean isJsonObject(String json) {
		try {
			// Any parse error, a JSON array or scalar, or null all give false instead of throwing;
			// only a top-level object gives true.
			return json != null && MAPPER.readTree(json).isObject();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The checked IOException is wrapped as UncheckedIOException, so callers need no throws
	 * clause.
	 */
	public static <T> T getDTO(String json, Class<T> clazz) {
		try {
			return MAPPER.readValue(json, clazz);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Unlike getDTO, a parse error is thrown as it is.
	 */
	public static Map<String, Object> toMap(String json) throws Exception {
		return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
	}
}
