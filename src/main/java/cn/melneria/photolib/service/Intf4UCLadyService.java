/*
 * Returns recently updated photo groups from a fixed set of category ids. findLatestGroupsByAll
 * builds that id list and a time window that ends now, then passes them to findAllGroupByCategory.
 * That method builds a parameterized query with SqlBuilder and fetches only the first page of
 * results through geliDao.
 */
package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.util.SqlBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

/**
 * 为UCLady频道而写的接口 提供指定相册分类下的最新相册
 */
public class Intf4UCLadyService extends AbstractService {

	// 分类id写死
	public List<Group> findLatestGroupsByAll(int day, int count) {
		List<Long> routeIds = new ArrayList<Long>();
		routeIds.add(1333L);
		routeIds.add(1332L);
		routeIds.add(1321L);
		routeIds.add(1323L);
		routeIds.add(1345L);
		routeIds.add(1346L);
		routeIds.add(1337L);
		routeIds.add(1338L);
		routeIds.add(1335L);

		// The window starts day days before now. For example, day = 7 covers the last week, and
		// day = 0 makes the window nearly empty. The value of to comes from a second new Date()
		// call.
		Date from = DateUtils.addDays(new Date(), -day);
		Date to = new Date();

		return findAllGroupByCategory(routeIds, from, to, count, "update_at desc");
	}
	
	/**
	 * 根据分类查找组
	 * 
	 * @param routeIds
	 *            分类id
	 * @param from
	 *            开始时间
	 * @param to
	 *            结束时间
	 * @param count
	 *            数量
	 * @param orderBy
	 *            排序
	 * @return 组
	 */
	public List<Group> findAllGroupByCategory(List<Long> routeIds,
			Date from, Date to, int count, String orderBy) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("select a.group_id from phl_group a where category_id in ");
		// The id array is added as bound values right after "in", so the ids are never written
		// into the SQL text.
		sqlBuilder.appendValues(routeIds.toArray());
		sqlBuilder.appendSql(" and status = ");
		sqlBuilder.appendValue(1);
		// A null bound drops that side of the update_at window. With both bounds null, every
		// status-1 group in the categories is eligible.
		if (from != null) {
			sqlBuilder.appendSql(" AND update_at >= ").appendValue(from);
		}
		if (to != null) {
			sqlBuilder.appendSql(" AND update_at  <= ").appendValue(to);
		}
		// Keeps only groups that have at least one row in phl_photo, so groups with no photos are
		// never returned.
		sqlBuilder.appendSql(" and exists (select 1 from phl_photo b where a.group_id = b.group_id)");
		
		// orderBy is added as raw SQL text. When it is null, the order falls back to newest
		// creation first.
		if (orderBy != null) {
			sqlBuilder.appendSql(" order by ").appendSql(orderBy);
		} else {
			sqlBuilder.appendSql(" order by create_at desc");
		}

		LOG.debug("findAllGroupByCategory - {}; {}", sqlBuilder.getSql(),
				sqlBuilder.getValues());
		// Asks for page 1 with page size count, so count caps how many groups come back. The query
		// selects only group_id, and Group.class tells geliDao what type to return.
		return geliDao.page(Group.class, sqlBuilder.getSql(), 1, count,
				sqlBuilder.getValues());
	}
}
