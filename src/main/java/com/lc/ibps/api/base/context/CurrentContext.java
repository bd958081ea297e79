/*
 * Spring bean that gives the account of the current user, as ContextUtil.getCurrentUser returns
 * it.
 */
package com.lc.ibps.api.base.context;

import com.lc.ibps.base.web.context.ContextUtil;

import org.springframework.stereotype.Component;

@Component
public class CurrentContext {

	public String getCurrentUserAccount() {
		return ContextUtil.getCurrentUser().getAccount();
	}
}
