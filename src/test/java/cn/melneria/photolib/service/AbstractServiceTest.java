/*
 * Base for the service tests. It supplies row builders that insert categories, groups, photos and
 * tags with ids ID+n. Before and after each test it deletes every listed table's key range from ID
 * to ID+9999999. This keeps the rows of a failed or interrupted run from clashing with the next
 * run's inserts.
 */
package cn.melneria.photolib.service;

import cn.melneria.photolib.web.controller.AbstractControllerTest;

import java.sql.Timestamp;

import org.junit.After;
import org.junit.Before;

/** 服务测试的公共部分（真实的 Spring 配置与库见 AbstractControllerTest），测试自己的行 id 在 140000000-149999999，测试前后都清掉 */
public abstract class AbstractServiceTest extends AbstractControllerTest {
	/**
	 * Lowest test id. The helpers add n to it, and cleanUp deletes everything up to ID+9999999.
	 */
	public static final long ID = 140000000L;
	/**
	 * Each entry is table:column; cleanUp deletes by that column's range, so link and counter
	 * tables lose only rows that belong to test groups or test ids.
	 */
	private static final String[] KEYS = { "phl_category:category_id", "phl_group:group_id", "phl_photo:photo_id", "phl_tag:tag_id",
			"phl_group_phl_tag:group_id", "phl_photo_phl_tag:photo_id", "phl_focus:focus_id", "phl_counter:counter_id",
			"phl_week_counter:week_counter_id", "phl_daily_counter:daily_counter_id", "phl_group_daily_counter:group_id",
			"phl_recommend_visit:group_id", "phl_group_desc:group_desc_id", "phl_extra_tag:extra_id", "phl_config_item:config_item_id" };

	@Before
	public void cleanBefore() {
		cleanUp();
	}

	@After
	public void cleanUp() {
		for (String key : KEYS) {
			jdbc.update("delete from " + key.split(":")[0] + " where " + key.split(":")[1] + " between ? and ?", ID, ID + 9999999);
		}
	}

	/** 已发布的分类 ID+n */
	protected long category(int n, long parentId) {
		// Published (status 1) with update_at set to now(); the name is 分类 followed by n.
		jdbc.update("insert into phl_category (category_id, parent_id, name, status, update_at) values (?, ?, ?, 1, now())", ID + n, parentId, "分类" + n);
		return ID + n;
	}

	/** 图集 ID+n，创建与更新都在 hoursAgo 小时前 */
	protected long group(int n, long categoryId, int status, int hoursAgo) {
		// Cut to whole seconds first, so hoursAgo 2 gives exactly 7,200,000 ms before the current
		// second; the long literal keeps large hour counts from overflowing int.
		Timestamp at = new Timestamp(System.currentTimeMillis() / 1000 * 1000 - hoursAgo * 3600000L);
		jdbc.update("insert into phl_group (group_id, name, category_id, status, create_at, update_at) values (?, ?, ?, ?, ?, ?)", ID + n, "图集" + n, categoryId, status, at, at);
		return ID + n;
	}

	/** 图集 groupId 的图片 ID+n */
	protected long photo(int n, long groupId, int seq) {
		jdbc.update("insert into phl_photo (photo_id, group_id, seq, name, url) values (?, ?, ?, ?, ?)", ID + n, groupId, seq, "图片" + n, "http://img.example/" + n + ".jpg");
		return ID + n;
	}

	/** 标签 ID+n，挂在这些图集上 */
	protected long tag(int n, String value, long... groupIds) {
		jdbc.update("insert into phl_tag (tag_id, value) values (?, ?)", ID + n, value);
		for (long groupId : groupIds) {
			// Each link gets seq 0; with no groupIds, only the tag row is written.
			jdbc.update("insert into phl_group_phl_tag (group_id, tag_id, seq) values (?, ?, 0)", groupId, ID + n);
		}
		return ID + n;
	}
}
