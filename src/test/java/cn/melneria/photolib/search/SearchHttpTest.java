/*
 * Tests each site's index servlet end to end. setUp starts the search server on the port taken
 * from searchUrl and inserts a published category, group, counter, photo and extra tag, all
 * sharing one random id. A test then calls a servlet through a mock GET request, optionally
 * changes the rows, and queries the server's select endpoint for documents that contain the test's
 * mark. tearDown stops the server, deletes the rows for id and id+1, and removes the
 * append_<index> files from the working directory.
 */
package cn.melneria.photolib.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.melneria.photolib.pcbaby.search.BabySearchHttp;
import cn.melneria.photolib.pchouse.search.HouseSearchHttp;
import cn.melneria.photolib.pchouse.service.PchouseKsTagService;
import cn.melneria.photolib.pclady.search.LadySearchHttp;
import cn.melneria.photolib.pconline.search.OnlineSearchHttp;
import cn.melneria.search.server.SearchServer;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Random;

import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

/** Each index servlet against the search stand-in at the search.url setting: a full build sends the test's published item, a run after it is locked deletes it. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"), @ContextConfiguration("classpath:spring-mvc.xml") })
public class SearchHttpTest {
	@Autowired
	private DataSource dataSource;
	@Autowired
	@Qualifier("searchUrl")
	private String searchUrl;
	@Autowired
	private PchouseKsTagService ksTagService;
	private JdbcTemplate jdbc;
	private HttpServer server;
	// Random id from 900000000 to 989999999; some tests also use id+1, which tearDown deletes as
	// well.
	private long id = 900000000L + new Random().nextInt(90000000);
	// Unique text put into names and tag values; searches look for it, so documents from other
	// data are not counted.
	private String mark = "检索" + id;

	@Before
	public void setUp() throws Exception {
		jdbc = new JdbcTemplate(dataSource);
		server = SearchServer.start(URI.create(searchUrl).getPort());
		// a published group with one photo in a category under 19 (the IT fashion tree), and a published extra tag, from a minute ago
		Timestamp now = new Timestamp(System.currentTimeMillis() - 60000);
		jdbc.update("insert into phl_category (category_id, name, parent_id, status, update_at) values (?, ?, 19, 1, ?)", id, mark, now);
		jdbc.update("insert into phl_group (group_id, name, category_id, status, create_at, update_at) values (?, ?, ?, 1, ?, ?)", id, mark, id, now, now);
		jdbc.update("insert into phl_counter (counter_id, group_id, pv) values (?, ?, 5)", id, id);
		jdbc.update("insert into phl_photo (photo_id, group_id, seq, url) values (?, ?, 1, 'http://img.example/1.jpg')", id, id);
		jdbc.update("insert into phl_extra_tag (extra_id, value, status, update_at) values (?, ?, 1, ?)", id, mark, now);
	}

	@After
	public void tearDown() {
		// Stops with no delay so the next test can bind the same port again.
		server.stop(0);
		// Each entry is table:key column; both id and id+1 are deleted because some tests add a
		// second row.
		for (String table : new String[] { "phl_category:category_id", "phl_group:group_id", "phl_counter:counter_id", "phl_photo:photo_id", "phl_extra_tag:extra_id", "phl_tag:tag_id", "phl_group_phl_tag:group_id" }) {
			jdbc.update("delete from " + table.split(":")[0] + " where " + table.split(":")[1] + " in (?, ?)", id, id + 1);
		}
		for (String index : new String[] { "pchouse_photo", "pchouse_photo_tag", "pclady_photo", "pclady_photo_group", "pconline_fashion_group", "pcbaby_photo_group" }) {
			new File("append_" + index).delete();
		}
	}

	// params are name/value pairs and must come in even numbers. The response is discarded, so
	// results are checked only through the search server.
	private void run(HttpServlet servlet, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/search");
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		servlet.service(request, new MockHttpServletResponse());
	}

	/** the documents of the index whose field holds the test's mark */
	private int count(String index, String field) throws Exception {
		// Searches field:mark, URL-encoded because the mark holds Chinese text.
		String q = URLEncoder.encode(field + ":" + mark, "UTF-8");
		String json = IOUtils.toString(new URL(searchUrl + "/" + index + "/select?q=" + q + "&wt=json&rows=10"), "UTF-8");
		// numFound counts all matches, not only the ten rows fetched.
		return JSON.parseObject(json).getJSONObject("response").getIntValue("numFound");
	}

	/** the first document of the index that matches q (field:text) */
	private JSONObject first(String index, String q) throws Exception {
		String json = IOUtils.toString(new URL(searchUrl + "/" + index + "/select?q=" + URLEncoder.encode(q, "UTF-8") + "&wt=json&rows=1"), "UTF-8");
		// Throws when nothing matched, because the docs array is then empty and has no element 0.
		return JSON.parseObject(json).getJSONObject("response").getJSONArray("docs").getJSONObject(0);
	}

	/** the group and the tags are locked a second after the last run and a second before the next (the database compares whole seconds) */
	private void lock() throws InterruptedException {
		Thread.sleep(1000);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// status -1 with an update_at newer than the build; the next incremental run must then
		// drop the group's documents.
		jdbc.update("update phl_group set status = -1, update_at = ? where group_id = ?", now, id);
		// Also locks id+1, which only houseTagAndHotTags inserts; in the other tests it matches no
		// row.
		jdbc.update("update phl_extra_tag set status = -1, update_at = ? where extra_id in (?, ?)", now, id, id + 1);
		Thread.sleep(1000);
	}

	private void buildThenLock(HttpServlet servlet, String index, String field, String... params) throws Exception {
		// The first run adds isWhole=true for a full build; the second run, without it, is the
		// incremental one that must pick up the lock.
		run(servlet, ArrayUtils.addAll(params, "isWhole", "true"));
		assertEquals(1, count(index, field));
		lock();
		run(servlet, params);
		// The lock must remove the document, not just update it.
		assertEquals(0, count(index, field));
	}

	@Test
	public void housePhoto() throws Exception {
		buildThenLock(new HouseSearchHttp(), "pchouse_photo", "title", "indexName", "pchouse_photo");
	}

	/** score_column_time keeps the time of day at which the group was created */
	@Test
	public void housePhotoTime() throws Exception {
		// A fixed creation time so the stored time string can be compared exactly.
		jdbc.update("update phl_group set create_at = '2024-05-06 13:45:12' where group_id = ?", id);
		run(new HouseSearchHttp(), "indexName", "pchouse_photo", "isWhole", "true");
		assertEquals("2024-05-06 13:45:12", first("pchouse_photo", "title:" + mark).getString("score_column_time"));
	}

	@Test
	public void houseTagAndHotTags() throws Exception {
		// A second extra tag, id+1, also published a minute ago; its value contains the mark too.
		jdbc.update("insert into phl_extra_tag (extra_id, value, status, update_at) values (?, ?, 1, ?)", id + 1, mark + "二", new Timestamp(System.currentTimeMillis() - 60000));
		run(new HouseSearchHttp(), "indexName", "pchouse_photo_tag", "isWhole", "true");
		// the service skips the first hit
		assertEquals(Collections.singletonMap(String.valueOf(id + 1), mark + "二"), ksTagService.getHotTags4Wap(mark, 10));
		lock();
		run(new HouseSearchHttp(), "indexName", "pchouse_photo_tag");
		// After the lock, both tags are gone from the tag index.
		assertEquals(0, count("pchouse_photo_tag", "title"));
	}

	@Test
	public void ladyPhoto() throws Exception {
		buildThenLock(new LadySearchHttp(), "pclady_photo", "title", "indexName", "pclady_photo");
	}

	@Test
	public void ladyGroup() throws Exception {
		buildThenLock(new LadySearchHttp(), "pclady_photo_group", "group_name", "indexName", "pclady_photo_group");
	}

	/** a category renamed after a build: the next run gives its groups the new name in their path */
	@Test
	public void ladyGroupPathAfterRename() throws Exception {
		run(new LadySearchHttp(), "indexName", "pclady_photo_group", "isWhole", "true");
		// The sleeps keep the rename in a second of its own, after the build and before the next
		// run.
		Thread.sleep(1000);
		jdbc.update("update phl_category set name = ?, update_at = ? where category_id = ?", mark + "新", new Timestamp(System.currentTimeMillis()), id);
		Thread.sleep(1000);
		run(new LadySearchHttp(), "indexName", "pclady_photo_group");
		// The group's path must begin with the category's id and its new name, followed by ';'.
		assertTrue(first("pclady_photo_group", "group_name:" + mark).getString("path").startsWith(id + "/" + mark + "新;"));
	}

	@Test
	public void ladyPhotoFile() throws Exception {
		File file = new File("pclady_photo.json");
		// With type=file, the run's output is read from pclady_photo.json in the working
		// directory; the finally deletes it even when the assertion fails.
		try {
			run(new LadySearchHttp(), "indexName", "pclady_photo", "type", "file");
			assertTrue(FileUtils.readFileToString(file, "UTF-8").contains("\"title\":\"" + mark + "\""));
		} finally {
			file.delete();
		}
	}

	@Test
	public void onlineFashionGroup() throws Exception {
		// This servlet is given no indexName, only isWhole on the first run.
		buildThenLock(new OnlineSearchHttp(), "pconline_fashion_group", "title");
	}

	/** two IT fashion groups, each with its own tag: each gets its own filesize (its first tag), not the first group's */
	@Test
	public void onlineFashionFileSize() throws Exception {
		// Copies group id into id+1 with the same name, category, status and times, so both groups
		// are built into the index.
		jdbc.update("insert into phl_group (group_id, name, category_id, status, create_at, update_at) select ?, name, category_id, status, create_at, update_at from phl_group where group_id = ?", id + 1, id);
		jdbc.update("insert into phl_counter (counter_id, group_id, pv) values (?, ?, 5)", id + 1, id + 1);
		jdbc.update("insert into phl_tag (tag_id, value) values (?, '5.2MB'), (?, '1.8MB')", id, id + 1);
		// Each group gets its own tag; the tag's value is the filesize expected for that group.
		jdbc.update("insert into phl_group_phl_tag (group_id, tag_id) values (?, ?), (?, ?)", id, id, id + 1, id + 1);
		run(new OnlineSearchHttp(), "isWhole", "true");
		// Looked up by document id, so the check concerns group id alone.
		assertEquals("5.2MB", first("pconline_fashion_group", "id:pconline_fashion_group-" + id).getString("filesize"));
	}

	@Test
	public void babyGroup() throws Exception {
		buildThenLock(new BabySearchHttp(), "pcbaby_photo_group", "title");
	}
}
