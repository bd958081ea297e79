/*
 * Builds Redis keys prefixed by the application name: with name "file-server", getRedisKey("a",
 * "b") gives "file-server:a:b".
 */
package com.lc.ibps.cloud.redis.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AppConfig {

	@Value("${spring.application.name}")
	private String applicationName;

	public String getRedisKey(String... keys) {
		return applicationName + ":" + String.join(":", keys);
	}
}
