/*
 * Runs the report pages against the real database through MockMvc and checks either the model map
 * or the exported xls sheet parsed with jxl. setUp seeds three categories and six groups, all
 * created by user 1002 on DAY, and tearDown removes everything by fixed id ranges. The map and
 * excel helpers always send the session held in the admin field. The workload test therefore
 * reassigns that field to an editor session, so the same helpers then run as the editor.
 */
package cn.melneria.photolib.web.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import cn.melneria.auth.Function;
import cn.melneria.photolib.util.Pager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** 报表：分类图集数、分类流量、编辑工作量（及导出）、标签图片数（及导出）。图集都是 editor 在 2001-02-03 建的 */
public class ReportControllerTest extends AbstractControllerTest {
	/**
	 * The ids sit in one high block so tearDown can delete them by range: CATE..HOUSE for
	 * categories, G..G+9 for groups, counters and photos, and TAG..TAG+9 for tags. DAY_GROUPS
	 * equals the six groups inserted in setUp.
	 */
	private static final long CATE = 130000001, CHILD = 130000002, HOUSE = 130000003, G = 130000010, TAG = 130000020, DAY_GROUPS = 6;
	private static final String DAY = "2001-02-03";
	private MockHttpSession admin;

	@Before
	public void setUp() {
		admin = session(ADMIN);
		// Cleaning first removes rows left by an aborted run, so the inserts below do not collide
		// with old ids.
		tearDown();
		// The parameters fill the placeholders in order: CATE gets parent 1, CHILD gets parent
		// CATE, and HOUSE gets parent 897, so HOUSE lies outside the CATE tree.
		jdbc.update("insert into phl_category (category_id, parent_id, name, status) values (?, 1, '报表分类', 1), (?, ?, '报表子分类', 1), (?, 897, '家居子分类', 1)",
				CATE, CHILD, CATE, HOUSE);
		// 草稿、已发布、暂扣、回收站（原在子分类），及家居子分类下的已发布、草稿
		String g = "insert into phl_group (group_id, name, status, category_id, original_category_id, create_by, create_at) values (?, ?, ?, ?, ?, 1002, '" + DAY + " 10:00:00' + interval ? minute)";
		// The last argument is a minute offset added to 10:00 on DAY. Offsets 0 to 5 give each
		// group its own creation time inside that one day.
		jdbc.update(g, G, "草稿图集", 0, CATE, 0, 0);
		jdbc.update(g, G + 1, "发布图集", 1, CHILD, 0, 1);
		jdbc.update(g, G + 2, "暂扣图集", -1, CHILD, 0, 2);
		// The trashed group has category 0 and keeps CHILD only as its original category, which is
		// how it is still counted under CHILD and CATE.
		jdbc.update(g, G + 3, "回收图集", 0, 0, CHILD, 3);
		jdbc.update(g, G + 4, "家居发布", 1, HOUSE, 0, 4);
		jdbc.update(g, G + 5, "家居草稿", 0, HOUSE, 0, 5);
		// "insert ignore" leaves any existing user 1002 in place instead of failing.
		jdbc.update("insert ignore into phl_user (user_id, account) values (1002, 'editor')");
	}

	@After
	public void tearDown() {
		jdbc.update("delete from phl_category where category_id between ? and ?", CATE, HOUSE);
		jdbc.update("delete from phl_group where group_id between ? and ?", G, G + 9);
		jdbc.update("delete from phl_counter where counter_id between ? and ?", G, G + 9);
		jdbc.update("delete from phl_photo where photo_id between ? and ?", G, G + 9);
		jdbc.update("delete from phl_photo_phl_tag where photo_id between ? and ?", G, G + 9);
		jdbc.update("delete from phl_tag where tag_id between ? and ?", TAG, TAG + 9);
		jdbc.update("delete from phl_extra_tag where extra_id between ? and ?", TAG, TAG + 9);
		jdbc.update("delete from phl_user where user_id = ?", EDITOR);
		revokeEditor();
	}

	/**
	 * This sends the request with the current admin session and returns the named model attribute
	 * cast to a Map.
	 */
	private Map<?, ?> map(MockHttpServletRequestBuilder request, String name) throws Exception {
		return (Map<?, ?>) mvc.perform(request.session(admin)).andReturn().getModelAndView().getModel().get(name);
	}

	private Sheet excel(MockHttpServletRequestBuilder request) throws Exception {
		// The response body is the raw xls file, and only the first sheet is read.
		byte[] xls = mvc.perform(request.session(admin)).andReturn().getResponse().getContentAsByteArray();
		return Workbook.getWorkbook(new ByteArrayInputStream(xls)).getSheet(0);
	}

	private List<String> column(Sheet sheet, int col) {
		List<String> list = new ArrayList<String>();
		// Data starts at row index 4, so the first four rows of a sheet are skipped and each list
		// holds data cells only.
		for (int row = 4; row < sheet.getRows(); row++) {
			list.add(sheet.getCell(col, row).getContents());
		}
		return list;
	}

	private String counts(Object tag) {
		Map<?, ?> m = (Map<?, ?>) tag;
		// This joins tagName, ccnt, dcnt, pcnt and acnt with commas, in the order the asserts
		// expect.
		return m.get("tagName") + "," + m.get("ccnt") + "," + m.get("dcnt") + "," + m.get("pcnt") + "," + m.get("acnt");
	}

	@Test
	public void groupCountsPerCategoryAndChild() throws Exception {
		Map<?, ?> map = map(get("/report/group.htm").param("id", "" + CATE), "map");
		// Keys are the category id with a suffix. CATE gets draft 1 (G itself), publish 1, lock 1
		// and trash 1, all three counted from CHILD, giving all 4. CHILD has no draft, so its all
		// is 3. The HOUSE groups are not counted because HOUSE is not under CATE.
		assertEquals("1,1,1,1,4", map.get(CATE + "") + "," + map.get(CATE + "publish") + "," + map.get(CATE + "lock") + "," + map.get(CATE + "trash") + "," + map.get(CATE + "all"));
		assertEquals("0,1,1,1,3", map.get(CHILD + "") + "," + map.get(CHILD + "publish") + "," + map.get(CHILD + "lock") + "," + map.get(CHILD + "trash") + "," + map.get(CHILD + "all"));
		// 页面检查的是日志查询权限
		mvc.perform(get("/report/group.htm").session(session(EDITOR))).andExpect(model().attribute("exception", org.hamcrest.CoreMatchers.instanceOf(SecurityException.class)));
		// 导出查的是报表查询权限
		mvc.perform(get("/report/workdetailexport.htm").session(session(EDITOR)).param("userInfoId", "1001")).andExpect(model().attribute("exception", org.hamcrest.CoreMatchers.instanceOf(SecurityException.class)));
		// The tag export also gives the editor a SecurityException while the editor lacks the
		// report permission.
		mvc.perform(get("/report/tagCntexport.htm").session(session(EDITOR))).andExpect(model().attribute("exception", org.hamcrest.CoreMatchers.instanceOf(SecurityException.class)));
	}

	@Test
	public void trafficPerCategoryFromCounters() throws Exception {
		// Counter row G belongs to group G+1 (10, 5, 3) and counter row G+1 belongs to group G (7,
		// 2, 1). CATE sums both to 17, 7, 4, while CHILD holds only G+1, giving 10, 5, 3.
		jdbc.update("insert into phl_counter (counter_id, group_id, pv, ip, uv) values (?, ?, 10, 5, 3), (?, ?, 7, 2, 1)", G, G + 1, G + 1, G);
		Map<?, ?> map = map(get("/report/pv.htm").param("id", "" + CATE), "map");
		assertEquals("17,7,4", map.get(CATE + "pv") + "," + map.get(CATE + "ip") + "," + map.get(CATE + "uv"));
		assertEquals("10,5,3", map.get(CHILD + "pv") + "," + map.get(CHILD + "ip") + "," + map.get(CHILD + "uv"));
	}

	@Test
	public void workloadPerUserWithDetailAndExport() throws Exception {
		// Before the grant, the editor gets the error view.
		mvc.perform(get("/report/workload.htm").session(session(EDITOR))).andExpect(view().name("error"));
		grantEditor(Function.REPORT_QUERY, 1);
		// From here on, map and excel run as the editor, which shows that the REPORT_QUERY grant
		// alone opens these pages.
		admin = session(EDITOR);
		Map<?, ?> map = map(get("/report/workload.htm").param("timeFrom", DAY).param("timeTo", DAY), "map");
		// The workload counts by status over all six groups, HOUSE included. Status 0 is G, G+3
		// and G+5, giving 3. Status 1 is G+1 and G+4, giving 2. Status -1 is G+2, giving 1. The
		// trashed G+3 falls in with the drafts here.
		assertEquals("3,2,1,6", map.get("1002") + "," + map.get("1002publish") + "," + map.get("1002lock") + "," + map.get("1002all"));
		Map<String, Object> model = mvc.perform(get("/report/workdetail.htm").session(admin).param("userInfoId", "1002").param("timeFrom", DAY).param("timeTo", DAY))
				.andReturn().getModelAndView().getModel();
		assertEquals(DAY_GROUPS, ((List<?>) model.get("groupList")).size());
		// The pager total matches the list size, so all six groups fit on one page.
		assertEquals(DAY_GROUPS, ((Pager<?>) model.get("page")).getTotalRecord());
		// The domain from the model builds the expected link for the export's column 2.
		String domain = (String) model.get("domainName");
		Sheet sheet = excel(get("/report/workdetailexport.htm").param("userInfoId", "1002").param("timeFrom", DAY).param("timeTo", DAY));
		assertEquals("[草稿图集, 发布图集, 暂扣图集, 回收图集, 家居发布, 家居草稿]", column(sheet, 1).toString());
		// Row 1 of the data is G+1, so its link is the domain, then "photo/", the id and ".html".
		assertEquals(domain + "photo/" + (G + 1) + ".html", column(sheet, 2).get(1));
		// The trashed group shows as a draft because the status column follows its status, which
		// is 0.
		assertEquals("[草稿, 已发, 暂扣, 草稿, 已发, 草稿]", column(sheet, 5).toString());
		// 明细必须指定编辑
		Exception e = (Exception) mvc.perform(get("/report/workdetail.htm").session(admin)).andReturn().getModelAndView().getModel().get("exception");
		// With no userInfoId, the page fails with the same message as for an unknown user.
		assertEquals("不存在此用户", e.getMessage());
	}

	@Test
	public void tagCountsIncludeUnpublishedTagsAndExport() throws Exception {
		jdbc.update("insert into phl_tag (tag_id, value) values (?, 'report甲标签'), (?, 'report乙标签')", TAG, TAG + 1);
		// 乙标签还没发布
		jdbc.update("insert into phl_extra_tag (extra_id, value, parent_id, status) values (?, 'report甲标签', ?, 1), (?, 'report乙标签', ?, -1)", TAG, TAG + 9, TAG + 1, TAG + 9);
		// Photo G lies in the published HOUSE group G+4, while photos G+1 and G+2 lie in the draft
		// group G+5.
		jdbc.update("insert into phl_photo (photo_id, group_id) values (?, ?), (?, ?), (?, ?)", G, G + 4, G + 1, G + 5, G + 2, G + 5);
		// Tag 甲 is on photos G and G+1, and tag 乙 is on photos G+1 and G+2.
		jdbc.update("insert into phl_photo_phl_tag (photo_id, tag_id) values (?, ?), (?, ?), (?, ?), (?, ?)", G, TAG, G + 1, TAG, G + 1, TAG + 1, G + 2, TAG + 1);
		// "report" matches both tag values, and the asserted key order shows the map keeps TAG
		// before TAG+1.
		Map<?, ?> listmap = map(get("/report/tag.htm").param("tagValue", "report"), "listmap");
		assertEquals("[" + TAG + ", " + (TAG + 1) + "]", listmap.keySet().toString());
		// In this data, ccnt follows photos in draft groups and pcnt follows those in published
		// groups. 甲 has one of each, giving 1,0,1,2. 乙 has both its photos in G+5, giving 2,0,0,2.
		assertEquals("report甲标签,1,0,1,2", counts(listmap.get(TAG)));
		assertEquals("report乙标签,2,0,0,2", counts(listmap.get(TAG + 1)));
		Sheet sheet = excel(get("/report/tagCntexport.htm").param("tagValue", "report"));
		assertEquals("[" + TAG + ", " + (TAG + 1) + "]", column(sheet, 0).toString());
		assertEquals("[report甲标签, report乙标签]", column(sheet, 1).toString());
		// Export columns 3, 5 and 6 carry the ccnt, pcnt and acnt values asserted above for each
		// tag.
		assertEquals("[1, 2]", column(sheet, 3).toString());
		assertEquals("[1, 0]", column(sheet, 5).toString());
		assertEquals("[2, 2]", column(sheet, 6).toString());
	}

	@Test
	public void workDetailOfAUserWhoNeverLoggedInIsNotFound() throws Exception {
		// Deleting user 1003 makes sure the id has no user row, and both the page and the export
		// must then report the missing user.
		jdbc.update("delete from phl_user where user_id = 1003");
		for (String page : new String[] { "/report/workdetail.htm", "/report/workdetailexport.htm" }) {
			Exception e = (Exception) mvc.perform(get(page).session(admin).param("userInfoId", "1003")).andReturn().getModelAndView().getModel().get("exception");
			assertEquals("不存在此用户", e.getMessage());
		}
	}
}
