/*
 * Tests the /title pages that map a tag value to a title for the household site. Items are
 * created, found through the list page's tagValue filter, updated by id and removed. The tests
 * also check that an empty tag value or a repeated one is refused. Every tag value used starts
 * with title, so tearDown can clear them by prefix.
 */
package cn.melneria.photolib.web.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import cn.melneria.photolib.pchouse.entity.PchouseExtraFunction;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.test.web.servlet.ResultActions;

/** 标题管理（家居站：标签取值对应的标题） */
public class ExtraFunctionControllerTest extends AbstractControllerTest {

	@After
	public void tearDown() {
		jdbc.update("delete from phl_extra_function where tag_value like 'title%'");
	}

	private ResultActions save(String id, String tagValue, String title) throws Exception {
		// An empty id creates a new row; a numeric id edits that row.
		return mvc.perform(post("/title/edit.htm").session(session(ADMIN)).param("id", id).param("tagValue", tagValue).param("title", title));
	}

	/**
	 * The model holds extra for a tagValue lookup and extraList for the full list.
	 */
	private Map<String, Object> list(String tagValue) throws Exception {
		return mvc.perform(get("/title/list.htm").session(session(ADMIN)).param("tagValue", tagValue)).andReturn().getModelAndView().getModel();
	}

	@Test
	public void titlesAreAddedFoundEditedAndRemoved() throws Exception {
		save("", "title客厅", "").andExpect(redirectedUrl("list.htm"));
		PchouseExtraFunction extra = (PchouseExtraFunction) list("title客厅").get("extra");
		// Saved with an empty title, the item reads back with its tag value as title.
		assertEquals("title客厅", extra.getTitle());
		save("" + extra.getExtraFunctionId(), "title客厅", "客厅效果图");
		boolean listed = false;
		// With a null tagValue the model's extraList is searched for the edited title.
		for (Object o : (List<?>) list(null).get("extraList")) {
			listed |= "客厅效果图".equals(((PchouseExtraFunction) o).getTitle());
		}
		assertEquals(true, listed);
		mvc.perform(get("/title/remove.htm").session(session(ADMIN)).param("id", "" + extra.getExtraFunctionId())).andExpect(redirectedUrl("list.htm"));
		assertEquals(0, jdbc.queryForInt("select count(1) from phl_extra_function where tag_value like 'title%'"));
	}

	@Test
	public void emptyOrDuplicateTagValueIsRefused() throws Exception {
		save("", "", "标题").andExpect(request().sessionAttribute("flash_notice", "标签取值不能为空"));
		save("", "title卧室", "一");
		// The second save of the same tag value is refused and the first row's title 一 is the only
		// one stored.
		save("", "title卧室", "二").andExpect(request().sessionAttribute("flash_notice", "已经存在同名标签项！ "));
		assertEquals("一", jdbc.queryForObject("select group_concat(title) from phl_extra_function where tag_value like 'title%'", String.class));
	}
}
