/*
 * Holds the fastdfs.expire-time property; with no default given, startup fails if it is not set.
 */
package com.lc.ibps.cloud.fastdfs.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FastDFSConfig {

	@Value("${fastdfs.expire-time}")
	private long expireTime;

	public long getExpireTime() {
		return expireTime;
	}
}
