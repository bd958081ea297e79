/*
 * Gives the lowercase hex MD5 of everything left in the stream, read through Spring's DigestUtils.
 */
package com.lc.ibps.base.core.encrypt;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.util.DigestUtils;

public class EncryptUtil {

	public static String encryptFileMd5(InputStream is) throws IOException {
		return DigestUtils.md5DigestAsHex(is);
	}
}
