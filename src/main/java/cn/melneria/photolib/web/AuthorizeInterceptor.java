/*
 * Gates each mapped request before its handler runs: a few login, probe and publishing paths pass
 * straight through. Any other path needs a User in the session under "__USER__", or the client is
 * redirected to the login page. Paths containing "/auth/" also go through an admin check on that
 * user's id.
 */
package cn.melneria.photolib.web;

import cn.melneria.auth.AuthFacade;
import cn.melneria.photolib.entity.User;
import cn.melneria.photolib.util.AppLog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.springframework.web.util.UrlPathHelper;

/**
 * 登录以及安全检查
 */
public class AuthorizeInterceptor extends HandlerInterceptorAdapter {
	@Autowired
	AuthFacade authFacade;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object command) throws Exception {
		String uri = new UrlPathHelper().getLookupPathForRequest(request);
		AppLog.LOG.debug("request uri: {}", uri);
		
		// indexOf lets "/outer" match anywhere in the path, while the other exempt paths must
		// match the end of the path.
		if (uri.endsWith("/login.htm") || uri.indexOf("/outer") != -1
				|| uri.endsWith("/imp.htm") || uri.endsWith("/publish.htm")
				|| uri.endsWith("/readiness.probe")) {
			return true;
		}

		User user = (User) request.getSession().getAttribute("__USER__");
		if (user == null) {
			String root = "http://" + request.getHeader("host")
					+ request.getContextPath();
			response.sendRedirect(root + "/login/login.htm");
			return false;
		}

		// 是否是超级用户
		if (uri.indexOf("/auth/") != -1) {
			// The return value is ignored, so the request proceeds unless checkAdmin throws.
			authFacade.checkAdmin(user.getUserId());
		}

		return true;
	}
}
