/*
 * Drives the picture-size and template pages as the admin, and as an editor before and after the
 * template-admin grant, then checks the results in the database with SQL. Every row the tests
 * create has a name starting with "template", and tearDown deletes by that prefix along with the
 * links and log entries. The size helper creates a size through the web form and returns its id,
 * which the template test then links and unlinks.
 */
package cn.melneria.photolib.web.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import cn.melneria.auth.Function;
import cn.melneria.photolib.entity.PicSize;
import cn.melneria.photolib.entity.Template;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** 图片尺寸与模板（模板管理权限） */
public class TemplateControllerTest extends AbstractControllerTest {
	/**
	 * The first test reassigns this field to an editor session after the grant.
	 */
	private MockHttpSession admin;

	@Before
	public void setUp() {
		admin = session(ADMIN);
		// Cleaning first clears rows left by an aborted run, because the tests look rows up by
		// exact name.
		tearDown();
	}

	@After
	public void tearDown() {
		// Links must be deleted before the sizes, since the subquery finds them through the size
		// rows.
		jdbc.update("delete from phl_template_phl_pic_size where pic_size_id in (select pic_size_id from phl_pic_size where name like 'template%')");
		jdbc.update("delete from phl_pic_size where name like 'template%'");
		jdbc.update("delete from phl_template where name like 'template%'");
		// Edits write log rows whose detail holds "name:template…", and these are removed as well.
		jdbc.update("delete from phl_log where detail like '%name:template%'");
		revokeEditor();
	}

	private long size(String name) throws Exception {
		// Id 0 means create. A successful save redirects to list.htm.
		mvc.perform(post("/picsize/editpicsize.htm").session(admin).param("id", "0").param("name", name).param("width", "120").param("height", "90"))
				.andExpect(redirectedUrl("list.htm"));
		// The name must be unique in phl_pic_size, or queryForLong fails on more than one row.
		return jdbc.queryForLong("select pic_size_id from phl_pic_size where name = ?", name);
	}

	@Test
	public void picSizesAreCreatedEditedListedAndDeleted() throws Exception {
		mvc.perform(get("/picsize/list.htm").session(session(EDITOR))).andExpect(view().name("error"));
		mvc.perform(post("/picsize/editpicsize.htm").session(session(EDITOR)).param("id", "0").param("name", "template无权").param("width", "1").param("height", "1"))
				.andExpect(view().name("error"));
		mvc.perform(get("/template/edittemplate.htm").session(session(EDITOR)).param("id", "1")).andExpect(view().name("error"));
		// None of the refused requests left a row behind, including the create that was rejected.
		assertEquals(0, jdbc.queryForInt("select count(1) from phl_pic_size where name = 'template无权'"));
		grantEditor(Function.TEMPLATE_ADMIN, 1);
		admin = session(EDITOR);
		long id = size("template小图");
		// The edit form gets the stored size as "command", which compares equal to
		// PicSize.getById.
		mvc.perform(get("/picsize/editpicsize.htm").session(admin).param("id", "" + id)).andExpect(model().attribute("command", PicSize.getById(id)));
		mvc.perform(post("/picsize/editpicsize.htm").session(admin).param("id", "" + id).param("name", "template中图").param("width", "300").param("height", "200"));
		// The update changed name, width and height, and recorded 1002 as the updater.
		assertEquals("template中图,300,200,1002", jdbc.queryForObject("select concat_ws(',', name, width, height, update_by) from phl_pic_size where pic_size_id = ?", String.class, id));
		List<?> list = (List<?>) mvc.perform(get("/picsize/list.htm").session(admin)).andReturn().getModelAndView().getModel().get("picSizeList");
		assertEquals(true, list.contains(PicSize.getById(id)));
		mvc.perform(get("/picsize/delete.htm").session(admin).param("id", "" + id)).andExpect(redirectedUrl("list.htm"));
		assertEquals(0, jdbc.queryForInt("select count(1) from phl_pic_size where pic_size_id = ?", id));
	}

	@Test
	public void templatesAreCreatedGetSizesAndAreDeleted() throws Exception {
		// Template 1 must already exist with this name, so the test relies on existing data.
		assertEquals("housephotolib", Template.getById(1).getName());
		// needSource and needNormalWater are not sent, and they are stored as 0 in the check
		// below.
		mvc.perform(post("/template/edittemplate.htm").session(admin).param("id", "0").param("name", "template模板").param("needThumb", "1").param("needWap", "1")
				.param("thumbWidth", "120").param("thumbHeight", "90").param("normalWidth", "800").param("normalHeight", "600").param("wapWidth", "240").param("wapHeight", "180")
				.param("sourceWidth", "1600").param("sourceHeight", "1200").param("cropType", "center").param("watermarkPosition", "9").param("commands", "a,b"))
				.andExpect(redirectedUrl("list.htm"));
		long id = jdbc.queryForLong("select template_id from phl_template where name = 'template模板'");
		String fields = "select concat_ws(',', name, need_thumb, need_source, need_wap, need_normal_water, thumb_width, thumb_height, normal_width, normal_height,"
				+ " wap_width, wap_height, source_width, source_height, crop_type, watermark_position, commands) from phl_template where template_id = ?";
		assertEquals("template模板,1,0,1,0,120,90,800,600,240,180,1600,1200,center,9,a,b", jdbc.queryForObject(fields, String.class, id));
		// 修改只保存处理命令
		mvc.perform(post("/template/edittemplate.htm").session(admin).param("id", "" + id).param("name", "template改名").param("commands", "c"));
		// Name and every size field keep their old values, and only commands changed to "c".
		assertEquals("template模板,1,0,1,0,120,90,800,600,240,180,1600,1200,center,9,c", jdbc.queryForObject(fields, String.class, id));
		List<?> templates = (List<?>) mvc.perform(get("/template/list.htm").session(admin)).andReturn().getModelAndView().getModel().get("templateList");
		// The list still shows the old name, which confirms the rename was ignored.
		assertEquals(true, templates.toString().contains("name:template模板"));

		long size = size("template缩略");
		// Linking a size redirects back to the template's show page.
		mvc.perform(get("/template/update_picsize.htm").session(admin).param("templateId", "" + id).param("picSizeId", "" + size))
				.andExpect(redirectedUrl("show.htm?id=" + id));
		// The same link is sent a second time, yet the next check finds the size only once, so a
		// repeat does not duplicate the link.
		mvc.perform(get("/template/update_picsize.htm").session(admin).param("templateId", "" + id).param("picSizeId", "" + size));
		Template template = (Template) mvc.perform(get("/template/show.htm").session(admin).param("id", "" + id))
				.andExpect(model().attributeExists("picSizeList")).andReturn().getModelAndView().getModel().get("template");
		assertEquals("[" + PicSize.getById(size) + "]", template.getPicSizes().toString());
		// Unlinking takes tid and pid, unlike the templateId and picSizeId used for linking.
		mvc.perform(get("/template/delete_picsize.htm").session(admin).param("tid", "" + id).param("pid", "" + size)).andExpect(redirectedUrl("show.htm?id=" + id));
		assertEquals(0, jdbc.queryForInt("select count(1) from phl_template_phl_pic_size where template_id = ?", id));
		mvc.perform(get("/template/delete.htm").session(admin).param("id", "" + id)).andExpect(redirectedUrl("list.htm"));
		assertEquals(0, jdbc.queryForInt("select count(1) from phl_template where template_id = ?", id));
	}
}
