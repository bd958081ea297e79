package com.lc.ibps.base.web.context;

// Stand-in for the sign-in service, which is not rebuilt: the current user is read from the request headers
// X-User-Id, X-User-Account and X-User-Name, which a gateway sets after sign-in.

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class ContextUtil {

	public static User getCurrentUser() {
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
		return new User(request.getHeader("X-User-Id"), request.getHeader("X-User-Account"), request.getHeader("X-User-Name"));
	}

	@Getter
	@AllArgsConstructor
	public static class User {

		private final String userId;
		private final String account;
		private final String fullname;
	}
}
