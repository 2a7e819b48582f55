/*
 * Tests the permission admin pages and the permission checks they drive. @Before first runs
 * tearDown to remove leftovers, revokes all of the editor's grants, then adds role ROLE and three
 * categories: CATE, CHILD under CATE, and OTHER beside it. Most tests post through the admin
 * session, then check the model, the redirect, or the sec_* rows directly.
 * editorLogsInAndActsOnlyWhereGranted ties these together: a grant on CATE plus the CATEGORY_LOCK
 * function lets the editor log in and lock CHILD but not OTHER.
 */
package cn.melneria.photolib.web.controller;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import cn.melneria.auth.Acl;
import cn.melneria.auth.Function;
import cn.melneria.security2.authentication.UserInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** 权限管理页面（只有管理员能进）与权限检查本身 */
public class AuthControllerTest extends AbstractControllerTest {
	/**
	 * ROLE and CATE share the value 80000001 but live in different tables.
	 */
	private static final long ROLE = 80000001, CATE = 80000001, CHILD = 80000002, OTHER = 80000003;
	private MockHttpSession admin;

	@Before
	public void setUp() {
		admin = session(ADMIN);
		tearDown();
		revokeEditor();
		jdbc.update("insert into sec_role (role_id, name, application) values (?, '编辑', 'housephotolib')", ROLE);
		// CHILD's parent is CATE; CATE and OTHER hang under category 1.
		jdbc.update("insert into phl_category (category_id, parent_id, name, status) values (?, 1, '授权分类', 1), (?, ?, '子分类', 1), (?, 1, '别的分类', 1)",
				CATE, CHILD, CATE, OTHER);
	}

	@After
	public void tearDown() {
		jdbc.update("delete from sec_acl where role_id = ?", ROLE);
		jdbc.update("delete from sec_role_function where role_id = ?", ROLE);
		// Also removes roles created through add_role.htm, whose names start with "测试新角色".
		jdbc.update("delete from sec_role where role_id = ? or name like '测试新角色%'", ROLE);
		jdbc.update("delete from phl_category where category_id between ? and ?", CATE, OTHER);
		jdbc.update("delete from phl_user where user_id = ?", EDITOR);
	}

	/**
	 * Returns the redirect URL so the caller can check where the grant led.
	 */
	private String grant() throws Exception {
		return mvc.perform(post("/auth/add_acl.htm").session(admin).param("userId", "" + EDITOR).param("roleId", "" + ROLE).param("resourceId", "" + CATE))
				.andReturn().getResponse().getRedirectedUrl();
	}

	@Test
	public void grantsOnACategoryAreListedAddedAndRevoked() throws Exception {
		assertEquals("acl2.htm?resourceId=" + CATE, grant());
		List<?> acls = (List<?>) mvc.perform(get("/auth/acl2.htm").session(admin).param("resourceId", "" + CATE))
				.andExpect(model().attributeExists("category", "roles")).andReturn().getModelAndView().getModel().get("acls");
		assertEquals(1, acls.size());
		assertEquals("editor", ((Acl) acls.get(0)).getUserInfo().getAccount());
		// 重复授权被拒绝
		mvc.perform(post("/auth/add_acl.htm").session(admin).param("userId", "" + EDITOR).param("roleId", "" + ROLE).param("resourceId", "" + CATE))
				.andExpect(view().name("error"));
		mvc.perform(get("/auth/del_acl.htm").session(admin).param("userId", "" + EDITOR).param("roleId", "" + ROLE).param("resourceId", "" + CATE))
				.andExpect(redirectedUrl("acl2.htm?resourceId=" + CATE));
		// del_acl removed the only grant of ROLE.
		assertEquals(0, jdbc.queryForInt("select count(1) from sec_acl where role_id = ?", ROLE));
		// 非管理员进不了权限页面
		mvc.perform(get("/auth/acl2.htm").session(session(EDITOR))).andExpect(view().name("error"));
	}

	@Test
	public void userPickerSearchesByAccountOrByAreaAndDepartment() throws Exception {
		// "edit" matches account editor (1002) but not admin (1001).
		mvc.perform(get("/auth/sel_user.htm").session(admin).param("account", "edit"))
				.andExpect(model().attribute("userPage", containsString("selectUser(1002)")))
				.andExpect(model().attribute("userPage", not(containsString("selectUser(1001)"))));
		// Area 1 with department 11 also finds 1002 and not 1001.
		mvc.perform(get("/auth/sel_user.htm").session(admin).param("areaId", "1").param("deptId", "11"))
				.andExpect(model().attribute("userPage", containsString("selectUser(1002)")))
				.andExpect(model().attribute("userPage", not(containsString("selectUser(1001)"))));
	}

	@Test
	public void usersOfTheApplicationAndTheirGrants() throws Exception {
		grant();
		List<?> users = (List<?>) mvc.perform(get("/auth/user_list.htm").session(admin)).andReturn().getModelAndView().getModel().get("users");
		boolean found = false;
		for (Object user : users) {
			// The list may hold other users, so only the editor's presence is checked.
			found |= ((UserInfo) user).getId() == EDITOR;
		}
		assertEquals(true, found);
		List<?> acls = (List<?>) mvc.perform(get("/auth/user.htm").session(admin).param("userId", "" + EDITOR))
				.andExpect(model().attributeExists("userInfo")).andReturn().getModelAndView().getModel().get("acls");
		assertEquals("" + CATE, ((Acl) acls.get(0)).getResourceId());
	}

	@Test
	public void rolesAreAddedUpdatedAndDeleted() throws Exception {
		mvc.perform(post("/auth/add_role.htm").session(admin).param("name", "测试新角色").param("displayOrder", "3").param("rank", "2").param("description", "说明"))
				.andExpect(redirectedUrl("role_list.htm"));
		// The new role is found by name under the housephotolib application.
		long id = jdbc.queryForLong("select role_id from sec_role where name = '测试新角色' and application = 'housephotolib'");
		mvc.perform(post("/auth/update_role.htm").session(admin).param("roleId", "" + id).param("name", "测试新角色二").param("displayOrder", "4").param("rank", "5").param("description", "新说明"));
		// concat_ws puts the four saved columns into one string, so one assertion checks every
		// field of the update.
		assertEquals("测试新角色二,4,5,新说明", jdbc.queryForObject("select concat_ws(',', name, display_order, rank, description) from sec_role where role_id = ?", String.class, id));
		assertEquals(true, ((List<?>) mvc.perform(get("/auth/role_list.htm").session(admin)).andReturn().getModelAndView().getModel().get("roles")).size() > 1);
		mvc.perform(get("/auth/del_role.htm").session(admin).param("roleId", "" + id));
		assertEquals(0, jdbc.queryForInt("select count(1) from sec_role where role_id = ?", id));
	}

	@Test
	public void functionsOfARoleAreSavedAsTheCheckedSet() throws Exception {
		jdbc.update("insert into sec_role_function (role_id, function_id, application) values (?, 1, 'housephotolib'), (?, 2, 'housephotolib')", ROLE, ROLE);
		// The role had functions 1 and 2; posting 2 and 9 keeps 2, drops 1 and adds 9.
		mvc.perform(post("/auth/role_function.htm").session(admin).param("roleId", "" + ROLE).param("selRight", "2", "9"))
				.andExpect(redirectedUrl("role_function.htm?roleId=" + ROLE));
		assertEquals("2,9", jdbc.queryForObject("select group_concat(function_id order by function_id) from sec_role_function where role_id = ?", String.class, ROLE));
		List<?> funs = (List<?>) mvc.perform(get("/auth/role_function.htm").session(admin).param("roleId", "" + ROLE))
				.andExpect(model().attributeExists("allFuns")).andReturn().getModelAndView().getModel().get("rolefuns");
		assertEquals(2, funs.size());
		// A post with no selRight clears every function of the role.
		mvc.perform(post("/auth/role_function.htm").session(admin).param("roleId", "" + ROLE));
		assertEquals(0, jdbc.queryForInt("select count(1) from sec_role_function where role_id = ?", ROLE));
	}

	@Test
	public void clearCacheShowsConfirmation() throws Exception {
		mvc.perform(get("/auth/clearCache.htm").session(admin)).andExpect(view().name("auth/clearCache"));
	}

	@Test
	public void editorLogsInAndActsOnlyWhereGranted() throws Exception {
		// With no grants, login answers with the no-permission message instead of redirecting.
		mvc.perform(get("/login/login.htm").param("st", "editor")).andExpect(model().attribute("message", "你没有本系统的权限"));
		MockHttpSession editor = session(EDITOR);
		// Before the grant, locking CHILD is refused.
		mvc.perform(get("/category/lock.htm").session(editor).param("id", "" + CHILD)).andExpect(view().name("error"));
		grant();
		// The role gets CATEGORY_LOCK only, which also drops any other function.
		mvc.perform(post("/auth/role_function.htm").session(admin).param("roleId", "" + ROLE).param("selRight", "" + Function.CATEGORY_LOCK));
		// Login now redirects and leaves the user in the session.
		assertNotNull(mvc.perform(get("/login/login.htm").param("st", "editor")).andExpect(redirectedUrl("../group/list.htm"))
				.andReturn().getRequest().getSession().getAttribute("__USER__"));
		// The grant is on CATE, yet CHILD can be locked; status becomes -1 and the redirect goes
		// to the parent's list.
		mvc.perform(get("/category/lock.htm").session(editor).param("id", "" + CHILD)).andExpect(redirectedUrl("list.htm?id=" + CATE));
		assertEquals(-1, jdbc.queryForInt("select status from phl_category where category_id = ?", CHILD));
		// OTHER is outside CATE, so a SecurityException reaches the model and OTHER's status stays
		// 1.
		mvc.perform(get("/category/lock.htm").session(editor).param("id", "" + OTHER))
				.andExpect(model().attribute("exception", org.hamcrest.CoreMatchers.instanceOf(SecurityException.class)));
		assertEquals(1, jdbc.queryForInt("select status from phl_category where category_id = ?", OTHER));
	}
}
