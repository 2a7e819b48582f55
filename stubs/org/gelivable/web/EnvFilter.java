/* Stand-in for the Geli request environment (org.gelivable.web), which cannot be had: binds each request to its thread for Env. */
package org.gelivable.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EnvFilter implements Filter {
	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		EnvUtils.request.set((HttpServletRequest) req);
		EnvUtils.response.set((HttpServletResponse) resp);
		try {
			chain.doFilter(req, resp);
		} finally {
			EnvUtils.request.remove();
			EnvUtils.response.remove();
		}
	}

	public void destroy() {
	}
}
