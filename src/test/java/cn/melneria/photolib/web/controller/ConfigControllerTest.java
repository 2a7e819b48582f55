/*
 * Tests for editing config items through /config with an admin session. A put with an empty id
 * creates an item and a put with an id updates it. The list page exposes the Config with its
 * items, and remove deletes by id. Blank keys or values and duplicate keys are refused with flash
 * notices. A last test calls ConfigService directly for a key missing from another config.
 */
package cn.melneria.photolib.web.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import cn.melneria.photolib.entity.Config;
import cn.melneria.photolib.entity.ConfigItem;
import cn.melneria.photolib.service.ConfigService;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.ResultActions;

/** 系统配置（config 1 的配置项） */
public class ConfigControllerTest extends AbstractControllerTest {

	@After
	public void tearDown() {
		// Every key written here starts with config, so this removes them all while leaving
		// existing keys such as template_name alone.
		jdbc.update("delete from phl_config_item where ky like 'config%'");
	}

	private ResultActions put(String id, String key, String value) throws Exception {
		// Each call opens a fresh admin session; description is always 说明.
		return mvc.perform(post("/config/put.htm").session(session(ADMIN)).param("id", id).param("key", key).param("value", value).param("description", "说明"));
	}

	@Test
	public void itemsAreAddedChangedListedAndRemoved() throws Exception {
		put("", "config_key", "一").andExpect(redirectedUrl("list.htm"));
		long id = jdbc.queryForLong("select config_item_id from phl_config_item where ky = 'config_key'");
		put("" + id, "config_key", "二");
		// The stored config_id 1 shows that items posted through the page belong to config 1.
		assertEquals("二,说明,1", jdbc.queryForObject("select concat_ws(',', value, description, config_id) from phl_config_item where config_item_id = ?", String.class, id));
		Config config = (Config) mvc.perform(get("/config/list.htm").session(session(ADMIN))).andReturn().getModelAndView().getModel().get("config");
		boolean listed = false;
		for (ConfigItem item : config.getItems()) {
			// Using |= keeps the flag true once any item matches id and the new value.
			listed |= item.getConfigItemId() == id && "二".equals(item.getValue());
		}
		assertEquals(true, listed);
		mvc.perform(get("/config/remove.htm").session(session(ADMIN)).param("id", "" + id)).andExpect(redirectedUrl("list.htm"));
		assertEquals(0, jdbc.queryForInt("select count(1) from phl_config_item where ky = 'config_key'"));
	}

	@Test
	public void emptyKeyOrValueAndDuplicateKeyAreRefused() throws Exception {
		put("", "", "一").andExpect(request().sessionAttribute("flash_notice", "配置项和取值不能为空"));
		// A value of only whitespace counts as empty.
		put("", "config_key", " ").andExpect(request().sessionAttribute("flash_notice", "配置项和取值不能为空"));
		// template_name already exists in config 1, as the count below confirms, so it is refused
		// as a duplicate; the notice ends with a space.
		put("", "template_name", "x").andExpect(request().sessionAttribute("flash_notice", "已经存在同名配置项！ "));
		assertEquals(0, jdbc.queryForInt("select count(1) from phl_config_item where ky = 'config_key' or (ky = 'template_name' and value = 'x')"));
		assertEquals(1, jdbc.queryForInt("select count(1) from phl_config_item where ky = 'template_name'"));
	}

	@Autowired
	private ConfigService configService;

	@Test
	public void setByKeyAddsAMissingKeyToTheGivenConfig() {
		// insert ignore lets the test run whether or not config 2 already exists; version starts
		// at 1.
		jdbc.update("insert ignore into phl_config (config_id, version) values (2, 1)");
		try {
			configService.setConfigItemByKey(2, "config_bykey", "一");
			// The item lands in config 2 and the version reads 2, one above the inserted 1.
			assertEquals("2,2", jdbc.queryForObject("select concat_ws(',', i.config_id, c.version) from phl_config_item i, phl_config c where i.ky = 'config_bykey' and c.config_id = 2", String.class));
		} finally {
			// Only the config row is removed here; the config_bykey item is removed by tearDown
			// because its key starts with config.
			jdbc.update("delete from phl_config where config_id = 2");
		}
	}
}
