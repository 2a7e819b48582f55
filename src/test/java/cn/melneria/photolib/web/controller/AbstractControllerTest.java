/*
 * Base class for controller tests. It loads the application context with the MVC context as its
 * child and, before each test, builds MockMvc with EnvFilter and a JdbcTemplate on the same
 * DataSource. Tests then log in through session and change the editor's rights directly in the
 * sec_* tables. Any @Before in a subclass can use mvc and jdbc.
 */
package cn.melneria.photolib.web.controller;

import cn.melneria.photolib.entity.User;
import cn.melneria.security2.authentication.Client;

import javax.sql.DataSource;

import org.gelivable.web.EnvFilter;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** 控制器测试的公共部分：真实的 Spring 配置、photolib_test 库；用户见 sso-users.csv（1001 admin 管理员，1002 editor，1003 guest） */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"), @ContextConfiguration("classpath:spring-mvc.xml") })
public abstract class AbstractControllerTest {
	public static final long ADMIN = 1001, EDITOR = 1002;
	@Autowired
	protected WebApplicationContext wac;
	@Autowired
	protected DataSource dataSource;
	protected MockMvc mvc;
	protected JdbcTemplate jdbc;

	@Before
	public void setUpMvc() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(new EnvFilter()).build();
		jdbc = new JdbcTemplate(dataSource);
	}

	/** 已登录的会话 */
	protected MockHttpSession session(long userId) {
		// Only the ID and the account from Client are set. Controllers read the user from the
		// "__USER__" session attribute.
		User user = new User();
		user.setUserId(userId);
		user.setAccount(Client.getUser("" + userId).getAccount());
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("__USER__", user);
		return session;
	}

	/** 去掉 editor 的全部授权 */
	protected void revokeEditor() {
		jdbc.update("delete from sec_acl where user_id = ?", EDITOR);
	}

	/** 给 editor 一个只含该功能的角色（id 为 900000 + 功能id），授权在分类 categoryId 上 */
	protected void grantEditor(long functionId, long categoryId) {
		// Example: function 7 gives role 900007. "insert ignore" makes a repeated grant of the
		// same function and category do nothing.
		long roleId = 900000 + functionId;
		String app = Client.getApplication();
		jdbc.update("insert ignore into sec_role (role_id, name, application) values (?, ?, ?)", roleId, "测试角色" + functionId, app);
		jdbc.update("insert ignore into sec_role_function (role_id, function_id, application) values (?, ?, ?)", roleId, functionId, app);
		// The ACL resource is the category ID as a string, under the current application.
		jdbc.update("insert ignore into sec_acl (resource_id, user_id, role_id, application) values (?, ?, ?, ?)", "" + categoryId, EDITOR, roleId, app);
	}
}
