/*
 * Runs the read queries behind the photo library's public pages. Groups (galleries) can be found
 * by category subtree, tag, time window, page-view ranking, focus slot, or as neighbours of a
 * group or photo, and group votes are counted. Most methods build SQL with SqlBuilder, using
 * appendSql for fixed text and appendValue/appendValues for values. The query then either runs at
 * once through the inherited geliDao or goes into a new Pager with a page number and size.
 * Category subtrees come from getRouteIds and getAllChildren, which query phl_category child by
 * child and feed the IN lists. Time windows come from the JVM clock and default time zone, and
 * vote is the one method that writes, inside a Spring transaction.
 */
package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.Category;
import cn.melneria.photolib.entity.Focus;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.GroupDailyCounter;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.entity.Type;
import cn.melneria.photolib.util.Constants;
import cn.melneria.photolib.util.Pager;
import cn.melneria.photolib.util.SqlBuilder;
import cn.melneria.photolib.util.StringUtils;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.dao.DataAccessException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * geliDao and LOG are used throughout but not declared here, so they come from AbstractService.
 */
public class FrontService extends AbstractService {

	/**
	 * Matches one bare identifier: a letter or underscore, then letters, digits or underscores,
	 * with no dots or spaces. Only findLatestGroupsByAllDaily uses it, on sortName before
	 * concatenating it into column references. For example "update_at" matches and "g.update_at"
	 * does not.
	 */
	private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/**
	 * Matches one or more comma-separated terms, each a dotted identifier optionally followed by
	 * ASC or DESC in any letter case. "create_at desc" and "c.pv DESC, group_id" match. "rand()"
	 * and "create_at desc limit 1" do not, because parentheses and a third word per term are not
	 * allowed.
	 */
	private static final Pattern ORDER_BY_CLAUSE = Pattern.compile(
			"[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?)*");

	private static boolean isOrderByClause(String orderBy) {
		// A null argument gives false. Matching runs on the trimmed text, so callers must append
		// orderBy.trim(), not the raw string.
		return orderBy != null && ORDER_BY_CLAUSE.matcher(orderBy.trim()).matches();
	}

	/**
	 * 取得栏目下信息的数量（若栏目无数量，则查找其上级栏目）
	 * 
	 * @param categoryId
	 * @return 分类下的信息数量
	 */
	public int findCategoryCounter(long categoryId) {
		// An unknown id gives 0 without climbing. Otherwise the category's own counter is used
		// unless it is exactly 0, so a negative counter is returned unchanged.
		Category category = Category.getById(categoryId);

		if (category == null) {
			return 0;
		}

		int counter = category.getCounter();

		// The loop climbs one parent per pass and stops at the first ancestor with a positive
		// counter. For example own 0, parent 0, grandparent 12 returns 12. If the chain of parents
		// ends first, the result stays 0.
		while (counter == 0) {
			category = category.getParent();

			if (category == null) {
				break;
			}

			if (category.getCounter() > 0) {
				counter = category.getCounter();
				break;
			}
		}

		return counter;
	}
	
	/**
	 * 取得顶级栏目
	 * 
	 * @param categoryId
	 * @return
	 */
	public Category getTopCategory(long categoryId){
	    // Climbs parents until it reaches a category whose parentId is 1, and returns that
	    // category. An unknown id returns null, and so does running past the top of the chain,
	    // since getParent then yields null.
	    Category category = Category.getById(categoryId);
		try {
			// Any exception from getParent or getParentId ends the climb, and the category reached
			// so far is returned.
			while (category != null && category.getParentId() != 1) {
				category = category.getParent();
			}
		} catch (Exception e) {
		}
	    return category;
	}
/**
 * 取得某分类下的Groups，按sortName排序
 * 
 * @param categoryId
 * @param count
 * @param sortName
 * @return
 * @see #findAllGroupByCategory(long, int, String, boolean)
 */
	public List<Group> findTopGroups(long categoryId, int count, String sortName) {
		// Same as the four-argument findAllGroupByCategory with the wap filter off: page 1, count
		// rows, ordered by sortName.
		return findAllGroupByCategory(categoryId, count, sortName, false);
	}
	
	public List<Group> findTopGroups(long categoryId, int count, String sortName, int year) {
		// Like the three-argument form, but it also keeps only groups created after January 1 of
		// the year that lies year years back. year <= 0 adds no date condition.
		return findAllGroupByCategory(categoryId, count, sortName, false, year);
	}

	/**
	 * 取得Group列表（周浏览量排序）
	 * 
	 * @param size
	 * @return
	 */
	public List<Group> findTopGroups(int size) {
		// Covers every category. phl_week_counter is inner-joined, so groups without a weekly
		// counter row are left out. Rows come highest weekly pv first, at most size of them. The
		// pv column is selected but only Group objects are built.
		SqlBuilder sql = new SqlBuilder();

		sql.appendSql("SELECT g.group_id, wc.pv ");
		sql.appendSql("FROM phl_group g, phl_week_counter wc ");
		sql.appendSql("WHERE g.status = "); 	sql.appendValue(1); 	sql.appendSql(" ");
		sql.appendSql("AND g.group_id = wc.group_id ");
		sql.appendSql("ORDER BY wc.pv DESC LIMIT 0, "); 					sql.appendValue(size);

		return geliDao.list(Group.class, sql.getSqlExt(), sql.getValuesExt());
	}
	
	/**
	 * 取得热门Group列表（总浏览量排序）
	 * @param size
	 * @param year 只取最近几年内创建的图集，不大于0时不限制
	 * @return
	 */
	public List<Group> findTopAllGroups(int size, int year) {
		SqlBuilder sql = new SqlBuilder();

		// Ranks by the all-time counter in phl_counter. As in findTopGroups(int), groups lacking a
		// counter row are excluded by the inner join.
		sql.appendSql("SELECT g.group_id, c.pv ");
		sql.appendSql("FROM phl_group g, phl_counter c ");
		sql.appendSql("WHERE g.status = "); 	sql.appendValue(1); 	sql.appendSql(" ");
		sql.appendSql("AND g.group_id = c.group_id ");
		
		// year is negated so Calendar.add moves back. Only the year field of the shifted date is
		// kept.
		if (year > 0) {
			year = -year;
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			c.add(Calendar.YEAR, year);
			int currentYear = c.get(Calendar.YEAR);
			// clear() resets every field, so setting only YEAR leaves January 1 at 00:00:00 in the
			// default time zone. If the current year is Y and year is 2, the cutoff is January 1
			// of Y-2. Groups created exactly at that instant fail the strict > test.
			c.clear();
			c.set(Calendar.YEAR, currentYear);
			sql.appendSql(" and g.create_at > "); sql.appendValue(c.getTime());
		}
		
		sql.appendSql(" ORDER BY c.pv DESC LIMIT 0, "); 					sql.appendValue(size);

		return geliDao.list(Group.class, sql.getSqlExt(), sql.getValuesExt());
	}

	/**
	 * 取得某分类下的Groups
	 * 
	 * @param categoryId 分类ID
	 * @param count 数量
	 * @param sortName 排序字段
	 * @param isNeedWap 是否需要生成wap
	 * @return 如果该分类id不存在ArrayList为empty
	 */
	@SuppressWarnings("unchecked")
	public List<Group> findAllGroupByCategory(long categoryId, int count, String sortName, boolean isNeedWap) {
		// A category id <= 0 returns an empty list without querying.
		if (categoryId <= 0)
			return new ArrayList();

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("select g.group_id from phl_group g");
		if (isNeedWap) {
			sqlBuilder.appendSql(", phl_template t");
		}
		
		// The counter table joins FROM here, while its join condition comes only in the ORDER BY
		// branch further down. Both key on the same sortName, so they always appear together. An
		// unrecognised sortName such as "name" adds no table and no ORDER BY, leaving row order to
		// the database.
		if (sortName != null && !"".equals(sortName)) {
			if (sortName.equals("pv")) {
				sqlBuilder.appendSql(", phl_week_counter wc");
			} else if (sortName.equals("total_pv")) {
				sqlBuilder.appendSql(", phl_counter c");
			}
		}
		
		// The list holds the category itself plus every active descendant, so groups in
		// subcategories are included.
		List<Long> routeIds = getRouteIds(categoryId);
		sqlBuilder.appendSql(" where g.category_id in ");
		sqlBuilder.appendValues(routeIds.toArray());
		sqlBuilder.appendSql(" and g.status = ").appendValue(1);
        // Only groups with at least one phl_photo row qualify, so empty galleries never appear.
        sqlBuilder.appendSql(" and exists (select 1 from phl_photo b where g.group_id = b.group_id)");
		if (isNeedWap) {
			// With isNeedWap, only groups whose template has need_wap equal to 1 are kept.
			sqlBuilder.appendSql(" and g.template_id = t.template_id and t.need_wap = ").appendValue(1);
		}
		// Four sort names are recognised. pv orders by weekly views, total_pv by all-time views,
		// and create_at or update_at by newest first. The two view orders drop groups lacking a
		// counter row because the join is inner.
		if (StringUtils.isNotBlank(sortName)) {
			if (sortName.equals("pv")) {
				sqlBuilder.appendSql(" and g.group_id = wc.group_id order by wc.pv desc");
			} else if (sortName.equals("create_at")) {
				sqlBuilder.appendSql(" order by g.create_at desc");
			} else if (sortName.equals("total_pv")) {
				sqlBuilder.appendSql(" and g.group_id = c.group_id order by c.pv desc");
			} else if (sortName.equals("update_at")){
				sqlBuilder.appendSql("  order by g.update_at desc");
			}
		}

		LOG.debug("{}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
		// Asks geliDao.page for page 1 with count rows, so count is the size of the result.
		return geliDao.page(Group.class, sqlBuilder.getSql(), 1, count, sqlBuilder.getValues());
	}
	
	/**
	 * 添加栏目下的图集查询时间控制
	 * @param categoryId
	 * @param count
	 * @param sortName
	 * @param isNeedWap
	 * @param year 时间长度，为正数
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Group> findAllGroupByCategory(long categoryId, int count, String sortName, boolean isNeedWap, int year) {
		// Same query as the four-argument form with an added creation-date cutoff.
		if (categoryId <= 0)
			return new ArrayList();

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("select g.group_id from phl_group g");
		if (isNeedWap) {
			sqlBuilder.appendSql(", phl_template t");
		}
		
		if (sortName != null && !"".equals(sortName)) {
			if (sortName.equals("pv")) {
				sqlBuilder.appendSql(", phl_week_counter wc");
			} else if (sortName.equals("total_pv")) {
				sqlBuilder.appendSql(", phl_counter c");
			}
		}
		
		List<Long> routeIds = getRouteIds(categoryId);
		sqlBuilder.appendSql(" where g.category_id in ");
		sqlBuilder.appendValues(routeIds.toArray());
		sqlBuilder.appendSql(" and g.status = ").appendValue(1);
        sqlBuilder.appendSql(" and exists (select 1 from phl_photo b where g.group_id = b.group_id)");
		if (isNeedWap) {
			sqlBuilder.appendSql(" and g.template_id = t.template_id and t.need_wap = ").appendValue(1);
		}
		// The cutoff is placed before the sort block on purpose. The pv branches append AND
		// conditions right before ORDER BY, so every WHERE condition must already be in place. The
		// cutoff is January 1 of the year lying year years back, worked out as in
		// findTopAllGroups.
		if (year > 0) {
			year = -year;
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			c.add(Calendar.YEAR, year);
			int currentYear = c.get(Calendar.YEAR);
			c.clear();
			c.set(Calendar.YEAR, currentYear);
			sqlBuilder.appendSql(" and g.create_at > "); 	sqlBuilder.appendValue(c.getTime()); 	
		}		
		
		if (StringUtils.isNotBlank(sortName)) {
			if (sortName.equals("pv")) {
				sqlBuilder.appendSql(" and g.group_id = wc.group_id order by wc.pv desc");
			} else if (sortName.equals("create_at")) {
				sqlBuilder.appendSql(" order by g.create_at desc");
			} else if (sortName.equals("total_pv")) {
				sqlBuilder.appendSql(" and g.group_id = c.group_id order by c.pv desc");
			} else if (sortName.equals("update_at")){
				sqlBuilder.appendSql("  order by g.update_at desc");
			}
		}

		LOG.debug("{}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
		return geliDao.page(Group.class, sqlBuilder.getSql(), 1, count, sqlBuilder.getValues());
	}

	/**
	 * 取得某分类下所有Group（支持无限分类）
	 *@param categoryId 分类ID
	 * @param pageNo 起始页
	 * @param pageSize 每页显示字条
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Pager<Group> pagerAllGroupByCategory(long categoryId, int pageNo, int pageSize) {
		// A null orderBy fails isOrderByClause, so this form always lists newest created first.
		return pagerAllGroupByCategory(categoryId, pageNo, pageSize, null);
	}
	
	/**
	 * 取得某分类下所有Group（支持无限分类）可选择排序
	 * 
	 *@param categoryId 分类ID
	 * @param pageNo 起始页
	 * @param pageSize 每页显示字条
	 * @param orderBy 排序方式 例如create_at desc
	 * @return
	 */
	public Pager<Group> pagerAllGroupByCategory(long categoryId, int pageNo, int pageSize, String orderBy) {
		SqlBuilder sqlBuilder = new SqlBuilder();

		// An unknown category returns null rather than an empty Pager, so callers must check for
		// null.
		Category category = Category.getById(categoryId);

		if (category == null)
			return null;

		List<Long> routeIds = getRouteIds(categoryId);
		sqlBuilder.appendSql("select a.group_id from phl_group a where category_id in ");
		sqlBuilder.appendValues(routeIds.toArray());
		sqlBuilder.appendSql(" and status = ").appendValue(1);
        // As in findAllGroupByCategory, only groups with at least one photo are listed.
        sqlBuilder.appendSql(" and exists (select 1 from phl_photo b where a.group_id = b.group_id)");
		// orderBy is spliced into the SQL text through appendSql, so it is used only when it
		// matches ORDER_BY_CLAUSE. Anything else silently falls back to create_at desc. The table
		// alias here is a, so a term like g.pv would reach the database as an unknown column.
		if(isOrderByClause(orderBy)){
			sqlBuilder.appendSql(" order by ").appendSql(orderBy.trim());
		}else{
			sqlBuilder.appendSql(" order by create_at desc");
		}
		LOG.debug("pagerAllGroupByCategory - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
		// Wraps the query, its values and the requested page number and size in a new Pager.
		return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
	}
	
	/**
	 * 日排行榜
	 * @param size
	 * @return
	 */
	public List<Group> getGroupByDailyPv(int size){
		// A null category list makes getDailyHotSql skip the category filter. The ranking
		// therefore covers all categories, using yesterday's daily counters.
		SqlBuilder sqlBuilder = getDailyHotSql(null, size);
		return geliDao.list(Group.class,  sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt());
	}
	/**
	 * 分类周排行榜
	 * @param categoryId
	 * @param size
	 * @return
	 */
	public List<Group> getGroupByWeekPv(long categoryId, int size){
		// No existence check is made. An unknown id still yields a route list holding just that
		// id, and so most likely no rows.
		List<Long> list = getRouteIds(categoryId);
		SqlBuilder sqlBuilder = getWeekHotSql(list, size);
		return geliDao.list(Group.class,  sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt());
	}
	/**
	 * 取phl_Group数据
	 * @param categoryId
	 * @param from
	 * @param to
	 * @return
	 */
	public List<Map<String, Object>> getGroupByDate(long categoryId, String from, String to){
		SqlBuilder sqlBuilder = new SqlBuilder();
		
		Category category = Category.getById(categoryId);
		
		if (category == null){
			// An unknown category gives null, not an empty list.
			return null;
		}
		
		List<Long> routeIds = getRouteIds(categoryId);
		// from and to are expected as day strings, and the times of day are appended so the range
		// covers whole days inclusively. Passing the same day D for both gives D 00:00:00 through
		// D 23:59:59, compared against update_at.
		from =from+" 00:00:00";	
		to =to+" 23:59:59";
		sqlBuilder.appendSql(" SELECT a.group_id AS id, a.category_id AS channel_id, b.name AS channel_name, a.NAME AS title, a.cover AS pic_url, ");
		sqlBuilder.appendSql(" e.account AS author, a.create_at AS create_date, a.update_at AS pub_date  ,c.pv AS visit_count ");
		// phl_counter is left-joined, so a group without a counter row still appears with a null
		// visit_count. The category and user joins are inner, so a group whose create_by has no
		// phl_user row drops out.
		sqlBuilder.appendSql(" FROM phl_group a LEFT JOIN  phl_counter c  ON a.group_id= c.group_id, ");
		sqlBuilder.appendSql(" phl_category b , phl_user e ");
		sqlBuilder.appendSql(" WHERE 1=1 ");
		sqlBuilder.appendSql(" AND e.user_id = a.create_by ");
		sqlBuilder.appendSql(" AND a.category_id = b.category_id ");
		sqlBuilder.appendSql(" AND a.STATUS = ").appendValue(1);
		sqlBuilder.appendSql(" AND a.category_id in ");
		sqlBuilder.appendValues(routeIds.toArray());
		sqlBuilder.appendSql(" AND a.update_at >= ").appendValue(from);
		sqlBuilder.appendSql(" AND a.update_at <= ").appendValue(to);
		
		LOG.debug("getGroupByDate - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
		// Returns raw rows as maps keyed by the column aliases (id, channel_id, channel_name,
		// title, pic_url, author, create_date, pub_date, visit_count) rather than Group objects.
		return geliDao.getSimpleJdbcTemplate().queryForList(sqlBuilder.getSql(), sqlBuilder.getValues());
	}
	
	/**
	 * 取得某分类所有Group(支持无限分类)
	 * @param categoryId 栏目id
	 * @param isLatest 是否是最新的
	 * @param pageNo 
	 * @param pageSize
	 * @return
	 */
	public Pager<Group> pagerAllGroup(long categoryId, boolean isLatest, int pageNo, int pageSize) {
		Category category = Category.getById(categoryId);

		// An unknown category gives null.
		if (category == null)
			return null;

		List<Long> routeIds = getRouteIds(categoryId);
		// isLatest true lists newest created first. False lists by all-time pv through
		// getPagerHotSql.
		SqlBuilder sqlBuilder = getPagerSql(routeIds, isLatest);

		return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
	}

	/**
	 *  取得某分类某类别的Group，按创建时间降序
	 * @param categoryId 分类id
	 * @param typeId 类别id
	 * @param pageNo 起始行
	 * @param pageSize
	 * @return
	 */
	public Pager<Group> pagerGroup(long categoryId, long typeId, int pageNo, int pageSize) {
		
		// Only the exact category is searched, with no subcategories and no existence check. A
		// typeId of 0 means any type.
		SqlBuilder sqlBuilder = getPagerByTypeSql(categoryId, typeId);

		return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
	}
	/**
	 * 根据groups集合分页查询
	 * @param groupIds
	 * @param pageNo
	 * @param pageSize
	 * @return new Pager(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize)
	 */
	public Pager<Group> getSearchGroup(List<Long> groupIds, int pageNo, int pageSize) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// The query filters only by the given ids. It applies no status filter and no ORDER BY, so
		// page order is left to the database.
		sqlBuilder.appendSql("SELECT group_id FROM phl_group WHERE group_id IN ");
		sqlBuilder.appendValues(groupIds.toArray());
		LOG.debug("getSearchGroupSql - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
		return new Pager(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
	}

	/**
	 * 根据groups集合分页查询
	 * @param groupIds 对应搜索到的索引文档group_id，返回group数据
	 * @param pageNo
	 * @param pageSize
	 * @return new Pager(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize)
	 */
	public Pager<Group> getSearchGroup(String groupIds, int pageNo, int pageSize) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// The whole string is one value compared with '=', so a comma-separated list such as "5,6"
		// is not split into several ids.
		sqlBuilder.appendSql("SELECT group_id FROM phl_group WHERE group_id = ");
		sqlBuilder.appendValue(groupIds);
		LOG.debug("getSearchGroupSql - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
		return new Pager(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
	}
	
	/**
	 * 取得分类id集合的根
	 * 
	 * @param categoryId
	 * @return
	 * @see #getAllChildren(long, int, List)
	 */
	private List<Long> getRouteIds(long categoryId) {
		// The list holds categoryId first, followed by all descendants with status 1 in
		// depth-first order. The root is included whatever its own status and even when no such
		// category exists.
		List<Long> routeIds = new ArrayList<Long>();
		routeIds.add(categoryId);
		
		getAllChildren(categoryId, 1, routeIds);
		return routeIds;
	}
	
	/**
	 * 根据分类id取得这些分类下的图集
	 * @param cateIds 分类id集合
	 * @return groupIds 图集id集合
	 */
	private List<Long> getGroupIds(List<Long> cateIds) {
		// Returns the ids of active groups in the given categories, in whatever order the query
		// yields them.
		SqlBuilder groupsSql = getGroupsByCatesSql(cateIds);
		List<Group> groups = geliDao.list(Group.class, groupsSql.getSqlExt(), groupsSql.getValuesExt());
		List<Long> groupIds = new LinkedList<Long>();
		for (Group group : groups) {
			groupIds.add(group.getGroupId());
		}
		return groupIds;
	}

    /**
     * 取最新专题/取热点专题的SQL
     * 
     * @param routeIds 分类IDs列表
     * @param isLatest 是否是最新专题
     * @return
     * @see #getPagerHotSql(List)
     * @see #getPagerLatestSql(List)
     */
    private SqlBuilder getPagerSql(List<Long> routeIds, boolean isLatest) {
		// isLatest selects newest first. Otherwise the list is ordered by all-time pv.
		return isLatest ? getPagerLatestSql(routeIds) : getPagerHotSql(routeIds);
	}

	/**
	 * 取最新专题
	 * 
	 * @param routeIds 分类IDs列表
     * @return select group_id from phl_group where category_id in
	 * [ids] and status = 1 order by create_at desc
	 */
	private SqlBuilder getPagerLatestSql(List<Long> routeIds) {

		// Unlike pagerAllGroupByCategory, this query has no photo-existence test, so empty groups
		// are listed too.
		SqlBuilder sqlBuilder = new SqlBuilder();

		sqlBuilder.appendSql("select group_id from phl_group");
		sqlBuilder.appendSql(" where category_id in ");
		sqlBuilder.appendValues(routeIds.toArray());
		sqlBuilder.appendSql(" and status = ").appendValue(1);
		sqlBuilder.appendSql(" order by create_at desc");

		LOG.debug("getPagerLatestSql - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());

		return sqlBuilder;
	}

	/**
	 * 取热门专题
     * 取某分类所有Group（支持无限分类） 按pv降序排列，返回结果为List<Group>
     * 
	 * @param routeIds 分类IDs列表
	 * @return select g.group_id
     * from phl_group g left join phl_counter c
     * on g.group_id = c.group_id
     * where g.category_id in [ids]
     * and g.status = 1
     * order by c.pv desc
     * 
	 */
	private SqlBuilder getPagerHotSql(List<Long> routeIds) {
		// The left join keeps groups that have no phl_counter row. Their pv is null, so their
		// position among the others depends on how the database sorts nulls.
		SqlBuilder sqlBuilder = new SqlBuilder();
		
		sqlBuilder.appendSql("select g.group_id ");													
		sqlBuilder.appendSql("from phl_group g left join phl_counter c " );			        
		sqlBuilder.appendSql("on g.group_id = c.group_id ");			                      
		sqlBuilder.appendSql("where g.category_id in "); 														
		sqlBuilder.appendValues(routeIds.toArray());														
		sqlBuilder.appendSql(" and g.status = "); 			sqlBuilder.appendValue(1);	
		sqlBuilder.appendSql(" order by c.pv desc");	
		
		LOG.debug("getPagerHotSql - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
		
		return sqlBuilder;
	}
	
	/**
	 * 获取图集分类专题
	 * @param categoryId 分类Id
     * @param typeId 类别Id，为0时不限类别
	 * @return
	 */
	private SqlBuilder getPagerByTypeSql(long categoryId, long typeId) {
		// Filters by the exact category only. The type filter is skipped when typeId is 0.
		SqlBuilder sqlBuilder = new SqlBuilder();
		
			sqlBuilder.appendSql("select group_id ");				
			sqlBuilder.appendSql("from phl_group ");			        
			sqlBuilder.appendSql("where category_id = ");  			sqlBuilder.appendValue(categoryId);					
			sqlBuilder.appendSql(" and status = "); 				sqlBuilder.appendValue(1);	
			if (typeId !=0) {
				sqlBuilder.appendSql(" and type_id = ");			sqlBuilder.appendValue(typeId);
			}	
			sqlBuilder.appendSql(" order by create_at desc");
		
		LOG.debug("getPagerByTypeSql - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
		
		return sqlBuilder;
	}

	/**
	 *  取得一周热门专题的sql
	 * 
	 * @param cateIds
	 * @param size
	 * @return
	 */
	private SqlBuilder getWeekHotSql(List<Long> cateIds, int size) {
		// The weekly counter is inner-joined, so only groups with a weekly row are ranked. At most
		// size rows come back, highest weekly pv first.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("select g.group_id ");																	
		sqlBuilder.appendSql("from phl_group g, phl_week_counter wc ");
		sqlBuilder.appendSql("where g.category_id in ");															
		sqlBuilder.appendValues(cateIds.toArray());				
		sqlBuilder.appendSql(" and g.status = "); 			sqlBuilder.appendValue(1);						
		sqlBuilder.appendSql(" and g.group_id = wc.group_id ");
		sqlBuilder.appendSql("order by wc.pv desc limit 0, ");										sqlBuilder.appendValue(size);	
			LOG.debug("getWeekHotSql - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());						
		return sqlBuilder;
	}
	
	/**
	 * 取得日热门专题的sql
	 * 
	 * @param cateIds 栏目id集合
	 * @param size 显示条数
	 */
	private SqlBuilder getDailyHotSql(List<Long> cateIds, int size) {
		// The window is yesterday's whole day, compared as strings against the daily counter's
		// update_at.
		SqlBuilder sqlBuilder = new SqlBuilder();
		
		String[] yesterday = getYesterdayByToday();
		sqlBuilder.appendSql("select g.group_id from phl_group g, phl_daily_counter c");
		sqlBuilder.appendSql(" where c.update_at between ");
		sqlBuilder.appendValue(yesterday[0]);
		sqlBuilder.appendSql(" and ");
		sqlBuilder.appendValue(yesterday[1]);
		// A null or empty list skips the category condition, which ranks groups from every
		// category.
		if (cateIds != null && cateIds.size() != 0) {
			sqlBuilder.appendSql(" and g.category_id in ");
			sqlBuilder.appendValues(cateIds.toArray());
		}
		sqlBuilder.appendSql(" and g.group_id = c.group_id");
		sqlBuilder.appendSql(" and g.status = "); 			sqlBuilder.appendValue(1);
		sqlBuilder.appendSql(" order by c.pv desc limit 0, "); sqlBuilder.appendValue(size);	
			LOG.debug("getDailyHotSql - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());	
			
		return sqlBuilder;
	}

	/**
	 * 根据今天的日期得到昨天的起止时间
	 * 
	 * @return 昨天 00:00:00 和 23:59:59
	 * */
	private String[] getYesterdayByToday() {
		// Both strings use yesterday's date in the default time zone: one at 00:00:00, the other
		// at 23:59:59. BETWEEN makes both ends inclusive.
		Date date = new Date();
    	Calendar calendar = new GregorianCalendar(); 
    	calendar.setTime(date); 
    	// Calendar.add rolls month and year boundaries. For example, on the first of a month it
    	// yields the last day of the previous month.
    	calendar.add(Calendar.DATE,-1);
    	date = calendar.getTime();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	String dateString = sdf.format(date);
    	String []datetimes = {dateString+" 00:00:00",dateString+" 23:59:59"};
	   return datetimes;
	}

	/**
	 * 取得图集关联图集的SQL
	 * 
	 */
	private SqlBuilder getTagRelativeSql(List<Long> groupIds, List<Long> tagIds, int size) {
		// Each group is ranked by how many of tagIds it carries. Grouping on b.group_id makes
		// count(b.group_id) the number of matching tag links: a group carrying three of the tags
		// scores 3 and sorts above one carrying one. Ties fall back to weekly pv, and groups
		// without a weekly counter row are excluded by the join.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("select a.group_id ");			
		sqlBuilder.appendSql("from phl_group a, phl_group_phl_tag b, phl_week_counter c ");											
		sqlBuilder.appendSql("where b.group_id in ");							sqlBuilder.appendValues(groupIds.toArray());				
		sqlBuilder.appendSql(" and tag_id in ");								sqlBuilder.appendValues(tagIds.toArray());	
		sqlBuilder.appendSql(" and a.group_id = b.group_id ");					
		sqlBuilder.appendSql(" and b.group_id = c.group_id ");					
		sqlBuilder.appendSql("group by b.group_id ");							
		sqlBuilder.appendSql("order by count(b.group_id) desc, c.pv desc ");									
		sqlBuilder.appendSql("limit 0, ");								sqlBuilder.appendValue(size);	
		
		LOG.debug("getTagRelativeSql - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
		
		return sqlBuilder;
	}
	/**
	 * 根据分类id取得图集集合的sql
	 * @param cateIds 分类id集合
	 * @return
	 */
	private SqlBuilder getGroupsByCatesSql(List<Long> cateIds) {
		// Returns active groups whose category is in the list. No ORDER BY is set.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("select group_id ");									
		sqlBuilder.appendSql("from phl_group ");									
		sqlBuilder.appendSql("where category_id in ");		sqlBuilder.appendValues(cateIds.toArray());														
		sqlBuilder.appendSql(" and status = "); 			sqlBuilder.appendValue(1);																
		return sqlBuilder;
	}
	
	/**
	 * 根据标签取得你喜欢的图集
	 * @param categoryId
	 * @param groupId
	 * @param size
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Group> getGroupsYouLikeByTags(long categoryId, long groupId, int size) {
		// An unknown category or group gives an empty list, not null.
		Category category = Category.getById(categoryId);
		if(category == null){
			return new ArrayList();
		}
		Group group = Group.getById(groupId);
		if(group == null){
			return new ArrayList();
		}
		// The group's tags are boxed into a list so they can feed appendValues.
		long [] tagIds= group.getTagIds();
		List<Long> listTagId = new ArrayList<Long>();
		for(long id: tagIds){
			listTagId.add(id);
		}
		// With no tags, a single 0 is added so the IN list has at least one element.
		if(listTagId.isEmpty()){
			listTagId.add(0L);
		}
		// Candidates are the active groups anywhere under the category, later narrowed by tag
		// overlap.
		List<Long> cateIds = getRouteIds(categoryId);
		List<Long> groupIds = getGroupIds(cateIds);
		// groupId is a long, so Java picks remove(Object) with a boxed Long, not remove(int
		// index). The current group's id is therefore removed by value, first match only.
		groupIds.remove(groupId);
		// If nothing else remains, a single 0 is added so the IN list is not empty.
		if(groupIds.isEmpty()){
			groupIds.add(0L);
		}
		SqlBuilder tagRelativeSql = getTagRelativeSql(groupIds, listTagId, size);
		
		return geliDao.list(Group.class,tagRelativeSql.getSqlExt(), tagRelativeSql.getValuesExt());
	}
	/**
	 *  根据标签查询图集
	 * @param category
	 * @param pageNo
	 * @param pageSize
	 * @param tags
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Pager<Group> findGroupByTags(Category category, int pageNo, int pageSize, String tags){
		// Tags are split on commas without trimming, so "a, b" looks up " b" with its leading
		// space. category must not be null, because its id is read at once.
		String [] tag = tags.split(",");
		List<Long> cateIds = getRouteIds(category.getCategoryId());
		SqlBuilder sqlBuilder = getGroupByTagsSql(tag, cateIds);
		return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
	}
	
	/**
	 * 根据标签值和分类取得图集的sql
	 * @param tags 
	 * @param cateIds
	 * @return
	 */
	private SqlBuilder getGroupByTagsSql(String[] tags, List<Long> cateIds){
		SqlBuilder sqlBuilder = new SqlBuilder();
		// No GROUP BY is used, so a group carrying two of the listed tags produces two rows in the
		// Pager.
		sqlBuilder.appendSql("select c.group_id from phl_tag a, phl_group_phl_tag b, phl_group c where ")
		.appendSql("c.status = ").appendValue(1)
		.appendSql(" and c.category_id in ").appendValues(cateIds.toArray())
		.appendSql(" and a.value in ").appendValues(tags)
		.appendSql(" and a.tag_id = b.tag_id and b.group_id = c.group_id");
		LOG.debug("findGroupByTags - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
		return sqlBuilder;
	}
	
	/**
	 * 该分类下的Groups
	 * 
	 * @param categoryId 分类ID
	 * @param status 状态(enabled/locked)
	 * @return 分类下的Group集合
	 */
	@SuppressWarnings("unchecked")
	public List<Group> findGroupByCategory(long categoryId, int status) {
		// Exact category match on the given status, highest group id first, with no paging.
		String sql = "select group_id from phl_group where category_id = ? and status = ? order by group_id desc";
		
		return geliDao.list(Group.class, sql, new Object[] {categoryId, status});
	}

	/**
	 * 某分类下一级子分类的ID
	 * 
	 * @param categoryId 分类ID
	 * @param status 状态(enabled/locked)
	 * @return 子分类ID集合
	 */
	@SuppressWarnings("unchecked")
	private List<Long> getCategoryChildrenIds(long categoryId, int status) {
		// Returns only the direct children with the given status, not deeper levels.
		String sql = "select category_id from phl_category where parent_id = ? and status = ?";
		return getIdList(sql, categoryId, status);
	}

	/**
	 * 无限层次查找一个栏目下所有的子栏目
	 * 
	 * @param categoryId 分类id
	 * @param status 状态
	 * @param categoryIdList 子栏目id集合
	 */
	public void getAllChildren(long categoryId, int status, List<Long> categoryIdList) {
		// Appends the descendants of categoryId to categoryIdList in depth-first order, each child
		// before its own children. For example, if 10 has children 11 and 12 and 11 has child 13,
		// the list gains 11, 13, 12. The root itself is not added; getRouteIds adds it first.
		List<Long> childrenIds = this.getCategoryChildrenIds(categoryId, status);
		int count = 0;

		for (long cateId : childrenIds) {
			categoryIdList.add(cateId);
			// A count query per child decides whether to recurse, so leaf categories cost one
			// count query but no child-id query. The parent links must form a tree; a cycle would
			// recurse without end.
			count = geliDao.count("select count(1) from phl_category where parent_id = ? and status = ?", new Object[] { cateId, status });
			if (count > 0) {
				this.getAllChildren(cateId, status, categoryIdList);
			}
		}
	}
	
	/**
	 *  该分类的所有子栏目（一级）
	 * 
	 * @param categoryId
	 * @param status
	 * @return
	 */
	public List<Category> getCategoryChildren(long categoryId, int status){
		// Loads a Category for each direct child id with the given status.
		return geliDao.list(Category.class, getCategoryChildrenIds(categoryId, status).toArray());
	}
	
	/**
	 * 取得某分类多个焦点图
	 * 
	 * @param categoryId
	 * @param num
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Focus> findFocusByCategory(long categoryId, int num) {
		String sql = "select focus_id from phl_focus where category_id = ? order by seq";

		// Focus slots for the category in seq order, limited to page 1 with num rows.
		return geliDao.page(Focus.class, sql, 1, num, new Object[] { categoryId });
	}
	
public List<Focus> findFocusByCategory(long categoryId, int num, int status) {
		String sql = "select focus_id from phl_focus where category_id = ? order by seq";

		// Paging happens before the status check, so the result can hold fewer than num items when
		// some focus slots point at groups with another status or no group.
		List<Focus> lstFocus =  geliDao.page(Focus.class, sql, 1, num, new Object[] { categoryId });
		List<Focus> focus = new ArrayList<Focus>();
		for(Focus f : lstFocus) {
			if(focus.size() >= num){
				break;
			}
			// Focus entries whose group is null are skipped.
			if(f.getGroup()!=null && f.getGroup().getStatus() == status){
				focus.add(f);
			}
		}		
		return focus;
	}

	/**
	 * 取得某分类多个焦点图
	 * 
	 * @param categoryId
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Focus> pageFocusByCategory(long categoryId, int pageNo, int pageSize) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Focus slots in seq order for the requested page.
		sqlBuilder.appendSql("select focus_id from phl_focus where category_id =").appendValue(categoryId).appendSql(" order by seq");

		return geliDao.page(Focus.class, sqlBuilder.getSql(), pageNo, pageSize, sqlBuilder.getValues());
	}

	@SuppressWarnings("unchecked")
	public List<Focus> findFocusByCategory(long categoryId) {
		String sql = "select focus_id from phl_focus where category_id = ? order by seq";

		// All focus slots of the category in seq order, unpaged.
		return geliDao.list(Focus.class, sql, new Object[] { categoryId });
	}
	@SuppressWarnings("unchecked")
	public List<Focus> findFocusByCategory(long categoryId, String sortName) {
		// Only focus slots whose group has status '1' are kept.
		String sql = "select f.focus_id from phl_focus f ,phl_group g where f.group_id = g.group_id and g.status = '1'" +
				"and f.category_id = ? ";
		// "update_at" orders by the group's update time, newest first. Any other value, including
		// null, keeps the focus seq order.
		if("update_at".equals(sortName)){
			sql+=" order by g.update_at desc";
		}else{
			sql+=" order by f.seq";
		}
		return geliDao.list(Focus.class, sql, new Object[] { categoryId });
	}

	/**
	 * 按序取最新专题
	 * 
	 * @param categoryId
	 * @param num
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Group> findLatestGroups(long categoryId, int num) {

		// Newest created first across the category and its active descendants, limited to num
		// groups with at least one photo.
		return findAllGroupByCategory(categoryId, num, "create_at",false);
	}

	/**
	 * 根据分类id得到子分类集合，并按分类名称排序
	 * 
	 * @param categoryId 分类id
	 * @param status 分类状态
	 * @return List<Category> 子分类集合
	 */
	@SuppressWarnings("unchecked")
	public List<Category> getCateChildrenOrderWithName(long categoryId, int status) {
		String sql = "select category_id from phl_category where parent_id = ? and status = ? order by name asc";

		return geliDao.list(Category.class, sql, new Object[] { categoryId, status });
	}
	
	/**
	 * 得到一个专题的前后专题
	 * 
	 * @param group 图集专题
	 * */
	public Group[] findAroundGroup(Group group) {
		// result[0] is the nearest newer group and result[1] the nearest older group in the same
		// category. Either can be null, and each costs its own query.
		Group[] result = new Group[2];
		result[0] = getPrevGroup(group);
		result[1] = getNextGroup(group);

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<Group> getPrevGroup(Group group,int max) {
		// Finds groups in the same category created after this one. Ordering by create_at
		// ascending puts the nearest newer group first, and at most max come back.
		long categoryId = group.getCategoryId();
		Date createAt = group.getCreateAt();

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("select group_id from phl_group where ")
				  .appendSql("category_id = ").appendValue(categoryId)
				  .appendSql(" and status = ").appendValue(1)
				  .appendSql(" and create_at > ").appendValue(createAt)
				  .appendSql(" order by create_at asc");
		// A DataAccessException is logged and the method returns null, not an empty list, so
		// callers check for null.
		List<Group> prevGroups=null;
		try {
			LOG.debug("{}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
			prevGroups = geliDao.page(Group.class, sqlBuilder.getSql(), 1, max, sqlBuilder.getValues());
		}catch(DataAccessException e){
			LOG.error("not found prev group: "+ group.getGroupId(), e);
		}
		return prevGroups;
	}

	/**
	 * 根据专题所在分类得到前一个图集专题
	 * 
	 * @param group 图集专题
	 * @return Group 前一个图集专题
	 * */
	public Group getPrevGroup(Group group) {
		Group prevGroup=null;

		// A single-row page is requested, and the first row is returned or null.
		List<Group> preGroups=getPrevGroup(group,1);
		if(preGroups!=null && preGroups.size()>0){
			prevGroup=preGroups.get(0);
		}

		return prevGroup;

	}

	/**
	 * 根据专题所在分类得到后面的图集专题
	 * 
	 * @param group 图集专题
	 * @param max 最多取得的数量
	 * @return 后面的图集专题集合
	 * */
	@SuppressWarnings("unchecked")
	public List<Group> getNextGroup(Group group,int max) {
		// Finds groups in the same category created before this one. Ordering by create_at
		// descending puts the nearest older group first.
		long categoryId = group.getCategoryId();
		Date createAt = group.getCreateAt();

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("select group_id from phl_group where ")
				  .appendSql("category_id = ").appendValue(categoryId)
				  .appendSql(" and status = ").appendValue(1)
				  .appendSql(" and create_at < ").appendValue(createAt)
				  .appendSql(" order by create_at desc");
		// On a DataAccessException the result stays null after logging.
		List<Group> nextGroups=null;
		try {
			LOG.debug("{}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
			nextGroups = geliDao.page(Group.class, sqlBuilder.getSql(), 1, max, sqlBuilder.getValues());
		}catch(DataAccessException e){
			LOG.error("not found next group: "+ group.getGroupId(), e);
		}
		return nextGroups;
	}

	public Group getNextGroup(Group group) {

		Group nextGroup=null;

		// Fetches a page of one row and returns that row, or null when none exists.
		List<Group> nextGroups = getNextGroup(group,1);
		if(nextGroups!=null && nextGroups.size()>0){
			nextGroup=nextGroups.get(0);
		}
		return nextGroup;
	}

	/**
	 * 根据分类的id取得该分类下所有图集按时间降序
	 * 
	 * @param cate 分类
	 * @param status 状态
	 * @return List<Group> 图集集合
	 * */
	@SuppressWarnings("unchecked")
	public List<Group> findGroupByCategory(Category cate, int status) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Exact category and status, newest created first, unpaged. cate must not be null.
		sqlBuilder.appendSql("select group_id from phl_group where ")
				  .appendSql("category_id = ").appendValue(cate.getCategoryId())
				  .appendSql(" and status = ").appendValue(status)
				  .appendSql(" order by create_at desc");

		return geliDao.list(Group.class, sqlBuilder.getSql(), sqlBuilder.getValues());
	}
	
	@SuppressWarnings("unchecked")
	public List<Group> findGroupByTagValue(String tagValue) {
		// Matches the exact tag value through the link table. Group status is not checked.
		String sql = "select group_id from phl_group_phl_tag a, phl_tag b where a.tag_id = b.tag_id and b.value = ?";
		
		return geliDao.list(Group.class, sql, new Object[] { tagValue });
	}
/**
 * 取得一张图片的前后图片，位于图集首尾时取相邻图集的图片
 * @param photo
 * @return
 */
	public Photo[] findAroundPhoto(Photo photo) {
		// Returns the photo before and after the given one. Past the ends of the group it borrows
		// from neighbouring groups: the last photo of the nearest newer group comes before the
		// first photo, and the first photo of the nearest older group comes after the last one.
		// The photo must be in its group's list, since indexOf then gives -1 and get(-2) throws.
		Photo[] result = new Photo[2];

		Group group = photo.getGroup();
		List<Photo> photos = group.getPhotos();

		int photoCnt = photos.size();
		int idx = photos.indexOf(photo);
		// Neighbouring groups are queried only when the photo sits at an edge. For photos [p0, p1,
		// p2], p1 gives [p0, p2] with no extra queries.
		if (idx == 0 || idx == photoCnt - 1) {
			Group[] arrayGroup = findAroundGroup(group);

			if (idx == 0) {
				// A single photo is both first and last. It takes its next photo from the older
				// group and its previous photo from the newer group in the code below.
				if (photoCnt == 1) {
					if (arrayGroup[1] != null) {
						List<Photo> nextPhotos = arrayGroup[1].getPhotos();
						if (nextPhotos != null && nextPhotos.size() > 0) {
							result[1] = nextPhotos.get(0);
						} 
					}
				} else {
					// For the first of several photos, the next photo comes from the same group.
					result[1] = photos.get(idx + 1);
				}
				
				// The previous photo is the last one of the nearest newer group, if that group
				// exists and has photos. Otherwise result[0] stays null.
				if (arrayGroup[0] != null) {
					List<Photo> prePhotos = arrayGroup[0].getPhotos();
					if (prePhotos != null && prePhotos.size() > 0) {
						result[0] = prePhotos.get(prePhotos.size() - 1);
					}
				} 
			} else {
				// For the last of several photos, the previous photo is in the same group and the
				// next is the first photo of the nearest older group.
				result[0] = photos.get(idx - 1);
				if (arrayGroup[1] != null) {
					List<Photo> nextPhotos = arrayGroup[1].getPhotos();
					if (nextPhotos != null && nextPhotos.size() > 0) {
						result[1] = nextPhotos.get(0);
					} 
				} 
			}
		} else {
			result[0] = photos.get(idx - 1);
			result[1] = photos.get(idx + 1);
		}
		
		return result;
	}
	
	/**
	 * 根据photo来找到photo的图集的序列值
	 * @param group
	 * @param photo
	 */
	public int getIdxInSources(Group group, Photo photo){
		// A null photo gives 0.
		if(photo == null){
			return 0;
		}
		// The position is 1-based: the first photo gives 1. A photo not in the group also gives 0,
		// because indexOf returns -1.
		int idx = group.getPhotos().indexOf(photo);
		return idx + 1;
	}
	
	/**
	 * 根据tag的id查找相关的图集专题
	 * 
	 * @param group 图集专题
	 * @param max 图集专题数量
	 * @return List<Group> 图集专题集合
	 * */
	@SuppressWarnings("unchecked")
	public List<Group> findRelateGroup(Group group, int max) {
		// A null group gives null.
		if (group == null) 
			return null;
		
		String sql = "select b.group_id from phl_group_phl_tag a, phl_group b where a.group_id = b.group_id and a.tag_id = ? and b.group_id != ? and b.status = ? order by b.create_at desc";
		// Only the first tag id is used. Groups sharing just the later tags are not found. With no
		// tags the result is null, not an empty list.
		long[] tagIds = group.getTagIds();

		if (tagIds != null && tagIds.length > 0) {
			return geliDao.page(Group.class, sql, 1, max, new Object[] { tagIds[0], group.getGroupId(), 1 });
		}

		return null;
	}
	
	/**
	 * 关联查询 根据标签取得关联图集,去除重复图集
	 * @param group
	 * @param tagId
	 * @param max
	 * @return
	 */
	public List<Group> findRelateGroupByTag(Group group, long tagId, int max){
		if (group == null) 
			return null;
		
		// The exists test keeps only groups having at least one photo. Inside it the alias b
		// refers to phl_photo, while a still refers to the outer tag link.
		String sql = "select b.group_id from phl_group_phl_tag a, phl_group b where a.group_id = b.group_id and a.tag_id = ? and b.group_id != ? and b.status = ? and exists (select 1 from phl_photo b where a.group_id = b.group_id) order by b.create_at desc";
		
		// A tagId <= 0 returns null without querying.
		if (tagId > 0) {
			return geliDao.page(Group.class, sql, 1, max, new Object[] { tagId, group.getGroupId(), 1 });
		}
		
		return null;
	}
	

	/**
	 * 根据图集查找前后的图集专题
	 * 
	 * @param group 图集专题
	 * @param max 图集专题数量
	 * @return List<Group> 图集专题集合
	 * */
	public List<Group> findAroundGroup(Group group, int max) {
		
		// Mixes newer and older neighbours. Each side is fetched with up to max rows, and a side
		// whose query failed counts as empty. When only one side has groups, that side's list is
		// returned as is.
		List<Group> aroundGroups=new ArrayList(max);
		
		List<Group> preGroups=getPrevGroup(group,max);
		int preSize=0;
		if(preGroups!=null){
			preSize=preGroups.size();
		}
		
		List<Group> nextGroups=getNextGroup(group, max);
		int nextSize=0;
		if(nextGroups!=null){
			nextSize=nextGroups.size();
		}
		
		
		if(preSize==0){
			if(nextSize>0){
				aroundGroups=nextGroups;
			}
		}else if(nextSize==0){
			if(preSize>0){
				aroundGroups=preGroups;
			}
		}else{
			// Both sides are non-empty here. Up to two newer groups go first, then the remaining
			// slots are filled from the older side. With max 6 and five groups on each side this
			// gives 2 newer plus 4 older. With max 4 it gives 2 plus 2.
			int remainCnt=max;
			if(preSize>=2){
				aroundGroups.addAll(preGroups.subList(0,2));
				remainCnt=remainCnt-2;
			}else{
				aroundGroups.addAll(preGroups);
				remainCnt=remainCnt-preSize;
			}
			// When two or fewer slots remain, up to two older groups are added anyway. With max 1
			// the result therefore holds one of each, two in all.
			if(remainCnt>2){
				if(nextSize>=remainCnt){
					aroundGroups.addAll(nextGroups.subList(0,remainCnt));	
				}else{
					aroundGroups.addAll(nextGroups);
				}
				
			}else{
				if(nextSize>=2){
					aroundGroups.addAll(nextGroups.subList(0,2));				
				}else{
					aroundGroups.addAll(nextGroups);
				}				
			}
		}
	
		
		return aroundGroups;
	}
		
	/**
	 *  根据图集类别取得该类别下的所有图集
	 * 
	 * @param type
	 * @param pageSize
	 * @param pageNo
	 * @return
	 */
	public Pager<Group> pagerGroupByType(Type type, int pageSize, int pageNo) {
		SqlBuilder sqlBuilder = new SqlBuilder();

		// A null type gives null. Groups of that type are matched across all categories, newest
		// created first.
		if (type == null)
			return null;

		sqlBuilder.appendSql("select group_id from phl_group g where ");
		sqlBuilder.appendSql(" g.status = ").appendValue(1);
		sqlBuilder.appendSql(" and g.type_id= ").appendValue(type.getTypeId());
		sqlBuilder.appendSql(" order by g.create_at desc");
		
		LOG.debug("pagerGroupByType - {};{}", sqlBuilder.getSql(), sqlBuilder.getValues());
		return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
	}
	
	/**
	 *  取最新的几个图集专题
	 *
	 * @param status 
	 * @param n
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Group> getTopNGroupByStatus(int status, int n){
		// The newest n groups with the given status, from any category.
		String sql = "select group_id from phl_group where status=? order by create_at desc";
		return geliDao.page(Group.class, sql, 1, n, new Object[]{status});
	}
	/**
	 * 取得栏目（含子栏目）下除已显示图集外的图集，按更新时间降序
	 * @param categoryIds 栏目id集合
	 * @param groupIds 已经显示的图集
	 * @param start
	 * @param limit 显示的条数
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Group> findGroupByCate(List<Long> categoryIds, List<Long> groupIds,
			int start, int limit) {
		// Lists active groups in the given categories and all their active descendants, excluding
		// groupIds, ordered by update time, newest first.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("select group_id from phl_group where status = ").appendValue(1)
				.appendSql(" and group_id not in ").appendValues(groupIds.toArray()).appendSql(" and category_id in ");
		List<Long> allCategoryIds = new ArrayList<Long>();
		// Each given category is expanded to its subtree. Overlapping subtrees only repeat ids
		// inside the IN list.
		for (Long categoryId : categoryIds) {
			allCategoryIds.add(categoryId);
			getAllChildren(categoryId, 1, allCategoryIds);
		}
		sqlBuilder.appendValues(allCategoryIds.toArray())
				.appendSql(" order by update_at desc").appendSql(" LIMIT " + start + "," + limit);
		LOG.debug("findGroupByCate : {}; {}", sqlBuilder.getSql(),sqlBuilder.getValues());
		return geliDao.list(Group.class, sqlBuilder.getSql(), sqlBuilder.getValues());
	}

	/**
	 * 取得栏目（含子栏目）下图集总条数
	 * @param categoryIds
	 * @return
	 */
	public int getGroupCount(List<Long> categoryIds) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("select count(1) from phl_group where status = ")
				.appendValue(1).appendSql(" and category_id in ");
		List<Long> allCategoryIds = new ArrayList<Long>();
		// Same subtree expansion as findGroupByCate, but without excluded ids, so the count covers
		// every active group in those categories.
		for (Long categoryId : categoryIds) {
			allCategoryIds.add(categoryId);
			getAllChildren(categoryId, 1, allCategoryIds);
		}
		sqlBuilder.appendValues(allCategoryIds.toArray());
		LOG.debug("getGroupCount : {}; {}", sqlBuilder.getSql(),sqlBuilder.getValues());
		return geliDao.count(sqlBuilder.getSql(), sqlBuilder.getValues());
	}

	/**
	 * 根据栏目和名字搜索
	 * @param categoryId
	 * @param name
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Pager<Group> findGroupByCateAndName(long categoryId, String name,
			int pageNo, int pageSize) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("select group_id from phl_group where category_id in ");
		// The subtree is built inline, with the same result getRouteIds gives.
		List<Long> routeIds = new ArrayList<Long>();
		routeIds.add(categoryId);
		getAllChildren(categoryId, 1, routeIds);
		sqlBuilder.appendValues(routeIds.toArray());
		// A blank name skips the filter. Otherwise the name matches as a substring: "cat" finds
		// "wildcats".
		if (StringUtils.isNotBlank(name)) {
			sqlBuilder.appendSql(" and name like ").appendValue("%"+name+"%");
		}
		sqlBuilder.appendSql(" and status = ").appendValue(1);
		sqlBuilder.appendSql(" order by group_id desc");
		LOG.debug("findGroupByCateAndName : {}; {}", sqlBuilder.getSql(),sqlBuilder.getValues());
		return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
	}
	
	
	/**
	 * 根据周浏览量或总浏览量降序取得该分类下所有图集 
	 * @param cate
	 * @param type week_pv 时按周浏览量，否则按总浏览量
	 * @param pageSize
	 * @param pageNo
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Pager<Group> pagerAllGroupByCategoryByTop(Category cate, String type, int pageSize, int pageNo) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		
		// Ranking covers the category and its active descendants. cate must not be null.
		List<Long> cateIds = new ArrayList<Long>();
		cateIds.add(cate.getCategoryId());
		getAllChildren(cate.getCategoryId(), 1, cateIds);
		
		// "week_pv" ranks by the weekly counter. Any other type, including null, ranks by the
		// all-time counter. In both cases the inner join drops groups lacking a counter row.
		if ("week_pv".equals(type)) {
			sqlBuilder.appendSql("select g.* from phl_group g, phl_week_counter c where ")
					.appendSql(" g.category_id in ").appendValues(cateIds.toArray())
					.appendSql(" and status = ").appendValue(1)
					.appendSql(" and g.group_id = c.group_id ").appendSql(" order by c.pv desc");
		} else {
			sqlBuilder.appendSql("select g.* from phl_group g, phl_counter c where ").appendSql(" status = ").appendValue(1)
					.appendSql(" and g.category_id in ").appendValues(cateIds.toArray())
					.appendSql(" and g.group_id = c.group_id")
					.appendSql(" order by c.pv desc");
		}

		LOG.debug("pagerAllGroupByCategoryByTop - {}; {}", sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt());
		return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
	}
	
	/**
	 * 根据月份得到相应的时间
	 * @param month
	 * @return
	 */
	public String getMonthByTody(int month) {
		// Returns the date month months before today, at 00:00:00, as a string. Calendar.add
		// clamps the day when the target month is shorter, so stepping back one month from a 31st
		// lands on the last day of the shorter month. A negative month moves forward instead.
		Date date = new Date();
    	Calendar calendar = new GregorianCalendar(); 
    	calendar.setTime(date); 
    	calendar.add(Calendar.MONTH, -month);
    	date = calendar.getTime();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	String dateString = sdf.format(date);
	   return dateString+" 00:00:00";
	}
	/**
	 * 根据时间降序取得这些分类下最近几个月更新的图集 
	 * @param cateIds
	 * @param month
	 * @param pageSize
	 * @param pageNo
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Pager<Group> pagerAllGroupByCategoryByTime(List<Long> cateIds, int month, int pageSize, int pageNo) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		List<Long> allCateIds = new ArrayList<Long>();
		// Each listed category is expanded to include its active descendants.
		for (Long cateid : cateIds) {
			allCateIds.add(cateid);
			getAllChildren(cateid, 1, allCateIds);
		}
		String datetimes = getMonthByTody(month);
			
		// Keeps groups updated since the start of the day month months ago, newest update first.
		sqlBuilder.appendSql("select group_id from phl_group where")
					.appendSql(" category_id in")
					.appendValues(allCateIds.toArray())
					.appendSql(" and status =").appendValue(1)
					.appendSql(" and update_at >= ").appendValue(datetimes)
					.appendSql(" order by update_at desc");
					
		LOG.debug("pagerAllGroupByCategoryByTime - {}; {}", sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt());
		return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
	}
	/**
	 * 根据一个标签值来获得对应的图集
	 * @param pageNo
	 * @param pageSize
	 * @param tag
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Pager<Group> findGroupByTagValue(int pageNo, int pageSize, String tag) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Requires both the group and its category to have status 1, and an exact tag value.
		sqlBuilder.appendSql("SELECT g.group_id FROM phl_tag a, phl_group_phl_tag b, phl_group g ,phl_category c ");
		sqlBuilder.appendSql(" WHERE ").appendSql("a.tag_id = b.tag_id and b.group_id = g.group_id and c.category_id = g.category_id ");
		sqlBuilder.appendSql("and c.status = ").appendValue(1);
		sqlBuilder.appendSql(" and g.status = ").appendValue(1).appendSql(" and a.value = ").appendValue(tag);
		// A group can be linked to the same tag value through more than one tag row, and grouping
		// by group id lists it once.
		sqlBuilder.appendSql(" group by g.group_id order by g.update_at desc");
		return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
	}
	/**
	 * 根据专题标签（名字和关联标签）搜索图集
	 * @param pageNo
	 * @param pageSize
	 * @param tag
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Pager<Group> findGroupByTagAndName(int pageNo, int pageSize, String tag) {
			// The tag is wrapped in % so it matches as a substring of either a tag value or a
			// group name.
			String tags = "%"+tag+"%";
			SqlBuilder sqlBuilder = getGroupByTagNameSql(tags);
			return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
	}
	
	/**
	 * Builds the query for findGroupByTagAndName.
	 */
	private SqlBuilder getGroupByTagNameSql(String tag) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("SELECT g.group_id FROM phl_tag a, phl_group_phl_tag b, phl_group g ,phl_category c ");
		sqlBuilder.appendSql(" WHERE ");
		sqlBuilder.appendSql("c.status = ").appendValue(1);
		sqlBuilder.appendSql(" and g.status = ").appendValue(1)
						.appendSql(" and (a.value like ").appendValue(tag).appendSql(" or g.name like ").appendValue(tag).appendSql(") ");
		// The tag tables are inner-joined, so a group is found by its name only when it has at
		// least one tag link.
		sqlBuilder.appendSql("and a.tag_id = b.tag_id and b.group_id = g.group_id and c.category_id = g.category_id");
		// A group matching through several tags is collapsed to one row by the GROUP BY, then
		// groups are ordered by update time, newest first.
		sqlBuilder.appendSql(" group by g.group_id order by g.update_at desc");
		LOG.debug("getGroupByTagsNameSql - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
		return sqlBuilder;
	}
	
	
	/**
	 * 分栏目分页查询
	 * @param pageNo
	 * @param pageSize
	 * @param idList
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Pager<Group> pagerLatestGroups(int pageNo, int pageSize, List<Long> idList) {
		SqlBuilder sql = new SqlBuilder();
		
		sql.appendSql("SELECT group_id FROM phl_group ");
		sql.appendSql("WHERE category_id IN ");
		sql.appendValues(idList.toArray());
		sql.appendSql(" AND status = ");
		sql.appendValue(1);
		sql.appendSql(" ORDER BY group_id DESC");
		
		LOG.debug("pagerLatestGroups - {}; {}", sql.getSql(), sql.getValues());
		return new Pager<Group>(sql.getSqlExt(), sql.getValuesExt(), pageNo, pageSize);
	}

	/** 
	 * 返回热点词分类总的id
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Long> getCategoriesIds() {
		// Looks up two fixed category ids. The method returns null when neither exists with status
		// 1.
		Category  cate1=Category.getById(777);
		Category  cate2=Category.getById(897);
		boolean flag=false;
		if(cate1!=null && cate1.getStatus()==1){
			flag=true;
		}
		if(cate2!=null && cate2.getStatus()==1){
			flag=true;
		}
		// Once either is active, the children of both that exist are collected, whatever the other
		// one's status.
		if(!flag){
			return null;
		}
		// The ids come from each category's own getAllChildren list rather than from this class's
		// recursive query.
		List<Category> list1=cate1 != null ? cate1.getAllChildren() : null;
		List<Category> list2=cate2 != null ? cate2.getAllChildren() : null;
		List<Long> idList=new ArrayList();
		if(list1!=null && list1.size()>0){
		for(Category  c:list1){
			idList.add(c.getCategoryId());
		}
		}
		if(list2!=null && list2.size()>0){
		for(Category  c:list2){
			idList.add(c.getCategoryId());
		}
		}
		return idList;
	}
	
	@SuppressWarnings("unchecked")
	public Pager<Photo> pagerLatestPhotos(int pageNo, int pageSize, List<Long> idList) {
		
		SqlBuilder sql = new SqlBuilder();
		
		// Lists photos belonging to active groups in the listed categories, highest photo id
		// first.
		sql.appendSql("SELECT photo_id FROM phl_photo ");
		sql.appendSql("WHERE group_id IN (");
		sql.appendSql("SELECT group_id from phl_group WHERE category_id IN");
		sql.appendValues(idList.toArray());
		sql.appendSql(" AND status = ");
		sql.appendValue(1);
		sql.appendSql(") ORDER BY photo_id DESC");
		
		LOG.debug("pagerLatestPhotos - {}; {}", sql.getSql(), sql.getValues());
		return new Pager<Photo>(sql.getSqlExt(), sql.getValuesExt(), pageNo, pageSize);
	}
	
	@SuppressWarnings("unchecked")
	public Pager<Group> pagerAllGroupByTag(String tag, int pageNo, int pageSize, List<Long> idList) {
		SqlBuilder sql = new SqlBuilder();
		
		sql.appendSql("SELECT g.group_id FROM phl_group g, phl_group_phl_tag gt ");
		// Matches groups linked to any tag row with exactly this value, inside the listed
		// categories, newest created first. Group id breaks ties on create_at.
		sql.appendSql("WHERE gt.tag_id IN (SELECT tag_id FROM phl_tag WHERE VALUE = ");
		sql.appendValue(tag);
		sql.appendSql(") AND g.group_id = gt.group_id ");
		sql.appendSql(" AND g.category_id IN ");
		sql.appendValues(idList.toArray());
		sql.appendSql(" AND g.status = ");
		sql.appendValue(1);
		sql.appendSql(" ORDER BY g.create_at DESC, g.group_id DESC");
		
		LOG.debug("pagerAllGroupByTag - {}; {}", sql.getSql(), sql.getValues());
		return new Pager<Group>(sql.getSqlExt(), sql.getValuesExt(), pageNo, pageSize);
	}
	
	@SuppressWarnings("unchecked")
	public Pager<Photo> pagerAllPhotosByTag(String tag, int pageNo, int pageSize, List<Long> idList) {
		SqlBuilder sql = new SqlBuilder();
		
		// Matches photos tagged directly through phl_photo_phl_tag, not through their group's
		// tags. The group and the category must both have status 1.
		sql.appendSql("SELECT p.photo_id FROM phl_photo p ,phl_group g, phl_category c ," +
				"phl_photo_phl_tag pt,phl_tag t ");
		sql.appendSql("WHERE  p.group_id = g.group_id AND " +
				"g.category_id = c.category_id AND pt.photo_id = p.photo_id AND ");
		sql.appendSql("t.tag_id = pt.tag_id AND g.STATUS = 1 AND " +
				"c.STATUS = 1 AND t.VALUE = ");
		sql.appendValue(tag);
		sql.appendSql(" AND " +
				"c.category_id IN");
		sql.appendValues(idList.toArray());
		sql.appendSql(" ORDER BY p.photo_id DESC");
		
		LOG.debug("pagerAllPhotosByTag - {}; {}", sql.getSql(), sql.getValues());
		return new Pager<Photo>(sql.getSqlExt(), sql.getValuesExt(), pageNo, pageSize);
	}
	
	@SuppressWarnings("unchecked")
	public Pager<Group> pagerAllGroupByCategories(List<Long> idList, int pageNo, int pageSize) {
		SqlBuilder sql = new SqlBuilder();
		
		// Lists active groups in exactly the listed categories, with no subtree expansion, highest
		// id first.
		sql.appendSql("SELECT group_id FROM phl_group ");
		sql.appendSql("WHERE category_id IN ");
		sql.appendValues(idList.toArray());
		sql.appendSql(" AND status = ");
		sql.appendValue(1);
		sql.appendSql(" ORDER BY group_id DESC");
		
		LOG.debug("pagerAllGroupByCategories - {}; {}", sql.getSql(), sql.getValues());
		return new Pager<Group>(sql.getSqlExt(), sql.getValuesExt(), pageNo, pageSize);
	}
	
	@SuppressWarnings("unchecked")
	public List<Group> getGroupByRelativeTag(List<Long> cateIds, List<Long> tagIds, int size) {
		SqlBuilder sql = new SqlBuilder();

		// Ranks groups by how many of tagIds they carry. Grouping on gt.group_id makes COUNT the
		// number of matching tag links: with tagIds 5 and 7, a group carrying both scores 2 and
		// sorts above groups with one.
		sql.appendSql("SELECT g.group_id FROM phl_group g,phl_group_phl_tag gt,phl_category c ");
		sql.appendSql("WHERE  g.category_id = c.category_id AND g.group_id = gt.group_id ");
		sql.appendSql("AND g.STATUS = 1 AND c.category_id IN ");
		sql.appendValues(cateIds.toArray());
		// A null or empty tagIds list drops the tag filter, so groups are then ranked by their
		// total number of tags.
		if (tagIds != null && tagIds.size() > 0) {
			sql.appendSql(" AND gt.tag_id IN ");
			sql.appendValues(tagIds.toArray());
		}
		sql.appendSql(" GROUP BY gt.group_id ORDER BY COUNT(gt.group_id) DESC, g.group_id DESC LIMIT 0, ");
		sql.appendValue(size);
		
		LOG.debug("getGroupByRelativeTag - {}; {}", sql.getSql(), sql.getValues());
		return geliDao.list(Group.class, sql.getSqlExt(), sql.getValuesExt());
	}
	public String encoderTag(String tag) throws Exception{
		// null and the empty string are returned unchanged.
		if (tag == null || tag.length()==0){
			return tag;
		}
		// Percent-encodes the tag's GBK bytes. A space becomes '+'. The checked
		// UnsupportedEncodingException surfaces through the throws clause.
		return URLEncoder.encode(tag, "GBK");
	}
	
	@SuppressWarnings("unchecked")
	public Pager<Focus> pagerFocusByCategories(Long cateId, int pageNo, int pageSize) {
		SqlBuilder sql = new SqlBuilder();
		
		// Lists every focus slot of the category in seq order, with no group status check.
		sql.appendSql("SELECT focus_id FROM phl_focus WHERE category_id = ");
		sql.appendValue(cateId);
		sql.appendSql(" ORDER BY seq asc");
		
		LOG.debug("pagerGroupOrderByFocus - {}; {}", sql.getSql(), sql.getValues());
		return new Pager<Focus>(sql.getSqlExt(), sql.getValuesExt(), pageNo, pageSize);
	}
	
	@SuppressWarnings("unchecked")
	public Pager<Focus> pagerFocusByCategoriesAndGroup(Long cateId, int pageNo, int pageSize, String sortName) {
		SqlBuilder sql = new SqlBuilder();
		
		// Only focus slots whose group has status '1' are kept. "update_at" orders by group update
		// time, newest first, and anything else uses the focus seq.
		sql.appendSql("SELECT f.focus_id FROM phl_focus f,phl_group g WHERE f.group_id = g.group_id and g.status = '1' and f.category_id = ");
		sql.appendValue(cateId);
		if("update_at".equals(sortName)){
			sql.appendSql(" ORDER BY g.update_at DESC ");
		}else{
			sql.appendSql(" ORDER BY f.seq asc");
		}
		LOG.debug("pagerGroupOrderByFocus - {}; {}", sql.getSql(), sql.getValues());
		return new Pager<Focus>(sql.getSqlExt(), sql.getValuesExt(), pageNo, pageSize);
	}
	
	/**
	 * 先取焦点图专题，再取分类下的专题，合并分页
	 * @param idList
	 * @param id 焦点图所在分类id
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Pager<Group> pagerGroupByFocusAndCategroy(List<Long> idList, long id, int pageNo, int pageSize) {
		// Combines two SELECTs with UNION: one for the focused groups of category id, one for the
		// active groups of the listed categories. UNION drops duplicate ids, so a focused group
		// that also belongs to those categories appears once. Both parts alias the id as seq.
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("(select g.group_id as seq from phl_focus f,phl_group g where f.group_id = g.group_id ");
		sql.appendSql(" and f.category_id = ").appendValue(id);
		sql.appendSql(" and g.status = ").appendValue(1);
		// The ORDER BY inside each part applies only together with its LIMIT, which decides which
		// rows that part contributes.
		sql.appendSql(" order by f.seq asc limit 10000 )union(");
		sql.appendSql(" select group_id as seq from phl_group where category_id in").appendValues(idList.toArray());
		sql.appendSql(" and status = ").appendValue(1);
		sql.appendSql(" order by group_id desc limit 100000 )");
		LOG.debug("pagerGroupByFocusAndCategroy - {}; {}", sql.getSql(), sql.getValues());
		return new Pager<Group>(sql.getSqlExt(), sql.getValuesExt(), pageNo, pageSize);
	}
	
	/**
	 * 分类下的专题，焦点图中的专题排在前面
	 * @param idList
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Pager<Group> pagerGroupOrderByFocus(List<Long> idList, int pageNo, int pageSize) {
		// Lists active groups of the listed categories. The first ORDER BY term is a boolean test,
		// true when the group has a focus slot in category 897, so sorting it DESC puts those
		// groups ahead of the rest. Within each part, higher ids come first.
		SqlBuilder sql = new SqlBuilder();
		 sql.appendSql("SELECT group_id FROM phl_group ")
			.appendSql("WHERE category_id IN ")
			.appendValues(idList.toArray())
			.appendSql(" AND status = ")
			.appendValue(1)
			.appendSql(" ORDER BY group_id in")
			.appendSql(" (SELECT group_Id FROM phl_focus WHERE ")
			.appendSql(" category_id = 897 ORDER BY seq ASC) DESC , group_id DESC");
		LOG.debug("pagerGroupOrderByFocus - {}; {}", sql.getSql(), sql.getValues());
		return new Pager<Group>(sql.getSqlExt(), sql.getValuesExt(), pageNo, pageSize);
	}

	/**
	 * 根据分类id获取该分类下专题 随机获取图集
	 * @param cateids 栏目id
	 * @param num 获得图集的个数
	 * @param passIds  不包括集合中的组
	 * @param tag 逗号分隔的标签，非空时按标签取
	 * @return
	 */
	public List<Group> findGroupByCategoryRound(long[] cateids, int num,
			List<Long> passIds, String tag) {
		// Each given category is expanded with its active descendants before the random pick.
		List<Long> routeIds = new ArrayList<Long>();
		for(long id :cateids){
			routeIds.add(id);
			getAllChildren(id, 1, routeIds);
		}
		SqlBuilder sql = null;
		// A non-blank tag string is split on commas, without trimming, and the pick is made among
		// groups carrying any of those tags. Otherwise any active group in the categories
		// qualifies.
		if(StringUtils.isNotBlank(tag)){
			String [] tags = tag.split(",");
			sql = getGroupByTagRound(routeIds, num, passIds, tags);
		}else{
			sql = getGroupByCategoryRound(routeIds, num, passIds);
		}
		// The query runs before the debug line, so the log shows the SQL only after it has run.
		List<Group> groups = geliDao.list(Group.class,sql.getSqlExt(), sql.getValuesExt());
		LOG.debug("findGroupByCategoryRound - {}; {}", sql.getSql(), sql.getValues());
		return groups;
	}
	
	/**
	 * 根据获取的分类id获得该分类下的图集 除去已经获得的，达到每次获得的个数达到要求
	 * @param cateIds
	 * @param num
	 * @param passIds
	 * @return
	 */
	public SqlBuilder getGroupByCategoryRound(List<Long> cateIds, int num,
			List<Long> passIds) {
		// Picks up to num random active groups from the categories, leaving out passIds. passIds
		// must not be null, because its size is read.
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("SELECT group_id FROM phl_group WHERE status = 1")
			.appendSql(" AND category_id IN ").appendValues(cateIds.toArray());
		// An empty passIds list skips the NOT IN condition altogether.
		if(passIds.size() != 0){
			sql.appendSql(" AND group_id NOT IN").appendValues(passIds.toArray());
		}
		// ORDER BY RAND() reorders every qualifying row on each call, so two calls rarely return
		// the same set.
		sql.appendSql(" ORDER BY RAND() LIMIT ").appendValue(num);
		return sql;
	}
	/**
	 * 根据标签获取热点标签数据
	 * @param cateIds
	 * @param num
	 * @param passIds
	 * @param tags
	 * @return
	 */
	public SqlBuilder getGroupByTagRound(List<Long> cateIds, int num,
			List<Long> passIds, String[] tags) {
		SqlBuilder sql =  new SqlBuilder();
		// Picks at random among active groups in the categories that carry any of the tags.
		// Without a GROUP BY, a group with two matching tags has two rows and can appear twice.
		sql.appendSql("SELECT c.group_id from phl_tag a, phl_group_phl_tag b, phl_group c WHERE ")
			.appendSql("c.status = ").appendValue(1)
			.appendSql(" AND c.category_id IN ").appendValues(cateIds.toArray())
			.appendSql(" AND a.value IN ").appendValues(tags)
			.appendSql(" AND a.tag_id = b.tag_id and b.group_id = c.group_id");
		if(passIds.size() != 0){
			sql.appendSql(" AND c.group_id NOT IN").appendValues(passIds.toArray());
		}
		sql.appendSql(" ORDER BY RAND() LIMIT ").appendValue(num);
		return sql;
	}
	/**
	 * 根据标签获取分类下图集
	 * @param tag 
	 * @param cateId 栏目id
	 * @param limit 显示的数目
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Group> findAllGroupByTagByCate(String tag, long cateId,
			int limit) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// SELECT * over the three joined tables returns the tag columns alongside the group
		// columns. Only groups carrying exactly this tag value inside the category subtree match.
		sqlBuilder.appendSql("SELECT * FROM phl_group pg ")
				  .appendSql(" join phl_group_phl_tag pgpt on pg.group_id = pgpt.group_id ")
				  .appendSql(" join phl_tag pt on pgpt.tag_id = pt.tag_id ")
				  .appendSql(" where pg.category_id in ");
		List<Long> routeIds = new ArrayList<Long>();
		routeIds.add(cateId);
		getAllChildren(cateId, 1, routeIds);
		sqlBuilder.appendValues(routeIds.toArray())
				  .appendSql(" and pt.value = ").appendValue(tag)
				  .appendSql(" and pg.status = ").appendValue(1)
				  .appendSql(" order by create_at desc limit 0, ").appendValue(limit);
		LOG.debug("findAllGroupByTagByCate - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
		return geliDao.list(Group.class, sqlBuilder.getSql(), sqlBuilder.getValues());
	}
	
	/**
	 * 取某栏目下专题列表，按创建时间降序
	 * @param cateId
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Pager<Group> pagerAllGroupByTime(long cateId, int pageNo, int pageSize) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Lists every active group in the category subtree, newest created first. Unlike
		// pagerAllGroupByCategory it has no photo-existence test.
		sqlBuilder.appendSql("select pg.group_id from phl_group pg ")
		  .appendSql(" where pg.category_id in ");
		List<Long> routeIds = new ArrayList<Long>();
		routeIds.add(cateId);
		getAllChildren(cateId, 1, routeIds);
		sqlBuilder.appendValues(routeIds.toArray())
			  .appendSql(" and pg.status = ").appendValue(1)
			  .appendSql(" order by pg.create_at desc");
		
		LOG.debug("pagerAllGroupByTime - {}; {}", sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt());
		return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
	}
	
	/**
	 * 根据分类获取图集(int limit)，同时支持排序
	 * @param category
	 * @param num
	 * @param recursive 为n时不含子分类
	 * @param orderBy
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Group> findGroupByCategory(Category category, int num, String recursive, String orderBy) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// A null category gives null.
		if (category == null){
			return null;
		}
		List<Long> routeIds = new ArrayList<Long>();
		// "n" restricts the query to this category alone. Any other value, including null,
		// includes all active descendants.
		if("n".equals(recursive)){
			routeIds.add(category.getCategoryId());
		}else{
			routeIds = getRouteIds(category.getCategoryId());
		}
		sqlBuilder.appendSql("select group_id from phl_group where ");
		sqlBuilder.appendSql("category_id in ");
		sqlBuilder.appendValues(routeIds.toArray());
		sqlBuilder.appendSql(" and status = ").appendValue(1);
		// orderBy is checked as in pagerAllGroupByCategory. Text that fails ORDER_BY_CLAUSE falls
		// back to newest created first.
		if (isOrderByClause(orderBy)) {
			sqlBuilder.appendSql(" order by ").appendSql(orderBy.trim());
		} else {
			sqlBuilder.appendSql(" order by create_at desc");
		}
		sqlBuilder.appendSql(" limit 0,");
		// At most num rows come back.
		sqlBuilder.appendValue(num);
		
		LOG.debug("findGroupByCategory - {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
		return geliDao.list(Group.class, sqlBuilder.getSql(), sqlBuilder.getValues());
	}
	
	/**
	 *  根据tag名字查询tag id和pv
	 *
	 * @param tags 
	 * @param from 为空时取昨天
	 * @param to 为空时取昨天
	 * @return
	 */
	public List<Map<String, Object>> findQueryTagByPv(String[] tags, String from, String to) {
		// from and to are used only when both are non-null. If either is missing, both default to
		// yesterday's 00:00:00 and 23:59:59.
		String[] yesterday = new String[2];
		if (from != null && to != null) {
			yesterday[0] = from;
			yesterday[1] = to;
		}else{
			yesterday  = getYesterdayByToday();
		}
		
		SqlBuilder sqlBuilder=new SqlBuilder();
		// Sums the daily pv inside the window over every active group carrying each tag. The
		// result is one map per tag with keys tagid and tagpv, highest sum first, with ties broken
		// by the lower tag id. Tags that have no counter rows in the window do not appear.
		sqlBuilder.appendSql(" SELECT t.tag_id AS tagid, SUM(c.pv) AS tagpv FROM phl_group g, phl_daily_counter c, ")
			.appendSql(" phl_group_phl_tag gt,phl_tag  t WHERE c.update_at >= ").appendValue(yesterday[0])
				.appendSql(" AND c.update_at <= ").appendValue(yesterday[1]).appendSql(" AND t.VALUE IN ").appendValues(tags)
				.appendSql(" AND g.STATUS = 1 AND  g.group_id = c.group_id AND gt.group_id = g.group_id AND gt.tag_id = t.tag_id ")
				.appendSql(" GROUP BY t.tag_id ORDER BY  SUM(c.pv) DESC, t.tag_id ASC");
		LOG.debug("findQueryTagByPv - {}; {}", sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt());
		return geliDao.getSimpleJdbcTemplate().queryForList(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt());
	}

	/**
	 * 根据tag id按日浏览量取图集
	 * @param tagId
	 * @param num
	 * @param from 
	 * @param to 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Group> findTopGroupsByTag(long tagId, int num, String from, String to) {
		// from and to use the same default as findQueryTagByPv: both must be given, or yesterday
		// is used.
		String[] yesterday = new String[2];
		if (from != null && to != null) {
			yesterday[0] = from;
			yesterday[1] = to;
		}else{
			yesterday  = getYesterdayByToday();
		}
		SqlBuilder sql = new SqlBuilder();
		// The derived table holds the daily counter rows in the window. A group with more than one
		// row there yields one joined row per counter row, ranked by that row's pv. Group and
		// category must have status 1.
		sql.appendSql(" SELECT g.group_id FROM phl_group g, phl_group_phl_tag gt, ")
				.appendSql(" phl_category c, ")
				.appendSql(" (SELECT group_id, pv FROM phl_daily_counter WHERE update_at >= ")
				.appendValue(yesterday[0])
				.appendSql(" AND update_at <= ")
				.appendValue(yesterday[1]).appendSql(" ) ct ")
				.appendSql("WHERE gt.tag_id = ")
				.appendValue(tagId)
				.appendSql(" AND g.STATUS = 1 AND c.status = 1 AND  g.group_id = gt.group_id ")
				.appendSql(" AND g.group_id = ct.group_id AND  g.category_id = c.category_id ")
				.appendSql("ORDER BY ct.pv DESC, g.group_id desc LIMIT 0, ")
				.appendValue(num);
		LOG.debug("findTopGroupsByTag - {}; {}", sql.getSqlExt(), sql.getValuesExt());
		return geliDao.list(Group.class, sql.getSqlExt(), sql.getValuesExt());
	}
/**根据名称模糊匹配取最新的分类
 * 
 */
	public Category getnewCateByName(String name) {
		// Returns the active category with the highest id whose name contains name, or null when
		// none does.
		List<Category> catelist = new ArrayList<Category>();
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql(" SELECT category_id FROM phl_category WHERE NAME LIKE ")
		   .appendValue("%"+name+"%")
		   .appendSql(" AND STATUS = 1 ORDER BY category_id DESC LIMIT 0, 1");
		catelist =  geliDao.list(Category.class, sql.getSqlExt(), sql.getValuesExt());
		Category cate =null;
		if (catelist != null && catelist.size() != 0) {
			cate = catelist.get(0);
		}
		return cate;
	}
	/**
	 * 根据文章关键字去匹配相关tag，同时根据时间排序
	 * @param group
	 * @param tag
	 * @param num
	 * @return
	 */
	public List<Group> getGroupByTagAndTime(Group group, String tag, int num) {
		SqlBuilder sql = new SqlBuilder();
		// Lists groups updated before the given group that match the tag as a substring of a tag
		// value or of the group name, newest update first, up to num. As in getGroupByTagNameSql,
		// groups without any tag link cannot match by name.
		sql.appendSql("SELECT g.group_id  FROM phl_tag a, phl_group_phl_tag b, phl_group g ,phl_category c ")
			.appendSql(" WHERE g.update_at < ").appendValue(group.getUpdateAt())
			.appendSql("  AND  c.status = 1  AND g.status = 1 AND (a.value LIKE ").appendValue("%"+tag+"%")
			.appendSql("  OR g.NAME LIKE ").appendValue("%"+tag+"%").appendSql(" ) AND a.tag_id = b.tag_id ")
			.appendSql("AND b.group_id = g.group_id AND c.category_id = g.category_id ")
			.appendSql(" GROUP BY g.group_id ORDER BY g.update_at DESC LIMIT 0, ").appendValue(num);
		return geliDao.list(Group.class, sql.getSqlExt(), sql.getValuesExt());
	}
	/**
	 * 根据分类获得该分类下的图集
	 * @param group
	 * @param cate
	 * @param num
	 * @param passgroups 排除的图集
	 * @return
	 */
	public List<Group> getGroupByCateAndTime(Group group, Category cate,
			int num, List<Group> passgroups) {
		// The excluded groups are reduced to their ids. A null or empty passgroups list excludes
		// nothing.
		List<Long> groupIds = new ArrayList<Long>();
		if(passgroups != null && passgroups.size() != 0){
			for(Group g:passgroups){
				groupIds.add(g.getGroupId());
			}
		}
		// Searches the category's subtree. cate and group must not be null.
		List<Long> routeIds = getRouteIds(cate.getCategoryId());
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("SELECT g.group_id FROM phl_group g ,phl_category c ")
			.appendSql(" WHERE g.category_id = c.category_id AND g.STATUS = 1  AND c.status = 1 ")
			.appendSql(" AND g.update_at < ").appendValue(group.getUpdateAt())
			.appendSql(" AND c.category_id IN ").appendValues(routeIds.toArray());
		if(groupIds.size() != 0){
			sql.appendSql(" AND g.group_id NOT IN").appendValues(groupIds.toArray());
		}
		// Only groups updated before the given group qualify, yet ordering is by id, highest
		// first, not by update time.
		sql.appendSql(" ORDER BY g.group_id DESC LIMIT 0,").appendValue(num);
		LOG.debug("getGroupByCateAndTime - {}; {}", sql.getSqlExt(), sql.getValuesExt());
		return geliDao.list(Group.class, sql.getSqlExt(), sql.getValuesExt());
	}
	/**
	 * 根据访问量获取浏览过的相关图集
	 * @param group
	 * @param num
	 * @param passGroup
	 * @return
	 */
	public List<Group> getRelateGroupByVisit(Group group, int num,
			Group passGroup) {
		// Yesterday's date string, in the same yyyy-MM-dd form getYesterdayByToday uses, selects a
		// single day of phl_recommend_visit rows.
		Date date = new Date();
    	Calendar calendar = new GregorianCalendar(); 
    	calendar.setTime(date); 
    	calendar.add(Calendar.DATE,-1);
    	date = calendar.getTime();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	String dateString = sdf.format(date);
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql(" SELECT v.rela_group_id FROM phl_recommend_visit v WHERE v.DATE = ").appendValue(dateString)
			.appendSql(" AND v.group_id = ").appendValue(group.getGroupId());
		// A null passGroup excludes nothing.
		if(passGroup != null){
			sql.appendSql(" AND v.rela_group_id != ").appendValue(passGroup.getGroupId());
		}		
		// Most recent rela_time comes first. avg_visit_page breaks ties, and at most num rows come
		// back.
		sql.appendSql(" ORDER BY v.rela_time DESC, v.avg_visit_page DESC LIMIT 0, ").appendValue(num);
		LOG.debug("getRelateGroupByVisit - {}; {}", sql.getSqlExt(), sql.getValuesExt());
		return geliDao.list(Group.class, sql.getSqlExt(), sql.getValuesExt());
	}
	
	/**
	 * 取所有专题，按创建时间或更新时间降序排列
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Group> findLatestGroupsByAll(int count, String sortName) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Group and category must both have status 1.
		sqlBuilder.appendSql("SELECT g.group_id FROM phl_group g, phl_category c WHERE ")
				.appendSql(" g.category_id = c.category_id AND c.status = 1 AND g.STATUS = ")
				.appendValue(1);
		// Only "create_at" orders by creation time. Every other value, including null, orders by
		// update time.
		if ("create_at".equals(sortName)) {
			sqlBuilder.appendSql(" order by g.create_at DESC ");
		} else {
			sqlBuilder.appendSql(" order by g.update_at DESC ");
		}

		LOG.debug("findLatestGroupsByAll - {}; {}", sqlBuilder.getSqlExt(), sqlBuilder.getValues());
		return geliDao.page(Group.class, sqlBuilder.getSql(), 1, count, sqlBuilder.getValues());
	}

	/**
	 * 取一段日期内的专题，按创建时间或更新时间降序排列
	 * @param count 取前
	 * @param sortName create_at update_at
	 * @param day 天数
	 * @param isFirst 为true时不限制日期
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Group> findLatestGroupsByAllDaily(int count, String sortName,int day,boolean isFirst) {
		SqlBuilder sqlBuilder = new SqlBuilder();
        Calendar  calendar =new GregorianCalendar();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        
        Date nowDate = new Date();
		calendar.setTime(nowDate);
        // day is added to today, so a negative day looks back. With day -7 the window runs from
        // 00:00:00 seven days ago to 23:59:59 today, both ends inclusive.
        calendar.add(Calendar.DATE, day);  //使用负值取得前n天,正值相反
        Date beforeDate = calendar.getTime();
        
        String dateBefore =sdf.format(beforeDate)+" 00:00:00";
        String dateNow =sdf.format(nowDate)+" 23:59:59";
        
		sqlBuilder.appendSql("SELECT g.group_id FROM phl_group g, phl_category c WHERE ")
				.appendSql(" g.category_id = c.category_id AND c.status = 1 AND g.STATUS = ")
				.appendValue(1);
		// With isFirst true no date window is applied and sortName is never spliced into the SQL.
		if(!isFirst){
			// sortName is concatenated into the column reference, so it must match COLUMN_NAME.
			// Anything else, or null, throws IllegalArgumentException before querying.
			if (sortName == null || !COLUMN_NAME.matcher(sortName).matches()) {
				throw new IllegalArgumentException("invalid sortName: " + sortName);
			}
			// The window applies to whichever column sortName names, while ordering below still
			// uses only create_at or update_at.
			sqlBuilder.appendSql(" and g."+sortName+" >= ").appendValue(dateBefore);
			sqlBuilder.appendSql(" and g."+sortName+" <= ").appendValue(dateNow);
		}
		if ("create_at".equals(sortName)) {
			sqlBuilder.appendSql(" order by g.create_at DESC ");
		} else {
			sqlBuilder.appendSql(" order by g.update_at DESC ");
		}
		
		LOG.debug("findLatestGroupsByAll - {}; {}", sqlBuilder.getSqlExt(), sqlBuilder.getValues());
		return geliDao.page(Group.class, sqlBuilder.getSql(), 1, count, sqlBuilder.getValues());
	}
	/**
	 * 分类日排行榜
	 * @param cateId
	 * @param size
	 * @return
	 */
	public List<Group> getGroupByDailyPv(long cateId, int size){
		// Same as the daily ranking, restricted to the category's subtree.
		List<Long> routeIds = getRouteIds(cateId);
		SqlBuilder sqlBuilder = getDailyHotSql(routeIds, size);
		return geliDao.list(Group.class,  sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt());
	}
	/**
	 * 按前两天的浏览量取图集
	 * @param num
	 * @return 
	 */
	@SuppressWarnings("unchecked")
	public List<Group> getGroupByTwoDayPv(int num){
		  	Calendar  calendar =new GregorianCalendar();
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	        
	        Date nowDate = new Date();
			calendar.setTime(nowDate);
	        // Going back two days and stopping before today's midnight covers the two full days
	        // before today. The upper bound uses <, so today's rows are excluded.
	        calendar.add(Calendar.DATE, -2);  //得到前两天
	        Date beforeDate = calendar.getTime();
	        
	        String dateBefore =sdf.format(beforeDate)+" 00:00:00";
	        String dateNow =sdf.format(nowDate)+" 00:00:00";
	        
			SqlBuilder sqlBuilder = new SqlBuilder();
			// Sums each group's daily pv over the window, so a group counted on both days is
			// ranked by its two-day total. Group and category must both have status 1.
			sqlBuilder.appendSql("SELECT g.group_id FROM phl_group g, phl_category c, ")
					  .appendSql(" (SELECT group_id, SUM(pv) pv FROM phl_daily_counter WHERE update_at >= ")
					  .appendValue(dateBefore)
					  .appendSql(" AND update_at < ")
					  .appendValue(dateNow)
					  .appendSql(" GROUP BY group_id) ct WHERE g.STATUS = 1 ")
					  .appendSql("AND c.status = 1 AND ct.group_id = g.group_id ")
					  .appendSql(" AND c.category_id = g.category_id ")
					  .appendSql("ORDER BY ct.pv DESC LIMIT 0, ").appendValue(num);
		LOG.debug("getGroupBySomeTimePv - {}; {}", sqlBuilder.getSqlExt(), sqlBuilder.getValues());
		return geliDao.list(Group.class, sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt());
	}
	/**
	 * 按指定字段排序取最新专题
	 * @param categoryId
	 * @param num
	 * @param sortName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Group> findLatestGroups(long categoryId, int num,String sortName) {
		// Passes sortName straight to findAllGroupByCategory, so only pv, total_pv, create_at and
		// update_at take effect.
		return findAllGroupByCategory(categoryId, num, sortName,false);
	}
	@SuppressWarnings("unchecked")
	public Pager<Photo> findPhotoPagerByGroup(long groupId, int pageNo, int pageSize) {
		SqlBuilder sqlBuilder = new SqlBuilder();

		// Lists the group's photos in seq order, paged.
		sqlBuilder.appendSql("SELECT  photo_id FROM phl_photo WHERE group_id = ").appendValue(groupId).appendSql(" ORDER BY seq");
		return new Pager<Photo>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
	}
	/**
	 * 图集的投票系统
	 * @param group
	 * @return
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public boolean vote(Group group){
		// Adds one vote to the group and to its per-day counter, returning true only when the
		// group row was updated.
		int rows = 0;
		Date now = new Date();
		Date countDate = null;
		try {
			// Formatting and re-parsing with Constants.yyyyMmDd keeps only the fields that pattern
			// holds, giving the key for the per-day row. A ParseException returns false before
			// anything is written.
			countDate = Constants.yyyyMmDd.parse(Constants.yyyyMmDd.format(now));
		} catch (ParseException e1) {
			e1.printStackTrace();
			return false;
		}
		try{
			// The increment is done in SQL, so concurrent votes each add one instead of
			// overwriting a value read earlier. 0 rows means no group has that id. The daily
			// counter is then left alone and the method returns false.
			rows = geliDao.getSimpleJdbcTemplate().update("update phl_group set vote_num = vote_num + 1 where group_id = ?", group.getGroupId());
			if(rows > 0){
				// The stored total is read back so the in-memory group and its cache entry carry
				// the latest count, including other voters' increments.
				group.setVoteNum(geliDao.getSimpleJdbcTemplate().queryForInt("select vote_num from phl_group where group_id = ?", group.getGroupId()));
				geliDao.setCache(Group.class, group, group.getGroupId());
				// One daily row exists per group and day. The first vote of the day creates it
				// with 1, and later votes add 1 and update only voteNum and updateAt.
				GroupDailyCounter gdc = GroupDailyCounter.getByGroupIdAndCountDate(group.getGroupId(), countDate);
				if(gdc == null){
					gdc = new GroupDailyCounter();
					gdc.setCountDate(countDate);
					gdc.setGroupId(group.getGroupId());
					gdc.setUpdateAt(now);
					gdc.setVoteNum(1);
					geliDao.create(gdc);
				}
				else{
					gdc.setVoteNum(gdc.getVoteNum() + 1);
					gdc.setUpdateAt(now);
					geliDao.update(gdc, "voteNum,updateAt");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			// The exception is caught here, so Spring would otherwise commit. Marking the
			// transaction rollback-only also undoes the vote_num increment already made within it.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			return false;
		}
		return rows > 0;
	}
}
