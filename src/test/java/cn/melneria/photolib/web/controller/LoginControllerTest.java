/*
 * Drives the login page with the tickets admin, guest and an unknown one, and drives logout,
 * checking the session user, the phl_user row and log counts. It also checks that the sign-in and
 * rights checks judge the servlet path the dispatcher routes, not the raw request URI.
 */
package cn.melneria.photolib.web.controller;

import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import cn.melneria.photolib.entity.User;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/** 登录、退出（1003 guest 无权限） */
public class LoginControllerTest extends AbstractControllerTest {
	/**
	 * Tests compare this count before and after a request to see that one row was written.
	 */
	private int logs(long userId) {
		return jdbc.queryForInt("select count(1) from phl_log where user_id = ?", userId);
	}

	@Test
	public void adminLogsInAndGetsUserRow() throws Exception {
		// The user row is removed so login has to create it again.
		jdbc.update("delete from phl_user where user_id = 1001");
		int logs = logs(1001);
		MockHttpSession session = (MockHttpSession) mvc.perform(get("/login/login.htm").param("st", "admin"))
				.andExpect(redirectedUrl("../group/list.htm")).andReturn().getRequest().getSession();
		assertEquals(1001, ((User) session.getAttribute("__USER__")).getUserId());
		assertEquals("admin", jdbc.queryForObject("select account from phl_user where user_id = 1001", String.class));
		assertEquals(logs + 1, logs(1001));
	}

	@Test
	public void userWithoutRightsIsRefused() throws Exception {
		// With no acl rows, user 1003 is refused: the login view shows a message, no session user
		// is set and no user row is created.
		jdbc.update("delete from sec_acl where user_id = 1003");
		jdbc.update("delete from phl_user where user_id = 1003");
		mvc.perform(get("/login/login.htm").param("st", "guest"))
				.andExpect(view().name("login/login"))
				.andExpect(model().attribute("message", "你没有本系统的权限"))
				.andExpect(request().sessionAttribute("__USER__", nullValue()));
		assertEquals(0, jdbc.queryForInt("select count(1) from phl_user where user_id = 1003"));
	}

	@Test
	public void unknownTicketShowsLoginPage() throws Exception {
		// An unknown ticket shows the plain login page, with no message.
		mvc.perform(get("/login/login.htm").param("st", "nobody"))
				.andExpect(view().name("login/login"))
				.andExpect(model().attributeDoesNotExist("message"))
				.andExpect(request().sessionAttribute("__USER__", nullValue()));
	}

	@Test
	public void signInCheckSeesThePathTheDispatcherRoutes() throws Exception {
		// The raw URI differs from the routed path /category/list.htm; without a session, the
		// request is sent to login on the host from the header.
		mvc.perform(get("/category/list.htm").header("host", "localhost").with(path("/outer/../category/list.htm")))
				.andExpect(redirectedUrl("http://localhost/login/login.htm"));
		// The raw URI is a percent-escaped form of /auth/role_list.htm, and user 1003 lacking
		// rights must still get a SecurityException.
		mvc.perform(get("/auth/role_list.htm").session(session(1003)).with(path("/%61uth/role_list.htm")))
				.andExpect(model().attribute("exception", instanceOf(SecurityException.class)));
	}

	/** the raw URI a browser may send for the servlet path the container decodes */
	private RequestPostProcessor path(final String rawUri) {
		return new RequestPostProcessor() {
			public MockHttpServletRequest postProcessRequest(MockHttpServletRequest request) {
				// The builder's URI becomes the servlet path before the raw one replaces it, so
				// the two differ the way a container leaves them.
				request.setServletPath(request.getRequestURI());
				request.setRequestURI(rawUri);
				return request;
			}
		};
	}

	@Test
	public void logoutWritesLogAndEndsSession() throws Exception {
		MockHttpSession session = session(ADMIN);
		int logs = logs(1001);
		// Logout writes one log row for the user, invalidates the session and redirects to
		// login.htm.
		mvc.perform(get("/login/logout.htm").session(session)).andExpect(redirectedUrl("login.htm"));
		assertTrue(session.isInvalid());
		assertEquals(logs + 1, logs(1001));
	}
}
