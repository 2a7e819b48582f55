/*
 * Exercises the partner feed services against rows built with AbstractServiceTest's helpers. Each
 * test makes groups with photos and descriptions, calls a service's list methods and checks the
 * fields of the items or groups it returns. It then calls the service's writeFile and reads the
 * published file back in a fixed charset. Categories that the services refer to by fixed id are
 * inserted only when missing, and only those are removed afterwards. Every file that is read is
 * deleted as well. The expected paths are absolute paths under /tmp.
 */
package cn.melneria.photolib.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.intf.service.Intf4BaiduHouseService;
import cn.melneria.photolib.intf.service.Intf4ZhongSouLadyService;
import cn.melneria.photolib.intf.vo.VHousePic;
import cn.melneria.photolib.vo.VLadyPhoto;
import cn.melneria.photolib.vo.VPhoto;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** 合作方接口：每个接口从库里的行拼出条目，写文件的按代码所说的编码写出给定文字 */
public class FeedServicesTest extends AbstractServiceTest {
	/**
	 * Markup with Chinese text, so a wrong encoding in any written file shows in the comparison.
	 */
	private static final String TEXT = "<图集 标题=\"客厅\"/>";
	@Autowired
	private Intf4BaiduService baidu;
	@Autowired
	private Intf4BaiduLadyService baiduLady;
	@Autowired
	private Intf4BaiduHouseService baiduHouse;
	@Autowired
	private Intf360Service intf360;
	@Autowired
	private Intf4UCLadyService ucLady;
	@Autowired
	private Intf4ZhongSouLadyService zhongSou;
	/**
	 * Only categories this test inserted, so rows already in the database survive removeMade.
	 */
	private List<Long> madeCategories = new ArrayList<Long>();
	private List<File> files = new ArrayList<File>();

	/** the categories that the code names by id, made when missing */
	private void fixedCategory(long id) {
		// insert ignore reports 1 only when the row was new; an existing category reports 0 and is
		// left in place.
		if (jdbc.update("insert ignore into phl_category (category_id, parent_id, name, status) values (?, 1, ?, 1)", id, "分类" + id) == 1) {
			madeCategories.add(id);
		}
	}

	@After
	public void removeMade() {
		for (long id : madeCategories) {
			jdbc.update("delete from phl_category where category_id = ?", id);
		}
		for (File file : files) {
			FileUtils.deleteQuietly(file);
		}
	}

	/** the file's text in that charset, deleted after the test */
	private String read(File file, String charset) throws Exception {
		// Registered before reading, so the file is deleted even when reading fails.
		files.add(file);
		return FileUtils.readFileToString(file, charset);
	}

	/** a published group ID+n with one photo ID+n+1 and a description */
	private long groupWithPhoto(int n, long categoryId, int hoursAgo) {
		long id = group(n, categoryId, 1, hoursAgo);
		photo(n + 1, id, 1);
		// The description row reuses the group id as its own id, which falls in cleanUp's
		// phl_group_desc range.
		jdbc.update("insert into phl_group_desc (group_desc_id, group_id, description) values (?, ?, ?)", id, id, "描述" + n);
		return id;
	}

	@Test
	public void baiduImageFeed() throws Exception {
		fixedCategory(11);
		long g = groupWithPhoto(10, 11, 1);
		// A second photo with seq 2, so the group yields a cover item and one more.
		photo(12, g, 2);
		baidu.getItemList(10); // a run before, ending on the same group: each run starts its groups afresh
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (Map<String, String> item : baidu.getItemList(10)) {
			// Keeps only this group's items; other groups in the database may be listed too.
			if (item.get("album_id").equals("" + g)) {
				items.add(item);
			}
		}
		// The from-url holds ID+11, the id of the group's first photo, and the type is category
		// 11's name as stored.
		String url = "http://beauty.example/group/" + (ID + 11) + ".html", type = jdbc.queryForObject("select name from phl_category where category_id = 11", String.class);
		Map<String, String> cover = new HashMap<String, String>();
		for (String[] kv : new String[][] { { "album_is_cover", "1" }, { "album_id", "" + g }, { "album_title", "图集10" }, { "pic_title", "图集10" },
				{ "album_pic_seq", "0" }, { "pic_url", "http://img.example/11.jpg" }, { "album_fromurl", url }, { "album_type", type },
				{ "pic_tag", type }, { "pic_fromurl", url } }) {
			cover.put(kv[0], kv[1]);
		}
		// The first item is the cover: album_pic_seq 0, the first photo's url, and title, tag and
		// type filled in.
		assertEquals(cover, items.get(0));
		assertEquals(asList("0", "1", "http://img.example/12.jpg", url), asList(items.get(1).get("album_is_cover"), items.get(1).get("album_pic_seq"),
				items.get(1).get("pic_url"), items.get(1).get("album_fromurl")));
		assertEquals(2, items.size());
		// publishRoot<time>/photolib/baidu/baidu.xml in UTF-8 (written GBK, then transcoded), and the control file naming that folder
		FileUtils.deleteQuietly(new File("/tmp/photolib/baidu/ctl"));
		baidu.writeFile(TEXT);
		File ctl = new File("/tmp/photolib/baidu/ctl").listFiles()[0];
		// The control file's content is the path of the published time folder.
		String folder = read(ctl, "UTF-8");
		files.add(new File(folder));
		// The expected text ends with the platform line separator, which writeFile appends after
		// the text.
		assertEquals(TEXT + System.getProperty("line.separator"), read(new File(folder + "/photolib/baidu/baidu.xml"), "UTF-8"));
	}

	@Test
	public void baiduFeedWriteFails() throws Exception {
		try {
			// Writes to /dev/full fail for lack of space, and the test expects that failure as a
			// RuntimeException.
			baidu.writeFile("/dev/full", TEXT);
			fail("a full disk must reach the caller");
		} catch (RuntimeException e) {
		}
		// the time folders of the next seconds are files: baidu.xml cannot be written, and no control file may announce it
		List<File> ctls = new ArrayList<File>();
		// Covers the current second and the next four, in case writeFile runs a little later.
		for (long at = System.currentTimeMillis(), s = 0; s < 5; s++) {
			String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(at + s * 1000));
			files.add(new File("/tmp/photolib/baidu/publish/" + time));
			// A plain file where the time folder would go makes writing publish/<time>/ fail.
			FileUtils.touch(files.get(files.size() - 1));
			ctls.add(new File("/tmp/photolib/baidu/ctl/" + time + ".ctl"));
		}
		// The control files are deleted afterwards too, in case one was written.
		files.addAll(ctls);
		try {
			baidu.writeFile(TEXT);
			fail("a failed write must reach the caller");
		} catch (RuntimeException e) {
		}
		for (File ctl : ctls) {
			assertFalse(ctl.getName(), ctl.exists());
		}
	}

	@Test
	public void baiduLadyFeeds() throws Exception {
		fixedCategory(817);
		fixedCategory(1054);
		// pet sits under the fixed category 817; cat and dress both sit under the new category
		// ID+1.
		long pet = groupWithPhoto(20, 817, 1), cat = groupWithPhoto(22, category(1, 1), 1), dress = groupWithPhoto(24, ID + 1, 1);
		tag(30, "狗狗", pet);
		tag(31, "猫猫", cat);
		tag(32, "时装", dress);
		long bare = group(26, 817, 1, 1); // a pet group without a description
		photo(27, bare, 1);
		jdbc.update("update phl_group set propstr2 = '有版权' where group_id = ?", dress);
		// the pets feed: groups in 817/1054 and groups tagged 狗狗/猫猫 changed in the week before the given day
		Map<Long, String> tags = new HashMap<Long, String>();
		// Tomorrow's date, so groups changed today fall in the week before it.
		String tomorrow = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 86400000L));
		for (VLadyPhoto photo : baiduLady.getVLadyPhotoList(1, 100, false, tomorrow)) {
			// Keeps only this test's groups, whose ids start at ID.
			if (photo.getPicAppId() >= ID) {
				tags.put(photo.getPicAppId(), photo.getSetTitle() + ":" + photo.getPicList().get(0).getPicTag());
			}
		}
		Map<Long, String> expected = new HashMap<Long, String>();
		// The expected tags differ by group: pet gets a fixed label joined to its own tag with $$,
		// cat a different label alone, and bare, which has no tags, the fixed label alone.
		expected.put(pet, "图集20:萌宠趣图$$狗狗");
		expected.put(cat, "图集22:喵星人");
		expected.put(bare, "图集26:萌宠趣图");
		assertEquals(expected, tags);
		// the fashion feed: copyrighted groups with one of its tags, changed in the time span
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A span from two hours ago to now, which holds the groups made an hour ago.
		List<VLadyPhoto> dresses = baiduLady.getVLadyPhotoList(time.format(new Date(System.currentTimeMillis() - 7200000L)), time.format(new Date()));
		assertEquals(1, dresses.size());
		// The from-url holds ID+25, the photo id of dress, followed by a fixed fragment.
		assertEquals(asList("图集24", "服饰", "时装", "描述24", "http://photo.lady.example/group/" + (ID + 25) + ".html#ldjc4ta=bd_photo"),
				asList(dresses.get(0).getSetTitle(), dresses.get(0).getSetType(), dresses.get(0).getSetTag(), dresses.get(0).getSetDesc(),
						dresses.get(0).getPicList().get(0).getPicFromUrl()));
		// With true and 3, the file is alldata_3.xml in the publish folder.
		baiduLady.writeFile(TEXT, true, 3);
		assertEquals(TEXT + System.getProperty("line.separator"), read(new File("/tmp/photolib/baidu/publish/alldata_3.xml"), "UTF-8"));
		// The one-argument form returns true on success and writes to a different fixed path.
		assertTrue(baiduLady.writeFile(TEXT));
		assertEquals(TEXT + System.getProperty("line.separator"), read(new File("/tmp/photolib/baidu/baidupclady.xml"), "UTF-8"));
	}

	@Test
	public void baiduHouseFeed() throws Exception {
		// b is a child of a, so the groups listed for a include b's.
		long a = category(1, 1), b = category(2, a);
		long older = groupWithPhoto(20, a, 2), newer = groupWithPhoto(22, b, 1);
		tag(30, "客厅", newer);
		tag(31, "简约", newer);
		List<Group> groups = baiduHouse.getGroupByCateIdsXml(asList(a), 0, 10, false);
		// Newest first: newer (one hour old) comes before older (two hours old).
		assertEquals(asList(newer, older), asList(groups.get(0).getGroupId(), groups.get(1).getGroupId()));
		assertEquals(newer, baiduHouse.getGroupByCateIdsXml(asList(a), 1, 1, true).get(0).getGroupId());
		Map<String, Object> item = baiduHouse.getPhotoInfo(groups.get(0));
		// Unchecked cast: the item map holds the picture list under piclist.
		VHousePic pic = ((List<VHousePic>) item.get("piclist")).get(0);
		// set_tag joins the group's two tags with $$, and the picture's description repeats the
		// group's.
		assertEquals(asList("图集22", "描述22", "客厅$$简约", "http://img.example/23.jpg", "http://photo.site.example/group/" + (ID + 23) + ".html", "图片23", "描述22"),
				asList(item.get("set_title"), item.get("set_desc"), item.get("set_tag"), pic.getPicUrl(), pic.getPicFromUrl(), pic.getPicTitle(), pic.getPicDesc()));
		baiduHouse.writeFile(TEXT, false, 7);
		// The path is PUBLISH_URL followed by data_<n>.xml, where n is the last argument.
		assertEquals(TEXT + System.getProperty("line.separator"), read(new File(Intf4BaiduHouseService.PUBLISH_URL + "data_7.xml"), "UTF-8"));
	}

	@Test
	public void feed360() throws Exception {
		long a = category(1, 1), b = category(2, a);
		long older = groupWithPhoto(20, a, 2), newer = groupWithPhoto(22, b, 1);
		tag(30, "客厅", older);
		// Listing a and b puts newer first; listing a alone still has older second, so b's group
		// is included there too.
		assertEquals(asList(newer, older), asList(intf360.pagerAllGroupByCategory(a + "," + b, 1, 10).getPage(1, Group.class).get(0).getGroupId(),
				intf360.pagerAllGroupByCategory("" + a, 1, 10).getPage(1, Group.class).get(1).getGroupId()));
		// The tag key KT maps through TagFor360 to 客厅, the tag on older.
		List<VPhoto> photos = intf360.getAllPhotoByTag("KT", 1, 10, 1, null);
		assertEquals(1, photos.size());
		VPhoto photo = photos.get(0);
		// The expected update time is the stored update_at in yyyyMMddHHmm form.
		String updated = new SimpleDateFormat("yyyyMMddHHmm").format(Group.getById(older).getUpdateAt());
		// Title from the photo, description from the group, type from the category and tag from
		// the tag row.
		assertEquals(asList("图片21", "描述20", updated, "http://img.example/21.jpg", "分类1", "客厅", "http://127.0.0.1:8080/photo/360/" + (ID + 21) + ".html"),
				asList(photo.getTitle(), photo.getDesc(), photo.getUpdateTime(), photo.getUrl(), photo.getType(), photo.getTag(), photo.getFromUrl()));
		// One page for KT at page size 10.
		assertEquals(1, intf360.getListTotalPage(10, 1, null).get("KT").intValue());
		// not the first run: only groups changed the day before the given day
		assertEquals(0, intf360.getAllPhotoByTag("KT", 1, 10, 0, "20000102").size());
		// a group never updated since it was made
		jdbc.update("update phl_group set update_at = null where group_id = ?", older);
		// A null update_at is rendered as eight zeros.
		assertEquals("00000000", intf360.getAllPhotoByTag("KT", 1, 10, 1, null).get(0).getUpdateTime());
	}

	@Test
	public void ucLadyList() {
		// Published, one hour old, with a photo, in the fixed category 1333.
		long recent = groupWithPhoto(20, 1333, 1);
		groupWithPhoto(22, 1321, 72);
		// Published and in the same category as recent, but without a photo.
		group(24, 1333, 1, 1);
		List<Long> ids = new ArrayList<Long>();
		for (Group group : ucLady.findLatestGroupsByAll(2, 100)) {
			if (group.getGroupId() >= ID) {
				ids.add(group.getGroupId());
			}
		}
		// Only recent comes back: the 72-hour-old group and the group without photos are not
		// returned.
		assertEquals(asList(recent), ids);
	}

	@Test
	public void zhongSouLadyFeed() throws Exception {
		long c = category(1, 1), shown = groupWithPhoto(20, c, 1), locked = group(22, c, -1, 1);
		// Two focus rows in c: seq 1 for shown and seq 2 for locked.
		jdbc.update("insert into phl_focus (focus_id, category_id, group_id, seq) values (?, ?, ?, 1), (?, ?, ?, 2)", ID + 41, c, shown, ID + 42, c, locked);
		assertEquals(asList(shown), asList(zhongSou.getGroupListByCateId(c, 1, null).get(0).getGroupId()));
		// Passing ID+41, the focus row of shown, as the last argument gives an empty list.
		assertEquals(0, zhongSou.getGroupListByCateId(c, 1, "" + (ID + 41)).size());
		// Status -1 lists the locked group.
		assertEquals(locked, zhongSou.getForbiddenGroupListByCateId(c, -1).get(0).getGroupId());
		zhongSou.removeFocusByCateByGroup(c, shown);
		// Removing by category and group deletes only shown's focus row.
		assertEquals(asList(ID + 42), jdbc.queryForList("select focus_id from phl_focus where category_id = ?", Long.class, c));
		// written GBK under the publish_url config item
		zhongSou.writeFile(TEXT, -1, false, "5");
		// With -1, false and "5", the file is data_forbidden_5.xml, read back in GBK.
		assertEquals(TEXT + System.getProperty("line.separator"), read(new File("/tmp/photolib/publish/data_forbidden_5.xml"), "GBK"));
	}
}
