/* Stand-in for the Geli request environment (org.gelivable.web), which cannot be had: finds the program's Env. */
package org.gelivable.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.gelivable.dao.GeliUtils;

public class EnvUtils {
	static Env env;
	static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
	static final ThreadLocal<HttpServletResponse> response = new ThreadLocal<HttpServletResponse>();

	public static Env getEnv() {
		if (env == null) {
			GeliUtils.getDao();
		}
		return env;
	}
}
