package cn.melneria.photolib.service;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.melneria.photolib.entity.Config;
import cn.melneria.photolib.pchouse.search.HouseSearchHttp;
import cn.melneria.photolib.pchouse.service.PchouseKsTagService;
import cn.melneria.photolib.pchouse.service.Sitemap4wxService;
import cn.melneria.photolib.pchouse.util.TagUtil;
import cn.melneria.search.server.SearchServer;

import java.io.File;
import java.net.URI;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.danga.MemCached.MemCachedClient;
import com.sun.net.httpserver.HttpServer;

/** 家居站：手机站 sitemap、静态标签树（memcached）、热门标签（搜索服务替身与 IK 分词） */
public class HouseServicesTest extends AbstractServiceTest {
	@Autowired
	private Sitemap4wxService sitemap;
	@Autowired
	private TagUtil tagUtil;
	@Autowired
	private MemCachedClient memCachedClient;
	@Autowired
	private PchouseKsTagService ksTagService;
	@Autowired
	@Qualifier("searchUrl")
	private String searchUrl;

	/** a published extra tag ID+n changed at the given time */
	private void extraTag(int n, String value, Date updateAt) {
		// Status is always 1. update_at becomes the tag page's lastmod in a full sitemap run.
		jdbc.update("insert into phl_extra_tag (extra_id, value, status, update_at) values (?, ?, 1, ?)", ID + n, value, new Timestamp(updateAt.getTime()));
	}

	@Test
	public void mobileSitemap() throws Exception {
		// The folder is cleared first so that file numbering starts at 1 and no earlier index
		// entries remain.
		File root = new File(Config.getById(1).get("publish_url"), "sitemap");
		FileUtils.deleteQuietly(root);
		// 86,400,000 ms is one day, so the tag's lastmod should fall on the previous calendar day.
		Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The photo's tag and extra tag 41 share the text "house客厅".
		long photo = photo(21, group(11, category(1, 1), 1, 0), 1);
		jdbc.update("insert into phl_photo_phl_tag (photo_id, tag_id, seq) values (?, ?, 0)", photo, tag(31, "house客厅"));
		extraTag(41, "house客厅", yesterday);
		try {
			// First run with flags (true, false). The assertions below expect tag file 1, photo
			// file 2 and an index listing both.
			sitemap.genSitemapFiles(true, false);
			// the tag pages, then the photo pages of the tags, then the index of both
			String tags = FileUtils.readFileToString(new File(root, "wx_xml/wx/www_wx_sitemap_1.xml"), "UTF-8");
			assertTrue(tags.startsWith("<?xml") && tags.endsWith("</urlset>"));
			// The tag page's lastmod is the extra tag's update_at day in yyyy-MM-dd form, here
			// yesterday. The photo page below is dated today.
			assertTrue(tags.contains("<loc>http://m.pchouse.com.cn/photo/plist/" + (ID + 41) + "/</loc>\n<lastmod>" + day.format(yesterday) + "</lastmod>"));
			String photos = FileUtils.readFileToString(new File(root, "wx_xml/wx/www_wx_sitemap_2.xml"), "UTF-8");
			assertTrue(photos.contains("<loc>http://m.pchouse.com.cn/photo/group/" + photo + ".html</loc>\n<lastmod>" + day.format(new Date()) + "</lastmod>"));
			String index = FileUtils.readFileToString(new File(root, "wx_xml/www_wx_index.xml"), "UTF-8");
			assertTrue(index.contains("sitemap/wx_xml/wx/www_wx_sitemap_1.xml") && index.contains("sitemap/wx_xml/wx/www_wx_sitemap_2.xml"));
			// The index is written twice, under wx_xml and at the root, with identical content.
			assertEquals(index, FileUtils.readFileToString(new File(root, "www_wx_index.xml"), "UTF-8"));
			// incrementally after a new tag: new files numbered on, dated today, added to the index
			extraTag(42, "house卧室", yesterday);
			// Second run with (false, true). Tag 42 was also changed yesterday, yet its entry in
			// new file 3 is dated today, and file 4 joins the root index.
			sitemap.genSitemapFiles(false, true);
			tags = FileUtils.readFileToString(new File(root, "wx_xml/wx/www_wx_sitemap_3.xml"), "UTF-8");
			assertTrue(tags.contains("<loc>http://m.pchouse.com.cn/photo/plist/" + (ID + 42) + "/</loc>\n<lastmod>" + day.format(new Date()) + "</lastmod>"));
			assertTrue(FileUtils.readFileToString(new File(root, "www_wx_index.xml"), "UTF-8").contains("sitemap/wx_xml/wx/www_wx_sitemap_4.xml"));
			// the earlier files stay, and the index lists each file once
			assertTrue(new File(root, "wx_xml/wx/www_wx_sitemap_1.xml").exists());
			// Splitting on "<sitemap>" yields one more part than there are entries, so 4 means
			// files 1 to 4, each listed once.
			assertEquals(4, FileUtils.readFileToString(new File(root, "www_wx_index.xml"), "UTF-8").split("<sitemap>").length - 1);
		} finally {
			FileUtils.deleteQuietly(root);
		}
	}

	@Test
	public void tagTree() {
		// The original root keys and config version are saved so the finally block can restore
		// them.
		String rootKeys = jdbc.queryForObject("select value from phl_config_item where config_id = 1 and ky = 'tags_root_keys'", String.class);
		int version = jdbc.queryForObject("select version from phl_config where config_id = 1", Integer.class);
		// house_none is a sub-key without a config item of its own
		jdbc.update("insert into phl_config_item (config_item_id, config_id, ky, value, description) values (?, 1, 'house_tag_keys', 'house_part', '测试标签'),"
				+ " (?, 1, 'house_part', '甲,乙,丙', '测试部位'), (?, 1, 'house_bare_keys', 'house_none', '测试空项')", ID + 1, ID + 2, ID + 3);
		// The root keys now name only the two test branches, so the tree holds nothing else.
		jdbc.update("update phl_config_item set value = 'house_tag_keys,house_bare_keys' where config_id = 1 and ky = 'tags_root_keys'");
		// With the version set to ID, the cache key checked below becomes "tags-" + ID.
		jdbc.update("update phl_config set version = ? where config_id = 1", ID);
		// Extra tag ID+3 carries "乙", which lets getTagText map the ID string back to that text.
		extraTag(3, "乙", new Date());
		try {
			tagUtil.initTag(Config.getById(1));
			JSONArray tree = tagUtil.getTags();
			// The comma list "甲,乙,丙" stays one value string. house_none has a key but no value and
			// no items.
			assertEquals(JSON.parseArray("[{key:'house_tag_keys',value:'测试标签',items:[{key:'house_part',value:'测试部位',items:[{value:'甲,乙,丙'}]}]},"
					+ "{key:'house_bare_keys',value:'测试空项',items:[{key:'house_none'}]}]"), tree);
			assertEquals(tree, JSON.parseArray(memCachedClient.get("tags-" + ID).toString()));
			// The path of "乙" is the description of the item holding it, "测试部位", followed by the
			// tag itself.
			assertArrayEquals(new String[] { "测试部位", "乙" }, tagUtil.getPath("乙"));
			assertArrayEquals(new String[] { "甲", "乙", "丙" }, tagUtil.getSiblings("乙"));
			// A top-level description has no siblings, so null is returned rather than an empty
			// array.
			assertNull(tagUtil.getSiblings("测试标签"));
			assertArrayEquals(new String[] { "测试部位" }, tagUtil.getChildren("测试标签"));
			assertEquals("乙", tagUtil.getTagText("" + (ID + 3)));
		} finally {
			jdbc.update("update phl_config_item set value = ? where config_id = 1 and ky = 'tags_root_keys'", rootKeys);
			jdbc.update("update phl_config set version = ? where config_id = 1", version);
		}
	}

	@Test
	public void hotTags() throws Exception {
		Date minuteAgo = new Date(System.currentTimeMillis() - 60000);
		// "house沙发" is a prefix of "house沙发床". The search should skip the first hit for "house沙发"
		// and keep only the longer tag.
		extraTag(1, "house沙发", minuteAgo);
		extraTag(2, "house沙发床", minuteAgo);
		extraTag(3, "实木餐桌", minuteAgo);
		// the search stand-in on the free port of search.url, filled by /search/house
		HttpServer server = SearchServer.start(URI.create(searchUrl).getPort());
		try {
			MockHttpServletRequest request = new MockHttpServletRequest("GET", "/search/house");
			request.addParameter("indexName", "pchouse_photo_tag");
			request.addParameter("isWhole", "true");
			new HouseSearchHttp().service(request, new MockHttpServletResponse());
			// the first hit is skipped
			assertEquals(singletonMap("http://gallery.homedecor.example/plist/" + (ID + 2) + ".html", "house沙发床"), ksTagService.getHotTags("house沙发", 10));
		} finally {
			server.stop(0);
			new File("append_pchouse_photo_tag").delete();
		}
		// a tag in the title, or all of its IK words
		ksTagService.initAnalyTagMap();
		// The title contains "house沙发" as written, and "实木" and "餐桌" as separate words, which
		// matches "实木餐桌". "house沙发床" is absent because "床" never appears.
		List<String> tags = ksTagService.tagsByTitle("这张实木的餐桌配house沙发");
		assertTrue(tags.containsAll(asList("house沙发", "实木餐桌")) && !tags.contains("house沙发床"));
		// titles matched while another request refreshes the map
		Throwable[] failure = new Throwable[1];
		Thread refresh = new Thread(() -> {
			try {
				for (int n = 0; n < 200; n++) {
					ksTagService.updateTagMap();
				}
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		refresh.start();
		// Each title lookup made while the 200 refreshes run must still find "实木餐桌", so lookups
		// must never see a missing or partly built map.
		while (refresh.isAlive()) {
			assertTrue(ksTagService.tagsByTitle("实木餐桌").contains("实木餐桌"));
		}
		// isAlive has already returned false, so the thread is finished and failure[0] is final.
		assertNull(failure[0]);
	}
}
