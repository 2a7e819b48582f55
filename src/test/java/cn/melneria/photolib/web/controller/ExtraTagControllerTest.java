/*
 * Tests the /tag pages for extra tags kept under the fixture root ROOT. By default the controller
 * works through the household-site service. onLadySite swaps the extraService field inside
 * GaleryService's real target for a PcladyExtraService and restores it afterwards, so the
 * fashion-site import and export can run in the same context. The tests cover creating and editing
 * tags, publish and lock, search filters, batch retagging of photos, the picker pages, and Excel
 * import and export. Fixture rows use ids from ROOT upward or values starting with tag, which
 * tearDown removes both before and after each test.
 */
package cn.melneria.photolib.web.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import cn.melneria.photolib.entity.ExtraTag;
import cn.melneria.photolib.pclady.entity.PcladyExtraTag;
import cn.melneria.photolib.pclady.service.PcladyExtraService;
import cn.melneria.photolib.service.GaleryService;
import cn.melneria.photolib.util.Pager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** 扩展标签（/tag/*）：默认的家居站，导入导出用时尚站的 PcladyExtraService */
public class ExtraTagControllerTest extends AbstractControllerTest {
	/**
	 * All fixture ids fall in ROOT to ROOT+9999999, the range tearDown clears.
	 */
	private static final long ROOT = 120000000, A = ROOT + 1, B = ROOT + 2, C = ROOT + 3;
	private MockHttpSession admin;
	@Autowired
	private GaleryService galeryService;

	@Before
	public void setUp() {
		admin = session(ADMIN);
		tearDown();
		// The root has parent 0 and status 0; every child created in the tests points to ROOT.
		jdbc.update("insert into phl_extra_tag (extra_id, value, parent_id, status, update_at) values (?, 'tag根', 0, 0, now())", ROOT);
	}

	@After
	public void tearDown() {
		// Links in phl_photo_phl_tag are deleted before the photos and tags they refer to.
		jdbc.update("delete from phl_extra_tag where extra_id between ? and ? or value like 'tag%'", ROOT, ROOT + 9999999);
		jdbc.update("delete from phl_photo_phl_tag where photo_id between ? and ?", ROOT, ROOT + 9999999);
		jdbc.update("delete from phl_photo where photo_id between ? and ?", ROOT, ROOT + 9999999);
		jdbc.update("delete from phl_tag where value like 'tag%'");
		jdbc.update("delete from phl_category where category_id between ? and ?", ROOT, ROOT + 9999999);
	}

	private void child(long id, String value, int status, String updateAt) {
		// updateAt is spliced into the SQL as an expression, so callers pass now() or a quoted
		// date literal.
		jdbc.update("insert into phl_extra_tag (extra_id, value, parent_id, status, update_at) values (?, ?, ?, ?, " + updateAt + ")", id, value, ROOT, status);
	}

	private ResultActions save(long id, String value, MockHttpServletRequestBuilder extra) throws Exception {
		// The title is always the value plus 图, and pageNo 1 is why redirects carry &pageNo=1.
		return mvc.perform(extra.session(admin).param("id", "" + id).param("parentId", "" + ROOT).param("tagValue", value).param("title", value + "图").param("pageNo", "1"));
	}

	private String status() {
		// Statuses of ROOT's children in id order, joined by commas; null if there are none.
		return jdbc.queryForObject("select group_concat(status order by extra_id) from phl_extra_tag where parent_id = ?", String.class, ROOT);
	}

	private Map<String, Object> modelOf(MockHttpServletRequestBuilder get) throws Exception {
		return mvc.perform(get.session(admin)).andReturn().getModelAndView().getModel();
	}

	private List<Long> ids(Object tags) {
		List<Long> ids = new ArrayList<Long>();
		for (Object tag : (List<?>) tags) {
			ids.add(((ExtraTag) tag).getExtraTagId());
		}
		return ids;
	}

	@Test
	public void childTagsAreCreatedEditedListedPublishedLockedAndDeleted() throws Exception {
		save(0, "tag客厅", post("/tag/edittag.htm")).andExpect(redirectedUrl("list.htm?id=" + ROOT + "&pageNo=1"));
		save(0, "tag卧室", post("/tag/edittag.htm"));
		long a = jdbc.queryForLong("select extra_id from phl_extra_tag where value = 'tag客厅'");
		assertEquals("tag客厅", ((ExtraTag) modelOf(get("/tag/edittag.htm").param("id", "" + a)).get("command")).getTagValue());
		save(a, "tag大客厅", post("/tag/edittag.htm"));
		assertEquals("tag大客厅图", jdbc.queryForObject("select title from phl_extra_tag where extra_id = ?", String.class, a));
		Map<String, Object> list = modelOf(get("/tag/list.htm").param("id", "" + ROOT));
		assertEquals(2, ((Pager<?>) list.get("page")).getTotalRecord());
		assertEquals(2, ids(list.get("extagList")).size());
		assertEquals(ROOT, ((ExtraTag) list.get("extag")).getExtraTagId());

		mvc.perform(get("/tag/publish.htm").session(admin).param("id", "" + a).param("pageNo", "1")).andExpect(redirectedUrl("list.htm?id=" + ROOT + "&pageNo=1"));
		// a is published and b reads -1 without ever being locked, so a tag created through
		// edittag starts at -1.
		assertEquals("1,-1", status());
		// Takes b as a + 1, relying on the two saves receiving consecutive ids.
		long b = a + 1;
		mvc.perform(post("/tag/batch_publish.htm").session(admin).param("ids", a + "," + b));
		assertEquals("1,1", status());
		mvc.perform(get("/tag/lock.htm").session(admin).param("id", "" + b));
		assertEquals("1,-1", status());
		mvc.perform(post("/tag/batch_lock.htm").session(admin).param("ids", a + "," + b));
		assertEquals("-1,-1", status());

		// 家居站只把已发布的同名标签算作重复
		mvc.perform(get("/tag/publish.htm").session(admin).param("id", "" + a));
		// a is published again with the value tag大客厅, so a new tag with that value is refused.
		save(0, "tag大客厅", post("/tag/edittag.htm")).andExpect(request().sessionAttribute("flash_notice", "不能创建，已经存在同名标签项！ "));
		mvc.perform(get("/tag/delete.htm").session(admin).param("id", "" + ROOT)).andExpect(request().sessionAttribute("flash_notice", "本标签下还有子标签,不能删除,请检查！"));
		// Deleting b redirects to the root's list without pageNo; only a remains afterwards.
		mvc.perform(get("/tag/delete.htm").session(admin).param("id", "" + b)).andExpect(redirectedUrl("list.htm?id=" + ROOT));
		assertEquals("1", status());
	}

	@Test
	public void editorWithoutRightsChangesNoTag() throws Exception {
		revokeEditor();
		MockHttpSession editor = session(EDITOR);
		child(A, "tag甲", 0, "now()");
		// The editor's create attempt is not checked here; the status check at the end shows no
		// tag was added.
		mvc.perform(post("/tag/edittag.htm").session(editor).param("id", "0").param("parentId", "" + ROOT).param("tagValue", "tag无权"));
		for (String action : new String[] { "publish.htm?id=", "batch_publish.htm?ids=", "lock.htm?id=", "batch_lock.htm?ids=" }) {
			mvc.perform(get("/tag/" + action + A).session(editor)).andExpect(view().name("error"));
		}
		mvc.perform(post("/tag/batch.htm").session(editor).param("sourceTagId", "" + A).param("targetTagId", "" + ROOT).param("handleWay", "2")).andExpect(view().name("error"));
		// One value "0" means A kept status 0 and no tag无权 child was created.
		assertEquals("0", status());
	}

	@Test
	public void searchFiltersByIdValueStatusAndTime() throws Exception {
		child(A, "tag甲", 1, "now()");
		child(B, "tag乙", -1, "now()");
		child(C, "tag丙", 1, "'2000-01-01 12:00:00'");
		// status 1 drops B, and timeFrom 2001 drops C dated 2000, leaving A.
		assertEquals("[" + A + "]", "" + ids(modelOf(get("/tag/search_tag.htm").param("tagValue", "tag").param("status", "1").param("timeFrom", "2001-01-01")).get("extagList")));
		// from and to on the same day still find C at noon, so timeTo covers that whole day; the
		// two tags dated now fall outside.
		assertEquals("[" + C + "]", "" + ids(modelOf(get("/tag/search_tag.htm").param("timeFrom", "2000-01-01").param("timeTo", "2000-01-01")).get("extagList")));
		// status 9 still returns B, whose status is -1, so 9 does not restrict status here.
		assertEquals("[" + B + "]", "" + ids(modelOf(get("/tag/search_tag.htm").param("extraTagId", "" + B).param("status", "9")).get("extagList")));
	}

	@Test
	public void batchAddsTheTargetTagToPhotosOrReplacesTheSource() throws Exception {
		child(A, "tag源", 1, "now()");
		child(B, "tag新", 1, "now()");
		child(C, "tag三", 1, "now()");
		// The phl_tag row shares the value tag源 with extra tag A and is linked to both photos.
		jdbc.update("insert into phl_tag (tag_id, value) values (?, 'tag源')", ROOT);
		jdbc.update("insert into phl_photo (photo_id, name) values (?, 'tag图一'), (?, 'tag图二')", A, B);
		jdbc.update("insert into phl_photo_phl_tag (photo_id, tag_id) values (?, ?), (?, ?)", A, ROOT, B, ROOT);
		String tags = "select group_concat(t.value order by p.photo_id, t.value) from phl_photo_phl_tag p join phl_tag t on t.tag_id = p.tag_id where p.photo_id between ? and ?";

		// handleWay 1 adds the target tag to every photo carrying the source and keeps the source,
		// so each photo has tag新 and tag源.
		mvc.perform(post("/tag/batch.htm").session(admin).param("sourceTagId", "" + A).param("targetTagId", "" + B).param("handleWay", "1"))
				.andExpect(model().attribute("result", "2条数据处理成功"));
		assertEquals("tag新,tag源,tag新,tag源", jdbc.queryForObject(tags, String.class, A, B));
		// handleWay 2 replaces the source with the target: tag源 becomes tag三 and tag新 stays.
		mvc.perform(post("/tag/batch.htm").session(admin).param("sourceTagId", "" + A).param("targetTagId", "" + C).param("handleWay", "2"));
		assertEquals("tag三,tag新,tag三,tag新", jdbc.queryForObject(tags, String.class, A, B));

		// An unknown source or target id is reported in the result text instead of an exception.
		mvc.perform(post("/tag/batch.htm").session(admin).param("sourceTagId", "" + (ROOT + 99)).param("targetTagId", "" + C).param("handleWay", "1"))
				.andExpect(model().attribute("result", "处理失败:没有找到此原标签" + (ROOT + 99)));
		mvc.perform(post("/tag/batch.htm").session(admin).param("sourceTagId", "" + B).param("targetTagId", "" + (ROOT + 99)).param("handleWay", "1"))
				.andExpect(model().attribute("result", "处理失败:没有找到此新标签" + (ROOT + 99)));
	}

	@Test
	public void pickersBrowseSearchAndDrawTheTree() throws Exception {
		child(A, "tag甲", 1, "now()");
		child(B, "tag乙", 1, "now()");
		// With pageSize 1, page 2 holds only the second child B, while the pager still counts 2.
		Map<String, Object> browse = modelOf(get("/tag/select.htm").param("id", "" + ROOT).param("pageSize", "1").param("pageNo", "2"));
		assertEquals("[" + B + "]", "" + ids(browse.get("list")));
		assertEquals(2, ((Pager<?>) browse.get("pager")).getTotalRecord());
		assertEquals("[" + A + "]", "" + ids(modelOf(get("/tag/select.htm").param("tagValue", "tag甲")).get("list")));

		Map<String, Object> tree = modelOf(get("/tag/tree_select.htm").param("tagValue", "tag乙"));
		assertEquals("[" + B + "]", "" + ids(tree.get("extagList")));
		JSONObject node = null;
		for (Object o : (JSONArray) tree.get("tagArray")) {
			// Keeps the last node whose id is A; if none matches, node stays null and the next
			// line throws.
			node = ((JSONObject) o).getLongValue("id") == A ? (JSONObject) o : node;
		}
		assertEquals(ROOT, node.getLongValue("pId"));
		assertEquals("select(" + A + ",'tag\\u7532');", node.getString("click"));
	}

	/** 时尚站：GaleryService 暂时换用 PcladyExtraService */
	private void onLadySite(LadySiteCase test) throws Exception {
		// galeryService is an AOP proxy; the field is changed on its target, where the real
		// extraService reference lives.
		Object service = ((Advised) galeryService).getTargetSource().getTarget();
		Object house = ReflectionTestUtils.getField(service, "extraService");
		PcladyExtraService lady = new PcladyExtraService();
		// Autowiring fills the dependencies of the service created by hand here.
		wac.getAutowireCapableBeanFactory().autowireBean(lady);
		// This changes the shared bean target, so every caller sees the fashion service until the
		// finally block restores it.
		ReflectionTestUtils.setField(service, "extraService", lady);
		try {
			test.run();
		} finally {
			// Restoring in finally keeps the household service for later tests even when the
			// lambda throws.
			ReflectionTestUtils.setField(service, "extraService", house);
		}
	}

	/**
	 * Unlike Runnable, run may throw checked exceptions, which the MockMvc and jxl calls in the
	 * lambdas need.
	 */
	private interface LadySiteCase {
		void run() throws Exception;
	}

	/** 上传 body（boundary XB 的 multipart）到标签导入 */
	private ResultActions importTags(byte[] body) throws Exception {
		// The body must be raw multipart using boundary XB; the id goes in the query string
		// because the body is not built from params.
		return mvc.perform(post("/tag/import.htm?id=" + ROOT).session(admin).contentType(MediaType.parseMediaType("multipart/form-data; boundary=XB")).content(body));
	}

	@Test
	public void ladySiteCreatesWithCategoryImportsAndExportsExcel() throws Exception {
		onLadySite(() -> {
			// The category names match the third spreadsheet column, which the import resolves to
			// category ids.
			jdbc.update("insert into phl_category (category_id, parent_id, name, status) values (?, 1, 'tag发型', 1), (?, 1, 'tag妆容', 1)", A, B);
			save(0, "tag短发", post("/tag/edittag.htm").param("categoryId", "" + B));
			// The first tag短发 has not been published, yet the second save is refused here.
			save(0, "tag短发", post("/tag/edittag.htm").param("categoryId", "" + B)).andExpect(request().sessionAttribute("flash_notice", "不能创建，已经存在同名标签项！ "));

			ByteArrayOutputStream xls = new ByteArrayOutputStream();
			WritableWorkbook book = Workbook.createWorkbook(xls);
			WritableSheet sheet = book.createSheet("tags", 0);
			// One header row and two data rows: tag value, title, category name.
			String[][] rows = { { "标签", "标题", "分类" }, { "tag短发", "短发新", "tag发型" }, { "tag眼妆", "眼妆图", "tag妆容" } };
			for (int r = 0; r < rows.length; r++) {
				for (int c = 0; c < 3; c++) {
					sheet.addCell(new Label(c, r, rows[r][c]));
				}
			}
			book.write();
			book.close();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Part headers, a blank line, the file bytes, then the closing boundary form a
			// one-part multipart body.
			body.write("--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"tags.xls\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n".getBytes("UTF-8"));
			body.write(xls.toByteArray());
			body.write("\r\n--XB--\r\n".getBytes("UTF-8"));
			importTags(body.toByteArray()).andExpect(redirectedUrl("list.htm?id=" + ROOT)).andExpect(request().sessionAttribute("flash_notice", "导入成功"));
			// Only one tag短发 row exists, now with title 短发新 and category A, so the import updated
			// the tag created above instead of adding another.
			assertEquals("tag短发 短发新 " + A + " 0,tag眼妆 眼妆图 " + B + " 0", jdbc.queryForObject(
					"select group_concat(concat_ws(' ', value, title, category_id, status) order by value desc) from phl_extra_tag where parent_id = ?", String.class, ROOT));

			// status 9 and the prefix tag眼 leave only tag眼妆, so the sheet has a header plus one
			// row.
			byte[] out = mvc.perform(post("/tag/export.htm").session(admin).param("status", "9").param("tagValue", "tag眼")).andReturn().getResponse().getContentAsByteArray();
			Sheet exported = Workbook.getWorkbook(new ByteArrayInputStream(out)).getSheet(0);
			assertEquals(2, exported.getRows());
			assertEquals("标签名称", exported.getCell(1, 0).getContents());
			// Row 1 holds the tag value in column 1 and its category name in column 2.
			assertEquals("tag眼妆 tag妆容", exported.getCell(1, 1).getContents() + " " + exported.getCell(2, 1).getContents());
		});
	}

	@Test
	public void ladyTagWhoseParentIsGoneIsItsOwnTop() {
		// The parent ROOT+99 does not exist, so getTopParent stops at the tag itself.
		jdbc.update("insert into phl_extra_tag (extra_id, value, parent_id, status) values (?, 'tag孤儿', ?, 1)", A, ROOT + 99);
		assertEquals(A, PcladyExtraTag.getById(A).getTopParent().getExtraTagId());
	}

	@Test
	public void ladyImportTakesTheRowsOfEverySheet() throws Exception {
		onLadySite(() -> {
			jdbc.update("insert into phl_category (category_id, parent_id, name, status) values (?, 1, 'tag发型', 1), (?, 1, 'tag妆容', 1)", A, B);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write("--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"tags.xls\"\r\n\r\n".getBytes("UTF-8"));
			// The workbook is written straight into the body after the part headers;
			// ByteArrayOutputStream ignores close, so the closing boundary can still be appended.
			WritableWorkbook book = Workbook.createWorkbook(body);
			String[][] sheets = { { "标签", "标题", "分类", "tag短发", "短发图", "tag发型" }, { "标签", "标题", "分类", "tag眼妆", "眼妆图", "tag妆容" } };
			for (int s = 0; s < sheets.length; s++) {
				WritableSheet sheet = book.createSheet("tags" + s, s);
				for (int c = 0; c < 6; c++) {
					// Each sheet's six strings fill a 3-column grid: c % 3 is the column and c / 3
					// the row, giving a header row and one data row.
					sheet.addCell(new Label(c % 3, c / 3, sheets[s][c]));
				}
			}
			book.write();
			book.close();
			body.write("\r\n--XB--\r\n".getBytes("UTF-8"));
			importTags(body.toByteArray()).andExpect(request().sessionAttribute("flash_notice", "导入成功"));
			// Rows from both sheets are imported, each with its category id.
			assertEquals("tag短发 " + A + ",tag眼妆 " + B, jdbc.queryForObject(
					"select group_concat(concat_ws(' ', value, category_id) order by value desc) from phl_extra_tag where parent_id = ?", String.class, ROOT));
			// An .xlsx name with bytes that are not an xls workbook must give a notice starting
			// with 导入失败.
			byte[] notXls = "--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"tags.xlsx\"\r\n\r\nPK\r\n--XB--\r\n".getBytes("UTF-8");
			String notice = (String) importTags(notXls).andReturn().getRequest().getSession().getAttribute("flash_notice");
			assertEquals(true, notice.startsWith("导入失败"));
		});
	}
}
