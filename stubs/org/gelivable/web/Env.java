/*
 * Stand-in for the Geli request environment (org.gelivable.web), which cannot be had.
 * One bean of the root context; the request and response are those that EnvFilter bound to the current thread.
 */
package org.gelivable.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class Env implements ApplicationContextAware {
	private ApplicationContext context;

	public void setApplicationContext(ApplicationContext context) throws BeansException {
		this.context = context;
		EnvUtils.env = this;
	}

	public HttpServletRequest getRequest() {
		return EnvUtils.request.get();
	}

	public HttpServletResponse getResponse() {
		return EnvUtils.response.get();
	}

	public <T> T getBean(String name, Class<T> type) {
		return context.getBean(name, type);
	}

	public <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

	public String param(String name, String def) {
		String value = getRequest().getParameter(name);
		return value == null ? def : value;
	}

	public int paramInt(String name, int def) {
		return NumberUtils.toInt(getRequest().getParameter(name), def);
	}

	public long paramLong(String name, long def) {
		return NumberUtils.toLong(getRequest().getParameter(name), def);
	}

	public TransactionTemplate getTransactionTemplate() {
		return new TransactionTemplate(getBean("transactionManager", PlatformTransactionManager.class));
	}
}
