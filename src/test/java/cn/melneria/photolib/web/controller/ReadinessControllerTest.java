/*
 * Checks that the readiness probe answers 503 while the photo table is empty and 200 once one
 * photo row exists. It runs requests through the full web context, with applicationContext.xml as
 * the parent and spring-mvc.xml as the child context. The test drives the probe's state straight
 * through JDBC on the DAO's template, so the two requests must run in this order.
 */
package cn.melneria.photolib.web.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import org.gelivable.dao.GeliDao;
import org.gelivable.web.EnvFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"), @ContextConfiguration("classpath:spring-mvc.xml") })
public class ReadinessControllerTest {
	@Autowired
	WebApplicationContext wac;
	@Autowired
	GeliDao geliDao;

	@Test
	public void answers503UntilAPhotoExists() throws Exception {
		// The EnvFilter is added to the MockMvc chain by hand, so every probe request passes
		// through it before the controller.
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(new EnvFilter()).build();
		// This deletes every row in phl_photo, not only test rows, because the 503 case needs a
		// table with no photos at all.
		geliDao.getSimpleJdbcTemplate().update("delete from phl_photo");
		// The expected view path keeps the doubled slash exactly as the view prefix and view name
		// join, since forwardedUrl compares the whole string.
		mvc.perform(get("/_probe/readiness.probe")).andExpect(request().attribute("code", 503))
				.andExpect(forwardedUrl("/WEB-INF/jsp//util/readiness_probe.jsp"));
		// Once the table was emptied, a single photo with id 1 is enough to turn the probe to 200.
		geliDao.getSimpleJdbcTemplate().update("insert into phl_photo (photo_id, group_id) values (1, 1)");
		mvc.perform(get("/_probe/readiness.probe")).andExpect(request().attribute("code", 200));
	}
}
