/*
 * Spring injects the template through the constructor, which stores it in a static field so static
 * code, such as the test, can reach it; it stays null until this bean is created.
 */
package com.lc.ibps.cloud.redis.utils;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class RedisUtil {

	public static StringRedisTemplate redisTemplate;

	public RedisUtil(StringRedisTemplate redisTemplate) {
		RedisUtil.redisTemplate = redisTemplate;
	}
}
