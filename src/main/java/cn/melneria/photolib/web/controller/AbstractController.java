/*
 * Base for controllers that need the logged-in user and audit Log records. getCurrentUser reads
 * the "__USER__" session attribute of the request held by EnvUtils' per-request Env and throws
 * AppException when it is missing. So prepareLog also fails for requests with no logged-in user,
 * before it builds anything. Both methods depend on EnvUtils.getEnv() being bound to the current
 * request.
 */
package cn.melneria.photolib.web.controller;

import cn.melneria.auth.AuthFacade;
import cn.melneria.photolib.entity.Log;
import cn.melneria.photolib.entity.User;
import cn.melneria.photolib.exception.AppException;
import cn.melneria.photolib.util.StringUtils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.gelivable.web.Env;
import org.gelivable.web.EnvUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * controller基类
 */
public abstract class AbstractController {
	protected static final Logger LOG = LoggerFactory.getLogger("applog");

	@Autowired
	protected AuthFacade authFacade;

	protected User getCurrentUser() {
		Env env = EnvUtils.getEnv();

		User user = (User) env.getRequest().getSession()
				.getAttribute("__USER__");
		// A missing user means the session expired or the user never logged in. Throwing here
		// stops the calling handler before any of its own work runs.
		if (user == null) {
			throw new AppException("登陆超时或者未登录，请重新登录！");
		}
		return user;
	}

	protected Log prepareLog(String action, String detail) {
		User user = getCurrentUser();
		Env env = EnvUtils.getEnv();
		HttpServletRequest request = env.getRequest();

		Log log = new Log();
		String ip = request.getHeader("X-Forwarded-For");
		log.setIp(request.getRemoteAddr() + (ip == null ? "" : "/ " + ip));

		String refer = request.getHeader("Referer");
		// Referers longer than 250 characters are cut to their first 250, so very long URLs still
		// fit in the log.
		if (refer != null && refer.length() > 250) {
			// 简单截取
			refer = refer.substring(0, 250);
		}
		String s = request.getServletPath();
		// Maps a forwarded JSP path back to its URL: "/WEB-INF/jsp/config/list.jsp" becomes
		// "/config/list.htm", and action "create" then gives "/config/list.htm/create".
		s = s.replace("/WEB-INF/jsp", "");
		s = s.replace(".jsp", ".htm");
		if (StringUtils.isNotBlank(action)) {
			s = s + "/" + action;
		}
		log.setReferer(refer);
		log.setTime(new Date(System.currentTimeMillis()));
		log.setUserId(user.getUserId());
		log.setAction(s);
		log.setDetail(detail);
		
		LOG.debug("detail >> {}", detail);
		return log;
	}

	/**
	 * A null action leaves the servlet path unchanged, with no "/action" suffix.
	 */
	protected Log prepareLog(String detail) {
		return prepareLog(null, detail);
	}
}
