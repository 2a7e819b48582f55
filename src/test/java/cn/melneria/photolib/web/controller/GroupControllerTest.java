/*
 * Drives the group pages through MockMvc against a real database, sending most requests with an
 * admin session and then checking rows through the shared jdbc template. setUp first runs tearDown
 * to clear leftovers, then inserts two categories and three groups with fixed ids in a reserved
 * band. tearDown deletes dependent rows before the groups and categories, finding every test group
 * through the MINE subquery. The helpers perform, model and statuses wrap the session, the model
 * lookup and the status readout that most tests share.
 */
package cn.melneria.photolib.web.controller;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import cn.melneria.auth.Function;
import cn.melneria.photolib.entity.Counter;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.pcbaby.entity.PcbabyExtraFunction;
import cn.melneria.photolib.pcbaby.service.PcbabyExtraService;
import cn.melneria.photolib.pconline.service.PconlineExtraService;
import cn.melneria.product.server.ProductLibrary;
import cn.melneria.security2.authentication.Client;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.sun.net.httpserver.HttpServer;

/** 图集页面：分类下的图集、编辑、查询与批量、发布暂扣、移动、回收站、焦点、日统计、相关标签、在线站推送产品库 */
public class GroupControllerTest extends AbstractControllerTest {
	/**
	 * Ids sit in the 100000000–109999999 band that MINE and tearDown treat as test rows; CATE and
	 * G1 share a value because they key different tables.
	 */
	private static final long CATE = 100000001, CATE2 = 100000002, G1 = 100000001, G2 = 100000002, G3 = 100000003, G4 = 100000004;
	/**
	 * Matches every group a test may leave behind: groups named with the test prefix in the test
	 * categories or in 19 (where the online publish test moves G1), groups trashed from a test
	 * category (original_category_id), and any id in the band.
	 */
	private static final String MINE = "(select group_id from phl_group where category_id in (" + CATE + "," + CATE2 + ",19) and name like '测试图集%'"
			+ " or original_category_id in (" + CATE + "," + CATE2 + ") or group_id between 100000000 and 109999999)";
	/**
	 * Address of the product library endpoint; the online publish test starts a local server on
	 * its port and reads the pushed state back by a GET on it.
	 */
	@Autowired
	@Qualifier("productUrl")
	private String productUrl;
	/**
	 * Rebuilt in each setUp; perform attaches it to every admin request.
	 */
	private MockHttpSession admin;

	@Before
	public void setUp() {
		admin = session(ADMIN);
		// Clears rows from a run that stopped before its @After, so the fixed-id inserts below do
		// not collide.
		tearDown();
		jdbc.update("insert into phl_category (category_id, parent_id, name, status) values (?, 1, '测试分类甲', 1), (?, 1, '测试分类乙', 1)", CATE, CATE2);
		// G1 and G2 are drafts (status 0) and G3 is published (status 1), so statuses() reads
		// "0,0,1" right after setUp.
		jdbc.update("insert into phl_group (group_id, name, category_id, status, create_at, update_at, create_by, kinds) values (?, '测试图集一', ?, 0, now(), now(), 1001, 0),"
				+ " (?, '测试图集二', ?, 0, now(), now(), 1001, 0), (?, '测试图集三', ?, 1, now(), now(), 1001, 0)", G1, CATE, G2, CATE, G3, CATE);
	}

	@After
	public void tearDown() {
		// Child tables go first because MINE finds their group ids only while the phl_group rows
		// still exist.
		for (String table : new String[] { "phl_focus", "phl_group_desc", "phl_group_phl_tag", "phl_log", "phl_extra_function", "phl_counter", "phl_daily_counter" }) {
			jdbc.update("delete from " + table + " where group_id in (select * from " + MINE + " t)");
		}
		jdbc.update("delete from phl_group where group_id in (select * from " + MINE + " t)");
		jdbc.update("delete from phl_tag where value like '测试标签%'");
		// Move writes log rows keyed by the target category, which is not always a test group row
		// that MINE covers.
		jdbc.update("delete from phl_log where categroy_id in (?, ?)", CATE, CATE2);
		// Extra tags inserted by the related-tags test.
		jdbc.update("delete from phl_extra_tag where extra_id between 100000000 and 109999999");
		jdbc.update("delete from phl_category where category_id in (?, ?)", CATE, CATE2);
		// Pairs with the grantEditor calls in the editor test.
		revokeEditor();
	}

	private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request.session(admin));
	}

	/**
	 * Returns one attribute from the model of the ModelAndView that the controller produced for
	 * the request.
	 */
	private Object model(MockHttpServletRequestBuilder request, String name) throws Exception {
		return perform(request).andReturn().getModelAndView().getModel().get(name);
	}

	private String statuses() {
		// Ordered by group_id, so the string reads G1,G2,G3; after setUp it is "0,0,1".
		return jdbc.queryForObject("select group_concat(status order by group_id) from phl_group where group_id in (?, ?, ?)", String.class, G1, G2, G3);
	}

	@Test
	public void listDrawsTheTreeAndTheGridPagesTheCategorysGroups() throws Exception {
		// The tree script must open at the requested category through a getCate(id) call.
		assertThat(model(get("/group/list.htm").param("id", "" + CATE), "categoryArray").toString(), containsString("getCate(" + CATE + ");"));
		// The total of 3 counts all of CATE's groups, including the published G3.
		perform(get("/group/getGroupList.htm").param("cId", "" + CATE).param("pageNo", "1"))
				.andExpect(content().string(containsString("\"total\":3"))).andExpect(content().string(containsString("测试图集二")));
	}

	private MockHttpServletRequestBuilder save(String id, String name, String tag) {
		// The full edit form: id "0" creates a group and a real id edits it; propstr gets two
		// values, and pageNo 2 comes back in the redirect to the list.
		return post("/group/editgroup.htm").param("id", id).param("pageNo", "2").param("name", name).param("categoryId", "" + CATE).param("templateId", "7")
				.param("typeId", "8").param("seriesId", "9").param("source", "来源").param("propstr", "推荐", "精华").param("propstr2", "P1").param("needComment", "0")
				.param("tag", tag).param("kinds", "3").param("cover", "c.jpg").param("voteNum", "5").param("description", "描述<b>")
				.param("banner", "").param("userName", "").param("userId", "");
	}

	@Test
	public void groupIsCreatedAndEditedKeepingItsValuesAndTagsAndTheSitesExtraFields() throws Exception {
		// The redirect returns to the same category and page the form came from.
		perform(save("0", "测试图集新", "测试标签春,测试标签夏")).andExpect(redirectedUrl("list.htm?id=" + CATE + "&pageNo=2"));
		long id = jdbc.queryForLong("select group_id from phl_group where name = '测试图集新'");
		// The two propstr values are stored joined as "推荐,精华", so this ten-column concat yields
		// eleven comma-separated parts.
		assertEquals("7,8,9,来源,推荐,精华,P1,0,3,c.jpg,5", jdbc.queryForObject("select concat_ws(',', template_id, type_id, series_id, source, propstr, propstr2,"
				+ " need_comment, kinds, cover, vote_num) from phl_group where group_id = ?", String.class, id));
		// "command" is the form-backing group; its tag string and description come back as they
		// were saved, the plain bold tag included.
		Group group = (Group) model(get("/group/editgroup.htm").param("id", "" + id).param("pid", "" + CATE), "command");
		assertEquals("测试标签春,测试标签夏 描述<b>", group.getTag() + " " + group.getDescription());
		// 表单把转义过的名称原样显示，浏览器提交的是还原后的名称：只转义一次
		perform(save("" + id, "测试图集&新", "测试标签夏,测试标签秋"));
		// Tags follow the submitted order by seq: 夏 stays, 春 is dropped and 秋 is added; the name
		// is stored with & escaped once.
		assertEquals("测试图集&amp;新 测试标签夏,测试标签秋", jdbc.queryForObject("select concat(name, ' ', (select group_concat(value order by seq) from phl_group_phl_tag"
				+ " join phl_tag using (tag_id) where group_id = ?)) from phl_group where group_id = ?", String.class, id, id));
		// 在线站的 banner、亲子站的 userName/userId 由各站的 ExtraService 保存，编辑页的 extra 取回
		Group g = new Group();
		g.setGroupId(id);
		// createBean autowires a fresh instance, so both site services can be exercised in this
		// one context.
		PconlineExtraService online = wac.getAutowireCapableBeanFactory().createBean(PconlineExtraService.class);
		online.saveExtraFunction(g, params("banner", "b1.jpg"));
		// A second save for the same group replaces the first banner, so b2.jpg is read back.
		online.saveExtraFunction(g, params("banner", "b2.jpg"));
		assertEquals("b2.jpg", online.getExtraFunction(id).getBanner());
		// Both services keep their rows in phl_extra_function, so the online row is cleared before
		// the baby service runs.
		jdbc.update("delete from phl_extra_function where group_id = ?", id);
		PcbabyExtraService baby = wac.getAutowireCapableBeanFactory().createBean(PcbabyExtraService.class);
		baby.saveExtraFunction(g, params("userName", "妈妈", "userId", "2001"));
		PcbabyExtraFunction extra = baby.getExtraFunction(id);
		assertEquals("妈妈 2001", extra.getUserName() + " " + extra.getUserId());
	}

	/**
	 * Turns alternating key and value arguments into the String[]-valued map shape of request
	 * parameters; it expects an even count, because an odd one indexes past the end.
	 */
	private static Map<String, String[]> params(String... kv) {
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], new String[] { kv[i + 1] });
		}
		return map;
	}

	@Test
	public void relatedTagsAreTheExtraTagsFoundInTheName() throws Exception {
		// Two active extra tags; only the first is a substring of the group name sent below.
		jdbc.update("insert into phl_extra_tag (extra_id, value, status) values (100000001, '测试连衣裙', 1), (100000002, '测试外套', 1)");
		// The name 夏季测试连衣裙搭配 contains 测试连衣裙 but not 测试外套, so only extra id 100000001 may appear.
		perform(get("/group/relate_tag.htm").param("groupName", "夏季测试连衣裙搭配"))
				.andExpect(content().string(containsString("\"extraTagId\":100000001"))).andExpect(content().string(not(containsString("100000002"))));
	}

	@Test
	public void searchFindsGroupsAndBatchUpdateLocksEveryMatch() throws Exception {
		// Name prefix, CATE and status 0 match the drafts G1 and G2; the published G3 is left out.
		List<?> found = (List<?>) model(get("/group/search_group.htm").param("name", "测试图集").param("categoryId", "" + CATE).param("status", "0"), "groupList");
		assertEquals(2, found.size());
		// 超过一页的草稿全部发布：已发布的不再符合条件，后面几页不能因此漏掉
		jdbc.update("insert into phl_group (group_id, name, category_id, status, create_at, update_at, create_by, kinds) select 100000010 + seq, concat('测试草稿', seq), ?, 0,"
				+ " now(), now(), 1001, 0 from seq_1_to_25", CATE);
		// Each published draft drops out of the status-0 filter as it goes; a count of 0
		// afterwards shows the later pages were still reached.
		perform(get("/group/batch_update.htm").param("type", "unlock").param("name", "测试草稿").param("status", "0"));
		assertEquals(0, jdbc.queryForInt("select count(1) from phl_group where name like '测试草稿%' and status = 0"));
		// With status 9, G3 is matched along with the drafts: all three test groups end up locked,
		// and the action forwards back to the search page.
		perform(get("/group/batch_update.htm").param("type", "lock").param("name", "测试图集").param("categoryId", "" + CATE).param("status", "9"))
				.andExpect(forwardedUrl("search_group.htm"));
		assertEquals("-1,-1,-1", statuses());
	}

	@Test
	public void publishLockAndChangeStyle() throws Exception {
		// Publishing G1 moves it from 0 to 1, and the redirect keeps its category and pageNo.
		perform(get("/group/publish.htm").param("id", "" + G1).param("pageNo", "2")).andExpect(redirectedUrl("list.htm?id=" + CATE + "&pageNo=2"));
		// Locking the published G3 sets it to -1, giving "1,0,-1".
		perform(get("/group/lock.htm").param("id", "" + G3));
		assertEquals("1,0,-1", statuses());
		// Batch publish turns the draft G2 and the locked G3 to 1 alike.
		perform(get("/group/batch_publish.htm").param("ids", G2 + "," + G3));
		assertEquals("1,1,1", statuses());
		perform(get("/group/batch_lock.htm").param("ids", G1 + "," + G2));
		assertEquals("-1,-1,1", statuses());
		// Values pair with ids by position: G1 gets kinds 4 and G3 gets 5, while G2 keeps 0.
		perform(get("/group/batch_changekinds.htm").param("ids", G1 + "," + G3).param("values", "4,5"));
		assertEquals("4,0,5", jdbc.queryForObject("select group_concat(kinds order by group_id) from phl_group where group_id in (?, ?, ?)", String.class, G1, G2, G3));
	}

	@Test
	public void anEditorChangesOnlyTheGroupsOfTheCategoryHeHasTheRightOn() throws Exception {
		// G4 lives in CATE2, where the editor is granted nothing.
		jdbc.update("insert into phl_group (group_id, name, category_id, status, create_at, update_at, create_by, kinds) values (?, '测试图集四', ?, 0, now(), now(), 1001, 0)", G4, CATE2);
		for (int function : new int[] { Function.GROUP_EDIT, Function.GROUP_PUBLISH, Function.GROUP_LOCK, Function.GROUP_REMOVE, Function.GROUP_MOVE }) {
			grantEditor(function, CATE);
		}
		MockHttpSession editor = session(EDITOR);
		// 每个选中的、符合条件的图集都查它自己分类上的权限，不只查第一个
		mvc.perform(get("/group/batch_publish.htm").session(editor).param("ids", G1 + "," + G4));
		mvc.perform(get("/group/batch_lock.htm").session(editor).param("ids", G1 + "," + G4));
		mvc.perform(get("/group/batch_changekinds.htm").session(editor).param("ids", G1 + "," + G4).param("values", "4,5"));
		// Without a category filter the name also matches G4 in CATE2, so this batch lock is
		// refused too.
		mvc.perform(get("/group/batch_update.htm").session(editor).param("type", "lock").param("name", "测试图集"));
		// 编辑查图集原来的分类，移动还查目标分类
		mvc.perform(save("" + G4, "测试图集改", "测试标签秋").session(editor));
		// cid claims CATE, but G4 really sits in CATE2; the group's own category is checked, so
		// the move is refused.
		mvc.perform(post("/group/move.htm").session(editor).param("ids", "" + G4).param("cid", "" + CATE).param("cid_to", "" + CATE));
		// G1 may be edited, but the editor holds no right on the target CATE2, so G1 stays in
		// CATE.
		mvc.perform(post("/group/move.htm").session(editor).param("ids", "" + G1).param("cid", "" + CATE).param("cid_to", "" + CATE2));
		String groups = "select group_concat(concat_ws(':', name, category_id, status, kinds) order by group_id) from phl_group where group_id in (?, ?, ?, ?)";
		// Every group keeps the name, category, status and kinds that setUp and the G4 insert gave
		// it.
		assertEquals("测试图集一:" + CATE + ":0:0,测试图集二:" + CATE + ":0:0,测试图集三:" + CATE + ":1:0,测试图集四:" + CATE2 + ":0:0",
				jdbc.queryForObject(groups, String.class, G1, G2, G3, G4));
		mvc.perform(get("/group/batch_delete.htm").session(editor).param("ids", G1 + "," + G4));
		// The batch delete that includes G4 leaves it in CATE2.
		assertEquals(CATE2, jdbc.queryForLong("select category_id from phl_group where group_id = ?", G4));
		// Trashes G4 by hand (category 0, status -1, original category CATE2), so destroy must
		// judge rights by the original category.
		jdbc.update("update phl_group set original_category_id = ?, category_id = 0, status = -1 where group_id = ?", CATE2, G4);
		mvc.perform(post("/group/batch_destroy.htm").session(editor).param("ids", G1 + "," + G4));
		// G4 survives, because the editor has no right on CATE2.
		assertEquals(1, jdbc.queryForInt("select count(1) from phl_group where group_id = ? and original_category_id = ?", G4, CATE2));
	}

	@Test
	public void moveGroupsAndLogTheTargetCategory() throws Exception {
		// After the move, the redirect goes back to the source category's list.
		perform(post("/group/move.htm").param("ids", G1 + "," + G2).param("cid", "" + CATE).param("cid_to", "" + CATE2)).andExpect(redirectedUrl("list.htm?id=" + CATE));
		assertEquals(2, jdbc.queryForInt("select count(1) from phl_group where category_id = ?", CATE2));
		// Each moved group gets its own log row under the target category.
		assertEquals(2, jdbc.queryForInt("select count(1) from phl_log where categroy_id = ? and group_id in (?, ?)", CATE2, G1, G2));
	}

	@Test
	public void trashTakesDeletedGroupsAndGivesThemBackOrDestroysThem() throws Exception {
		perform(get("/group/delete.htm").param("id", "" + G1)).andExpect(redirectedUrl("list.htm?id=" + CATE));
		perform(get("/group/batch_delete.htm").param("ids", G2 + "," + G3));
		// The trash of CATE finds all three deleted groups through their original category.
		assertEquals(3, ((List<?>) model(get("/group/trash.htm").param("id", "" + CATE), "groupList")).size());
		perform(get("/group/restore.htm").param("id", "" + G1)).andExpect(redirectedUrl("list.htm?id=" + CATE));
		perform(get("/group/destroy.htm").param("id", "" + G2));
		// G1 is deleted again so it can be destroyed in the batch below.
		perform(get("/group/delete.htm").param("id", "" + G1));
		// Here ids arrive as two values of one parameter rather than as a comma list.
		perform(post("/group/batch_destroy.htm").param("ids", "" + G1, "" + G3)).andExpect(redirectedUrl("list.htm?id=" + CATE));
		// Nothing is left either in CATE or remembered as coming from it.
		assertEquals(0, jdbc.queryForInt("select count(1) from phl_group where category_id = ? or original_category_id = ?", CATE, CATE));
	}

	@Test
	public void focusIsAddedOncePerCategoryAndRemoved() throws Exception {
		perform(post("/group/add_focus.htm").param("id", "" + G1).param("url", "http://f/1").param("category_id", "" + CATE2)).andExpect(redirectedUrl("focus.htm?id=" + G1));
		perform(post("/group/add_focus.htm").param("id", "" + G1).param("url", "http://f/2").param("category_id", "" + CATE));
		// A second focus for CATE is refused, and the notice is left in the session as a flash
		// message.
		perform(post("/group/add_focus.htm").param("id", "" + G1).param("url", "http://f/3").param("category_id", "" + CATE));
		assertEquals("本组图已经是此分类的焦点了,不能重复添加！", admin.getAttribute("flash_notice"));
		// Two focuses remain, one per category.
		assertEquals(2, ((List<?>) model(get("/group/focus.htm").param("id", "" + G1), "focusList")).size());
		perform(get("/group/batch_removefocus.htm").param("id", "" + G1));
		// queryForLong needs exactly one CATE2 focus row left after the batch removal.
		long focusId = jdbc.queryForLong("select focus_id from phl_focus where group_id = ? and category_id = ?", G1, CATE2);
		perform(get("/group/delete_focus.htm").param("id", "" + focusId)).andExpect(redirectedUrl("focus.htm?id=" + G1));
		assertEquals(0, jdbc.queryForInt("select count(1) from phl_focus where group_id = ?", G1));
	}

	@Test
	public void dailyShowsTheTotalsAndTheDaysInRange() throws Exception {
		jdbc.update("insert into phl_counter (counter_id, group_id, pv, ip, uv) values (100000001, ?, 30, 20, 10)", G1);
		// One daily row falls inside the requested range and one after it.
		jdbc.update("insert into phl_daily_counter (daily_counter_id, group_id, count_date, uv) values (100000001, ?, '2024-05-01', 4), (100000002, ?, '2024-06-01', 5)", G1, G1);
		Map<String, Object> model = perform(get("/group/daily.htm").param("id", "" + G1).param("timeFrom", "2024-05-01").param("timeTo", "2024-05-31"))
				.andReturn().getModelAndView().getModel();
		// The totals come from phl_counter whatever the range, so pv is 30.
		assertEquals(30, ((Counter) model.get("groupCunter")).getPv());
		// Only the daily row inside the range is listed.
		assertEquals(1, ((List<?>) model.get("dailyCounterList")).size());
	}

	@Test
	public void onlinePublishPushesToTheProductLibraryAndFocusesCategory41() throws Exception {
		// insert ignore returns 1 only if category 19 was absent; the flag lets finally delete it
		// only in that case.
		boolean newIt = jdbc.update("insert ignore into phl_category (category_id, parent_id, name, status) values (19, 1, 'IT', 1)") == 1;
		// With two product ids in propstr2, the first one, P9, is the one expected at the product
		// library.
		jdbc.update("update phl_group set category_id = 19, propstr2 = 'P9,P8' where group_id = ?", G1);
		HttpServer server = ProductLibrary.start(URI.create(productUrl).getPort());
		// The client application name is static state, so the old value is kept and restored in
		// finally for the tests that run after this one.
		String app = Client.getApplication();
		Client.setApplication("onlinephotolib");
		try {
			perform(get("/group/publish.htm").param("id", "" + G1));
			// Reading productUrl returns what the publish pushed.
			assertThat(IOUtils.toString(new URL(productUrl), "UTF-8"), containsString("\"productId\":\"P9\""));
			// Publishing this group also adds a focus in category 41.
			assertEquals(1, jdbc.queryForInt("select count(1) from phl_focus where group_id = ? and category_id = 41", G1));
			perform(get("/group/lock.htm").param("id", "" + G1));
			// After the lock, the library reports an empty object.
			assertEquals("{}", IOUtils.toString(new URL(productUrl), "UTF-8"));
		} finally {
			Client.setApplication(app);
			// stop(0) closes the server without waiting for open exchanges.
			server.stop(0);
			if (newIt) {
				jdbc.update("delete from phl_category where category_id = 19");
			}
		}
	}

	@Test
	public void searchByKeywordAndPhotoIdFindsOnlyThatPhotosGroupOnce() throws Exception {
		// G1 holds two photos with the keyword name and G2 one; photo 100000003 belongs to G2.
		jdbc.update("insert into phl_photo (photo_id, group_id, seq, name) values (100000001, ?, 1, '测试花'), (100000002, ?, 2, '测试花'), (100000003, ?, 1, '测试花')", G1, G1, G2);
		try {
			List<?> found = (List<?>) model(get("/group/search_group.htm").param("keyWord", "测试花").param("photoId", "100000003"), "groupList");
			assertEquals(1, found.size());
			// The photo id narrows the keyword match to G2, listed once.
			assertEquals(G2, ((Group) found.get(0)).getGroupId());
		} finally {
			// tearDown does not clear phl_photo, so these rows are removed here.
			jdbc.update("delete from phl_photo where photo_id between 100000001 and 100000003");
		}
	}

	@Test
	public void descriptionFilterLeavesNoEventAttributeAfterASlashNorANestedScheme() throws Exception {
		// Descriptions live in phl_group_desc and are found through the unique test group name.
		String desc = "select description from phl_group_desc where group_id = (select group_id from phl_group where name = ?)";
		// The event attribute follows a slash inside the tag, with no space before it.
		perform(post("/group/editgroup.htm").param("id", "0").param("name", "测试图集斜杠").param("categoryId", "" + CATE).param("description", "<img src=\"a.jpg\"/onclick=\"zoom()\">卧室"));
		// Only the onclick attribute is gone; the tag and text stay.
		assertEquals("<img src=\"a.jpg\">卧室", jdbc.queryForObject(desc, String.class, "测试图集斜杠"));
		// The scheme is nested inside itself: removing the inner one leaves an outer one, and both
		// are stripped.
		perform(post("/group/editgroup.htm").param("id", "0").param("name", "测试图集嵌套").param("categoryId", "" + CATE).param("description", "<a href=\"javajavascript:script:show()\">看图</a>"));
		assertEquals("<a href=\"show()\">看图</a>", jdbc.queryForObject(desc, String.class, "测试图集嵌套"));
	}
}
