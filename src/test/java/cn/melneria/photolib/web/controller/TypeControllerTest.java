/*
 * Creates, edits, lists and deletes one picture-group type through the type pages using an editor
 * session that has no grants. It checks each step in phl_type, and tearDown removes rows and log
 * entries by the "type" name prefix.
 */
package cn.melneria.photolib.web.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import cn.melneria.photolib.entity.Type;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** 图集类型（不查权限） */
public class TypeControllerTest extends AbstractControllerTest {

	@After
	public void tearDown() {
		// With no setUp, leftovers from an aborted run are cleared only by the previous run's
		// tearDown.
		jdbc.update("delete from phl_type where name like 'type%'");
		jdbc.update("delete from phl_log where detail like '%name:type%'");
	}

	@Test
	public void typesAreCreatedEditedListedAndDeleted() throws Exception {
		MockHttpSession editor = session(EDITOR);
		// Id 0 creates a new type, and the new row is then found by its unique name.
		mvc.perform(post("/type/edittype.htm").session(editor).param("id", "0").param("name", "type效果图")).andExpect(redirectedUrl("list.htm"));
		long id = jdbc.queryForLong("select type_id from phl_type where name = 'type效果图'");
		mvc.perform(get("/type/edittype.htm").session(editor).param("id", "" + id)).andExpect(model().attribute("command", org.hamcrest.CoreMatchers.instanceOf(Type.class)));
		mvc.perform(post("/type/edittype.htm").session(editor).param("id", "" + id).param("name", "type实景图"));
		assertEquals("type实景图", jdbc.queryForObject("select name from phl_type where type_id = ?", String.class, id));
		List<?> types = (List<?>) mvc.perform(get("/type/list.htm").session(editor)).andReturn().getModelAndView().getModel().get("typeList");
		// The check matches the list's toString text, so it depends on the Type format "Type
		// {id:…, name:…".
		assertEquals(true, types.toString().contains("Type {id:" + id + ", name:type实景图"));
		mvc.perform(get("/type/delete.htm").session(editor).param("id", "" + id)).andExpect(redirectedUrl("list.htm"));
		assertEquals(0, jdbc.queryForInt("select count(1) from phl_type where type_id = ?", id));
	}
}
