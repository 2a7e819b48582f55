/*
 * Manages the extra tags kept in phl_extra_tag: single lookups, paged listing and search, create,
 * edit, delete, status changes, and spreadsheet import and export. Read queries select only
 * extra_id values and pass the SQL and its bound values either to a Pager or to geliDao.list,
 * which returns PcladyExtraTag objects. Most writes go one row at a time through geliDao. Import
 * first validates every spreadsheet row, then splits the rows into new and existing tags by value
 * and writes each group as one JDBC batch. Import and export read the current request and response
 * through EnvUtils.
 */
package cn.melneria.photolib.pclady.service;

import cn.melneria.photolib.entity.Category;
import cn.melneria.photolib.entity.ExtraFunction;
import cn.melneria.photolib.entity.ExtraTag;
import cn.melneria.photolib.exception.AppException;
import cn.melneria.photolib.pclady.entity.PcladyExtraTag;
import cn.melneria.photolib.service.CategoryService;
import cn.melneria.photolib.service.ExtraService;
import cn.melneria.photolib.service.GaleryService;
import cn.melneria.photolib.util.ExcelUtils;
import cn.melneria.photolib.util.Pager;
import cn.melneria.photolib.util.SqlBuilder;
import cn.melneria.photolib.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.gelivable.dao.GeliDao;
import org.gelivable.web.EnvUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** 时尚图库辅助（可扩充）标签业务逻辑 */
public class PcladyExtraService extends ExtraService {
	static final Logger LOG = LoggerFactory.getLogger(PcladyExtraService.class);

	@Autowired
	protected GeliDao geliDao;

	@Autowired
	private GaleryService galeryService;

	@Autowired
	private CategoryService categoryService;

	/**
	 * Loads one tag by primary key through the entity's static lookup, with no status filter.
	 */
	@Override
	public PcladyExtraTag getExtraTag(long tid) {
		return PcladyExtraTag.getById(tid);
	}

	/**
	 * Lists the direct children of tagId, most recently updated first; the pager is fixed at page
	 * 1 with 50 rows per page.
	 */
	@Override
	public Pager<PcladyExtraTag> getExtraTagByparenTag(long tagId) {
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("SELECT extra_id FROM phl_extra_tag WHERE parent_id = ").appendValue(tagId)
				.appendSql(" ORDER BY update_at DESC");
		LOG.debug("getExtraTagByparenTag - {}; {}", sql.getSql(), sql.getValues());
		return new Pager<PcladyExtraTag>(sql.getSqlExt(), sql.getValuesExt(), 1, 50);
	}

	/**
	 * Fetches the page the pager currently points at, typed as PcladyExtraTag.
	 */
	@Override
	public List<PcladyExtraTag> getTagListByPager(Pager pager) {
		return pager.getPage(pager.getPageNo(), PcladyExtraTag.class);
	}

	/**
	 * Sets each listed tag to STATUS_NORMAL and stamps the update time and user. An empty list
	 * returns before any database access. Because all updates share one REQUIRED transaction, a
	 * runtime failure on any id rolls back the updates already made.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void publishTag(List<Long> ids, long userid) {
		if (ids.size() == 0)
			return;
		PcladyExtraTag extraTag;
		// Each id is loaded and updated separately, so n ids cost n lookups and n updates.
		for (long id : ids) {
			extraTag = PcladyExtraTag.getById(id);
			extraTag.setUpdateAt(new Date(System.currentTimeMillis()));
			extraTag.setUpdateBy(userid);
			extraTag.setStatus(ExtraTag.STATUS_NORMAL);
			geliDao.update(extraTag);
		}
	}

	@Override
	public long getTagParentId(long id) {
		PcladyExtraTag extraTag = PcladyExtraTag.getById(id);
		return extraTag.getParentId();
	}

	/**
	 * Same flow as publishTag but sets status -1; here a null list is also treated as a no-op.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void lockTag(List<Long> ids, long userid) {
		if (ids == null || ids.size() == 0) {
			return;
		}
		PcladyExtraTag extraTag;
		for (long id : ids) {
			extraTag = PcladyExtraTag.getById(id);
			extraTag.setUpdateAt(new Date(System.currentTimeMillis()));
			extraTag.setUpdateBy(userid);
			extraTag.setStatus(-1);
			geliDao.update(extraTag);
		}
	}

	/**
	 * Builds an unsaved tag with only the parent set; nothing is written to the database.
	 */
	@Override
	public ExtraFunction getNewTagByparent(long tid) {
		PcladyExtraTag extra = new PcladyExtraTag();
		extra.setParentId(tid);
		return extra;
	}

	/**
	 * Params follow the servlet map shape, where each key maps to an array and only element 0 is
	 * read. A missing key fails with a NullPointerException. NumberUtils.toLong turns unparsable
	 * text into 0, so categoryId "abc" stores category 0. Parent and status are left unchanged.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void updateExtraTag(Map<String, String[]> params) {
		PcladyExtraTag extraTag = PcladyExtraTag
				.getById(NumberUtils.toLong(params.get("id")[0]));
		extraTag.setCategoryId(NumberUtils.toLong(params.get("categoryId")[0]));
		extraTag.setTagValue(params.get("tagValue")[0]);
		extraTag.setTitle(params.get("title")[0]);
		extraTag.setUpdateAt(new Date(System.currentTimeMillis()));
		extraTag.setUpdateBy(NumberUtils.toLong(params.get("userId")[0]));
		geliDao.update(extraTag);
	}

	/**
	 * Exact match on the value column; returns the first row the query yields, or null when
	 * nothing matches.
	 */
	@Override
	public PcladyExtraTag getExtraTagByValue(String tagvalue) {
		String sql = "SELECT extra_id FROM phl_extra_tag where value = ? ";
		List<PcladyExtraTag> tagList = this.geliDao.list(PcladyExtraTag.class, sql,new Object[] {tagvalue});
		if (tagList == null || tagList.size() == 0) {
			return null;
		}
		return tagList.get(0);
	}

	/**
	 * New tags start at STATUS_DEFAULT. createAt and updateAt share one timestamp, and the userId
	 * param fills both creator and updater.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void savaExtraTag(Map<String, String[]> params) {
		PcladyExtraTag extraTag = new PcladyExtraTag();
		Date now = new Date(System.currentTimeMillis());
		extraTag.setParentId(NumberUtils.toLong(params.get("parentId")[0]));
		extraTag.setCategoryId(NumberUtils.toLong(params.get("categoryId")[0]));
		extraTag.setTagValue(params.get("tagValue")[0]);
		extraTag.setTitle(params.get("title")[0]);
		extraTag.setUpdateAt(now);
		extraTag.setCreateAt(now);
		extraTag.setCreateBy(NumberUtils.toLong(params.get("userId")[0]));
		extraTag.setUpdateBy(NumberUtils.toLong(params.get("userId")[0]));
		extraTag.setStatus(ExtraTag.STATUS_DEFAULT);
		geliDao.create(extraTag);
		LOG.debug("savaExtraTag - {}", geliDao.object2String(extraTag));
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void removeTag(long id) {
		PcladyExtraTag extraTag = PcladyExtraTag.getById(id);
		geliDao.delete(extraTag, id);
	}

	/**
	 * NOT_SUPPORTED runs the query outside any transaction and suspends the caller's. A positive
	 * count bound selects the join form. That form matches extra tags to plain tags with the same
	 * value, follows their group links and counts only groups and categories with status 1.
	 */
	@Override
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public Pager<PcladyExtraTag> searchTag(long extraTagId, String tagValue, Date from, Date to, int status, int smallNum,int bigNum) {
		SqlBuilder sql = new SqlBuilder();
		if (smallNum > 0 || bigNum > 0) {
			sql.appendSql("SELECT et.extra_id FROM phl_tag t,phl_group_phl_tag pt,phl_extra_tag et,phl_category c,phl_group p ");
			sql.appendSql("where t.value = et.value and pt.tag_id = t.tag_id and c.category_id = p.category_id and p.group_id = pt.group_id ");
			sql.appendSql("and c.status = 1 and p.status = 1 ");
		} else {
			// extra_id > 0 gives the WHERE clause that every later filter appends AND to, as the
			// join form's own WHERE does.
			sql.appendSql("SELECT et.extra_id FROM phl_extra_tag et WHERE et.extra_id > 0");
		}
		if (extraTagId != 0) {
			sql.appendSql(" AND et.extra_id =").appendValue(extraTagId);
		}
		if (StringUtils.isNotBlank(tagValue)) {
			// Substring match: "red" is bound as "%red%".
			sql.appendSql(" AND et.value like ").appendValue("%" + tagValue + "%");
		}
		if (from != null) {
			sql.appendSql(" AND et.update_at >=");
			sql.appendValue(from);
		}
		if (to != null) {
			sql.appendSql(" AND et.update_at <=");
			sql.appendValue(to);
		}
		// STATUS_ALL turns the status filter off.
		if (status != ExtraTag.STATUS_ALL) {
			sql.appendSql(" AND et.status = ").appendValue(status);
		}
		// A HAVING clause is added only for a usable range. For example, small=3 and big=0 gives
		// count >= 3, small=0 and big=5 gives count <= 5, and small=2 and big=5 gives both bounds.
		// With small=5 and big=2, the join runs ungrouped, so a tag comes back once per matching
		// group link.
		if ((bigNum > 0 && bigNum >= smallNum) || (bigNum == 0 && smallNum > 0)) {
			sql.appendSql(" GROUP BY et.extra_id HAVING");
			if (smallNum > 0 && bigNum ==0) {
				// count(1) is the number of joined group-tag rows for one extra tag.
				sql.appendSql("  count(1) >= ").appendValue(smallNum);
			}
			else if (bigNum > 0 && smallNum ==0) {
				sql.appendSql("  count(1) <= ").appendValue(bigNum);
			}
			else {
				sql.appendSql("  count(1) <= ").appendValue(bigNum).appendSql(" and count(1) >= ").appendValue(smallNum);
			}
		}
		sql.appendSql(" ORDER BY et.update_at desc");
		return new Pager<PcladyExtraTag>(sql.getSqlExt(), sql.getValuesExt(), 1, 50);
	}

	/**
	 * Unpaged substring search that loads every match at once.
	 */
	@Override
	public List<PcladyExtraTag> getTagListByValue(String tagValue) {
		tagValue = "%" + tagValue + "%";
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("SELECT extra_id FROM phl_extra_tag WHERE VALUE LIKE ").appendValue(tagValue);
		LOG.debug("getTagListByValue - {}; {}", sql.getSql(), sql.getValues());
		return geliDao.list(PcladyExtraTag.class, sql.getSqlExt(), sql.getValuesExt());
	}

	/**
	 * Paged form of getTagListByValue, using the caller's page number and size.
	 */
	@Override
	public Pager<PcladyExtraTag> getTagPagerByValue(String tagValue, int pageNo, int pageSize) {
		tagValue = "%" + tagValue + "%";
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("SELECT extra_id FROM phl_extra_tag WHERE VALUE LIKE ").appendValue(tagValue);
		LOG.debug("getTagPagerByValue - {}; {}", sql.getSql(), sql.getValues());
		return new Pager<PcladyExtraTag>(sql.getSqlExt(), sql.getValuesExt(), pageNo, pageSize);
	}

	@Override
	public List<PcladyExtraTag> findAllExtraTag() {
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("select extra_id from phl_extra_tag order by value");
		LOG.debug("findAllTags - {}", sql.getSql());
		// The query has no placeholders, so an empty argument array is passed.
		return geliDao.list(PcladyExtraTag.class, sql.getSqlExt(), new Object[0]);
	}

	/**
	 * Spreadsheet columns map in order onto tagValue, title and categoryName. Rows with all three
	 * blank are skipped. Any other row missing a value or category, or naming an unknown category,
	 * throws before anything is written, so one bad row rejects the whole file.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void importExtraTag(long parentId, long userId) throws AppException {
		String[] propertys = new String[] { "tagValue", "title", "categoryName" };
		List<PcladyExtraTag> list = (new ExcelUtils()).importExcel(EnvUtils.getEnv().getRequest(), PcladyExtraTag.class, propertys, 1);
		if (list != null && list.size() > 0) {
			final int LIMIT = 10000;
			if (list.size() > LIMIT) {
				// TODO 标签太多
			}
			List<PcladyExtraTag> batchCreate = new ArrayList<PcladyExtraTag>();
			List<PcladyExtraTag> batchUpdate = new ArrayList<PcladyExtraTag>();
			Date now = new Date(System.currentTimeMillis());
			int len = list.size();
			for (int i = 0; i < len; i++) {
				PcladyExtraTag extraTag = list.get(i);
				String tagValue = extraTag.getTagValue();
				String title = extraTag.getTitle();
				String categoryName = extraTag.getCategoryName();
				if (StringUtils.isBlank(tagValue) && StringUtils.isBlank(categoryName)&& StringUtils.isBlank(title)) continue;
				if (StringUtils.isBlank(tagValue)) {
					throw new AppException("导入失败，失败原因：标签为空");
				} else if (StringUtils.isBlank(categoryName)) {
					throw new AppException("导入失败，失败原因：分类为空");
				}
				// The category is looked up by exact name, with 0 as the second argument.
				Category category = categoryService.findCategroyByName(categoryName, 0);
				if (category == null) {
					throw new AppException("导入失败，失败原因：分类【" + categoryName + "】不存在");
				}
				extraTag.setParentId(parentId);
				extraTag.setCategoryId(category.getCategoryId());
				extraTag.setCreateAt(now);
				extraTag.setUpdateAt(now);
				extraTag.setCreateBy(userId);
				extraTag.setUpdateBy(userId);
				extraTag.setStatus(ExtraTag.STATUS_DEFAULT);
				// An existing tag with the same value turns this row into an update that reuses
				// that tag's id.
				PcladyExtraTag old = getExtraTagByValue(tagValue);
				if (old == null) {
					batchCreate.add(extraTag);
				} else {
					// Updates keep the stored parent, status and creation fields, because
					// batchUpdateExtraTag writes only category, title and update time and user.
					extraTag.setExtraTagId(old.getExtraTagId());
					batchUpdate.add(extraTag);
				}
			}
			// Any exception, including the AppExceptions thrown here, is logged and rethrown as a
			// new AppException carrying the same message.
			try {
				if (!batchCreate.isEmpty()) {
					int[] res = batchCreateExtraTag(batchCreate);
					if (res.length <= 0) throw new AppException("导入（新增数据）失败，请联系管理员");
				}
				if (!batchUpdate.isEmpty()) {
					int[] res = batchUpdateExtraTag(batchUpdate);
					if (res.length <= 0) throw new AppException("导入（更新数据）失败，请联系管理员");
					// The batch runs through the JDBC template directly, so cached entries for the
					// updated ids are deleted, letting later getById calls read the new values.
					for (PcladyExtraTag t : batchUpdate) {
						this.geliDao.deleteCache(PcladyExtraTag.class, t.getExtraTagId());
					}
				}
			} catch (Exception ex) {
				LOG.error("importExtraTag exception:{}", ex.getMessage());
				throw new AppException(ex.getMessage());
			}
		}
	}

	/**
	 * Assigns ids from geliDao.generateId to tags that lack one. Each args array must follow the
	 * INSERT column order. The returned array holds one update count per row.
	 */
	private int[] batchCreateExtraTag(List<PcladyExtraTag> list) {
		List<Object[]> args = new ArrayList<Object[]>();
		for (PcladyExtraTag tag : list) {
			long tagId = tag.getExtraTagId();
			if (tagId <= 0) {
				tagId = geliDao.generateId(PcladyExtraTag.class);
				tag.setExtraTagId(tagId);
			}
			args.add(new Object[] {
				tag.getExtraTagId(),
				tag.getParentId(),
				tag.getTagValue(),
				tag.getCategoryId(),
				tag.getStatus(),
				tag.getCreateAt(),
				tag.getUpdateAt(),
				tag.getCreateBy(),
				tag.getUpdateBy(),
				tag.getTitle()
			});
		}
		String sql = "INSERT INTO phl_extra_tag (extra_id,parent_id,value,category_id,status,create_at,update_at,create_by,update_by, title) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		LOG.debug("batchCreateExtraTag - {}; {}", sql, args);
		int[] res = geliDao.getSimpleJdbcTemplate().batchUpdate(sql, args);
		LOG.debug("batchCreateExtraTag count:{}", res.length);
		return res;
	}

	/**
	 * Argument order is category, title, update time, update user and then id, matching the four
	 * SET placeholders followed by the WHERE placeholder.
	 */
	private int[] batchUpdateExtraTag(List<PcladyExtraTag> list) {
		List<Object[]> args = new ArrayList<Object[]>();
		for (PcladyExtraTag tag : list) {
			long tagId = tag.getExtraTagId();
			if (tagId <= 0) {
				tagId = geliDao.generateId(PcladyExtraTag.class);
				tag.setExtraTagId(tagId);
			}
			args.add(new Object[] {
				tag.getCategoryId(),
				tag.getTitle(),
				tag.getUpdateAt(),
				tag.getUpdateBy(),
				tag.getExtraTagId()
			});
		}
		String sql = "UPDATE phl_extra_tag SET category_id=?,title=?,update_at=?,update_by=? WHERE extra_id=?";
		LOG.debug("batchUpdateExtraTag - {}; {}", sql, args);
		int[] res = geliDao.getSimpleJdbcTemplate().batchUpdate(sql, args);
		LOG.debug("batchCreateExtraTag count:{}", res.length);
		return res;
	}

	/**
	 * Applies the same filters as the single-table form of searchTag, without count bounds, and
	 * loads every match. Each label is "property:header", and "category.name" reads a nested
	 * property. The spreadsheet is written to the current response, and the resulting message is
	 * logged.
	 */
	@Override
	public void exportExtraTag(long extraTagId, String tagValue, Date from, Date to, int status) {
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("SELECT extra_id FROM phl_extra_tag WHERE extra_id > 0");
		if (extraTagId != 0) {
			sql.appendSql(" AND extra_id = ").appendValue(extraTagId);
		}
		if (StringUtils.isNotBlank(tagValue)) {
			sql.appendSql(" AND value like ").appendValue("%" + tagValue + "%");
		}
		if (from != null) {
			sql.appendSql(" AND update_at >= ");
			sql.appendValue(from);
		}
		if (to != null) {
			sql.appendSql(" AND update_at <= ");
			sql.appendValue(to);
		}
		if (status != ExtraTag.STATUS_ALL) {
			sql.appendSql(" AND status = ").appendValue(status);
		}
		sql.appendSql(" ORDER BY update_at DESC");
		LOG.debug("exportExtraTag - {}; {}", sql.getSql(), sql.getValues());
		List<PcladyExtraTag> list = geliDao.list(PcladyExtraTag.class, sql.getSqlExt(), sql.getValuesExt());
		String[] labels = new String[] {
			"extraTagId:标签ID",
			"tagValue:标签名称",
			"category.name:分类",
			"title:SEO标题",
			"status:状态",
			"createAt:创建时间",
			"updateAt:更新时间"
		};
		String message = (new ExcelUtils()).exportExcel(
			EnvUtils.getEnv().getRequest(),
			EnvUtils.getEnv().getResponse(),
			list,
			labels,
			"tags"
		);
		LOG.info("exportExtraTag - {}", message);
	}

	/**
	 * Unlike getExtraTagByparenTag, children are ordered by id ascending and paged with the
	 * caller's page number and size.
	 */
	@Override
	public Pager<PcladyExtraTag> pagerChildrenExtraTag(long parentExtraTagId, int pageNo, int pageSize) {
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("select extra_id from phl_extra_tag where parent_id = ").appendValue(parentExtraTagId)
				.appendSql(" order by extra_id asc");
		LOG.debug("pagerChildrenExtraTag - {}; {}", sql.getSqlExt(), sql.getValuesExt());
		return new Pager<PcladyExtraTag>(sql.getSqlExt(), sql.getValuesExt(), pageNo, pageSize);
	}
}
