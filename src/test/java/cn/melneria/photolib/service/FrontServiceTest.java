/*
 * Checks FrontService's listing, ranking, tag, navigation, focus and vote queries against the rows
 * setUp builds. These include total, weekly and daily pv counters for groups 11 to 13 and photos
 * 21 to 26. Results are compared through ids(), which turns each returned row into its number n
 * and drops rows outside the test's range. A null item becomes 0, so a missing neighbour shows up
 * in the list.
 */
package cn.melneria.photolib.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import cn.melneria.photolib.entity.Category;
import cn.melneria.photolib.entity.Focus;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.util.Pager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** 前台查询：分类 a 与其子分类 b；图集 11（a，3 小时前）、12（b，2 小时前）、13（a，1 小时前）有图片，14 已暂扣，15 无图片 */
public class FrontServiceTest extends AbstractServiceTest {
	@Autowired
	private FrontService frontService;
	private long a, b, g11, g12, g13, g14;
	private List<Long> cates;

	@Before
	public void setUp() {
		a = category(1, 1);
		b = category(2, a);
		cates = asList(a, b);
		g11 = group(11, a, 1, 3);
		g12 = group(12, b, 1, 2);
		g13 = group(13, a, 1, 1);
		g14 = group(14, a, -1, 0);
		group(15, a, 1, 0);
		photo(21, g11, 1);
		photo(22, g11, 2);
		photo(23, g12, 1);
		photo(24, g13, 1);
		photo(25, g13, 2);
		photo(26, g14, 1);
		// Total pv: 11 has 10, 12 has 20, 13 has 5; 14 and 15 have no counter row.
		jdbc.update("insert into phl_counter (counter_id, group_id, pv) values (?, ?, 10), (?, ?, 20), (?, ?, 5)", g11, g11, g12, g12, g13, g13);
		// Weekly pv: 11 has 3, 12 has 1, 13 has 7.
		jdbc.update("insert into phl_week_counter (week_counter_id, group_id, pv) values (?, ?, 3), (?, ?, 1), (?, ?, 7)", g11, g11, g12, g12, g13, g13);
		// Daily pv for yesterday: 11 has 4, 12 has 9; 13 has no daily row.
		jdbc.update("insert into phl_daily_counter (daily_counter_id, group_id, count_date, pv, update_at) values (?, ?, curdate() - interval 1 day, 4, curdate() - interval 12 hour),"
				+ " (?, ?, curdate() - interval 1 day, 9, curdate() - interval 12 hour)", g11, g11, g12, g12);
	}

	/** the numbers n of this test's rows ID+n among the items, in their order */
	private static List<Long> ids(List<?> items) {
		List<Long> ids = new ArrayList<Long>();
		for (Object item : items) {
			// Reads the id by item type; anything that is not a Group or a Photo is cast to Focus.
			long id = item == null ? 0 : item instanceof Group ? ((Group) item).getGroupId() : item instanceof Photo ? ((Photo) item).getPhotoId()
					: ((Focus) item).getFocusId();
			// Keeps 0 for a null item, and keeps an id only when it lies between ID and
			// ID+9999999.
			if (id == 0 || id - ID >= 0 && id - ID < 10000000) {
				ids.add(id == 0 ? 0 : id - ID);
			}
		}
		return ids;
	}

	@Test
	public void groupListsAndRankings() {
		// By create_at, newest first: 13, 12, 11; locked 14 and photoless 15 are absent.
		assertEquals(asList(13L, 12L, 11L), ids(frontService.findAllGroupByCategory(a, 10, "create_at", false)));
		assertEquals(asList(13L, 11L, 12L), ids(frontService.findTopGroups(a, 10, "pv")));
		Pager<Group> pager = frontService.pagerAllGroupByCategory(a, 1, 2);
		// Three groups have photos, so the first page of size 2 holds 13 and 12.
		assertEquals(3, pager.getTotalRecord());
		assertEquals(asList(13L, 12L), ids(pager.getPage(1, Group.class)));
		// the hot list has no photo filter: 15 has no counter and comes last
		assertEquals(asList(12L, 11L, 13L, 15L), ids(frontService.pagerAllGroup(a, false, 1, 10).getPage(1, Group.class)));
		// By yesterday's daily pv: 12 (9) before 11 (4); 13 has no daily row and is absent.
		assertEquals(asList(12L, 11L), ids(frontService.getGroupByDailyPv(a, 10)));
		assertEquals(asList(12L, 11L), ids(frontService.getGroupByDailyPv(1000)));
		// By weekly pv: 13 (7), 11 (3), 12 (1).
		assertEquals(asList(13L, 11L, 12L), ids(frontService.getGroupByWeekPv(a, 10)));
		assertEquals(asList(12L, 11L, 13L), ids(frontService.findTopAllGroups(1000, 1)));
	}

	@Test
	public void tagsAndRelatedGroups() throws Exception {
		// t1 is on 11 and 12; the second tag is on 11 and 13.
		long t1 = tag(31, "甲front", g11, g12);
		tag(32, "乙front", g11, g13);
		// Photo 21 also gets t1, for the photo-by-tag query.
		jdbc.update("insert into phl_photo_phl_tag (photo_id, tag_id, seq) values (?, ?, 0)", ID + 21, t1);
		assertEquals(new HashSet<Long>(asList(11L, 13L)), new HashSet<Long>(ids(frontService.findGroupByTags(Category.getById(a), 1, 10, "乙front").getPage(1, Group.class))));
		// 13 shares a tag and has more weekly pv than 12
		assertEquals(asList(13L, 12L), ids(frontService.getGroupsYouLikeByTags(a, g11, 10)));
		assertEquals(asList(13L, 11L), ids(frontService.pagerAllGroupByTag("乙front", 1, 10, cates).getPage(1, Group.class)));
		assertEquals(asList(21L), ids(frontService.pagerAllPhotosByTag("甲front", 1, 10, cates).getPage(1, Photo.class)));
		// 12's only related group is 11, which shares t1.
		assertEquals(asList(11L), ids(frontService.findRelateGroup(Group.getById(g12), 10)));
		Map<String, Object> top = new HashMap<String, Object>();
		top.put("tagid", t1);
		// 13 is the daily pv of t1's groups, 4 + 9, returned as a BigDecimal.
		top.put("tagpv", new BigDecimal(13));
		assertEquals(top, frontService.findQueryTagByPv(new String[] { "甲front", "乙front" }, null, null).get(0));
	}

	@Test
	public void navigation() {
		// before = created later, after = created earlier, in the same category
		assertEquals(asList(13L, 0L), ids(asList(frontService.findAroundGroup(Group.getById(g11)))));
		// the first photo of 11 follows the last one of 13, the last of 13 leads to the first of 11
		assertEquals(asList(25L, 22L), ids(asList(frontService.findAroundPhoto(Photo.getById(ID + 21)))));
		assertEquals(asList(24L, 21L), ids(asList(frontService.findAroundPhoto(Photo.getById(ID + 25)))));
		// 15, created after 13, has no photos: nothing before the first photo of 13
		assertEquals(asList(0L, 25L), ids(asList(frontService.findAroundPhoto(Photo.getById(ID + 24)))));
		// Photo 22 is second in 11, so positions count from 1; a null photo gives 0.
		assertEquals(2, frontService.getIdxInSources(Group.getById(g11), Photo.getById(ID + 22)));
		assertEquals(0, frontService.getIdxInSources(Group.getById(g11), null));
		Pager<Photo> photos = frontService.findPhotoPagerByGroup(g11, 2, 1);
		// Two photos in all; page 2 of size 1 holds only 22.
		assertEquals(2, photos.getTotalRecord());
		assertEquals(asList(22L), ids(photos.getPage(2, Photo.class)));
	}

	@Test
	public void focusLists() {
		// In a: 42 has seq 1, 41 seq 2, 43 seq 3 (43 points at locked 14); 44 is in b.
		jdbc.update("insert into phl_focus (focus_id, category_id, group_id, seq) values (?, ?, ?, 2), (?, ?, ?, 1), (?, ?, ?, 3), (?, ?, ?, 1)",
				ID + 41, a, g13, ID + 42, a, g11, ID + 43, a, g14, ID + 44, b, g12);
		assertEquals(asList(42L, 41L, 43L), ids(frontService.findFocusByCategory(a, 10)));
		assertEquals(asList(42L, 41L, 43L), ids(frontService.findFocusByCategory(a)));
		// With the third argument 1, 43, the focus on locked group 14, is left out.
		assertEquals(asList(42L, 41L), ids(frontService.findFocusByCategory(a, 10, 1)));
		// Page 2 of size 2 holds only the third focus.
		assertEquals(asList(43L), ids(frontService.pageFocusByCategory(a, 2, 2)));
		assertEquals(asList(41L, 42L), ids(frontService.findFocusByCategory(a, "update_at")));
		assertEquals(asList(42L, 41L), ids(frontService.pagerFocusByCategoriesAndGroup(a, 1, 10, "seq").getPage(1, Focus.class)));
	}

	@Test
	public void vote() {
		// Each vote adds one to vote_num and to today's daily counter row, which stays a single
		// row.
		for (int i = 1; i <= 2; i++) {
			assertEquals(true, frontService.vote(Group.getById(g12)));
			assertEquals(i, jdbc.queryForObject("select vote_num from phl_group where group_id = ?", Integer.class, g12).intValue());
			assertEquals(asList(i), jdbc.queryForList("select vote_num from phl_group_daily_counter where group_id = ? and count_date = curdate()", Integer.class, g12));
		}
	}
}
