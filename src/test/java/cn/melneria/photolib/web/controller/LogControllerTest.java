/*
 * Checks that pages write operation-log rows, and that both the log list page and
 * LogService.pagerLog find them by filter. setUp records the highest log id, so tearDown removes
 * only ADMIN's newer rows and the service test can insert rows with ids just above it.
 */
package cn.melneria.photolib.web.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import cn.melneria.photolib.entity.Category;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.Log;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.service.LogService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

/** 操作日志：登录和类型页面写下的行，按日期、用户、动作查出（日志查询权限） */
public class LogControllerTest extends AbstractControllerTest {
	/**
	 * Highest log_id before the test, or 0 on an empty table through coalesce.
	 */
	private long before;

	@Before
	public void setUp() {
		before = jdbc.queryForLong("select coalesce(max(log_id), 0) from phl_log");
	}

	@After
	public void tearDown() {
		jdbc.update("delete from phl_type where name like 'log%'");
		// Removes only the rows added during the test for ADMIN.
		jdbc.update("delete from phl_log where log_id > ? and user_id = ?", before, ADMIN);
	}

	private List<?> logs(String action) throws Exception {
		// Rows are written with now(), so a range of today to today covers them; the list page
		// takes dates as yyyy-MM-dd.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		return (List<?>) mvc.perform(get("/log/list.htm").session(session(ADMIN)).param("timeFrom", today).param("timeTo", today).param("user", "" + ADMIN).param("action", action))
				.andReturn().getModelAndView().getModel().get("logList");
	}

	@Test
	public void rowsWrittenByOtherPagesAreFound() throws Exception {
		// Logs in with the admin ticket; the session this creates carries the user into the next
		// request.
		MockHttpSession admin = (MockHttpSession) mvc.perform(get("/login/login.htm").servletPath("/login/login.htm").param("st", "admin")).andReturn().getRequest().getSession();
		mvc.perform(post("/type/edittype.htm").servletPath("/type/edittype.htm").session(admin).param("id", "0").param("name", "log日志类型"));
		// The action recorded for the type save is its servlet path followed by /create.
		List<?> logs = logs("/type/edittype.htm/create");
		Log log = (Log) logs.get(0);
		assertEquals(true, log.getDetail().contains("name:log日志类型"));
		assertEquals(ADMIN, log.getUserId());
		assertEquals("/type/edittype.htm/create", ((Log) logs.get(logs.size() - 1)).getAction());
		assertEquals("/login/login.htm", ((Log) logs("/login/login.htm").get(0)).getAction());
		// The editor holds no log query right and gets the error view.
		mvc.perform(get("/log/list.htm").session(session(EDITOR))).andExpect(view().name("error"));
	}

	@Autowired
	private LogService logService;

	/** the ids of the rows that pagerLog finds with action i26a and these filters */
	private List<Long> found(String ip, Category cate, Group group, Photo photo) {
		List<Long> ids = new ArrayList<Long>();
		// Only the service test inserts rows with action i26a; subtracting before turns their ids
		// into 1 and 2.
		for (Log log : logService.pagerLog(null, null, null, "i26a", ip, cate, group, photo, 25, 1).getPage(1, Log.class)) {
			ids.add(log.getLogId() - before);
		}
		return ids;
	}

	@Test
	public void serviceFiltersByIpCategoryGroupAndPhoto() {
		String row = "insert into phl_log (log_id, action, ip, user_id, time, categroy_id, group_id, photo_id) values (?, 'i26a', ?, ?, now(), ?, ?, ?)";
		// The two rows differ in every filter column: IP, category, group and photo.
		jdbc.update(row, before + 1, "127.0.0.11", ADMIN, 11, 21, 31);
		jdbc.update(row, before + 2, "127.0.0.12", ADMIN, 12, 22, 32);
		Category cate = new Category();
		cate.setCategoryId(11);
		Group group = new Group();
		group.setGroupId(22);
		Photo photo = new Photo();
		photo.setPhotoId(31);
		// IP .12 matches row 2, category 11 row 1, group 22 row 2 and photo 31 row 1.
		assertEquals("[2] [1] [2] [1]", found("127.0.0.12", null, null, null) + " " + found(null, cate, null, null) + " " + found(null, null, group, null) + " "
				+ found(null, null, null, photo));
	}
}
