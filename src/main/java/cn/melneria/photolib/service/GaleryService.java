/*
 * Provides the database operations behind photo-library administration: groups of photos with
 * their descriptions and tags, photos, focus entries, categories, soft-delete trash handling and
 * visit counters. Most methods build SQL with SqlBuilder or literal strings and run it through the
 * inherited geliDao, returning entity lists or Pager objects built from the query, its values, a
 * page number and a page size. Write methods use Spring transactions with REQUIRED propagation, so
 * helper calls made from a transactional method run inside the transaction that method started.
 * Extra-function and extra-tag work is forwarded to the inherited extraService. Some operations
 * act only when the running application is named onlinephotolib: renumbering focus seq, pushing a
 * group to a remote product endpoint, and copying groups under category 19 into category 41.
 */
package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.Category;
import cn.melneria.photolib.entity.DailyCounter;
import cn.melneria.photolib.entity.ExtraFunction;
import cn.melneria.photolib.entity.ExtraTag;
import cn.melneria.photolib.entity.Focus;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.GroupDesc;
import cn.melneria.photolib.entity.HtmlTemplate;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.entity.PicFile;
import cn.melneria.photolib.entity.PicSize;
import cn.melneria.photolib.entity.Series;
import cn.melneria.photolib.entity.Tag;
import cn.melneria.photolib.entity.Template;
import cn.melneria.photolib.entity.Type;
import cn.melneria.photolib.entity.User;
import cn.melneria.photolib.exception.AppException;
import cn.melneria.photolib.pclady.entity.PcladyExtraTag;
import cn.melneria.photolib.util.Pager;
import cn.melneria.photolib.util.SqlBuilder;
import cn.melneria.photolib.util.StringUtils;
import cn.melneria.r.client.ResponseExtractor;
import cn.melneria.r.client.SimpleHttpTemplate;
import cn.melneria.security2.authentication.Client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.gelivable.dao.GeliDao;
import org.gelivable.dao.GeliUtils;
import org.gelivable.web.EnvUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class GaleryService extends AbstractService{
	static final Logger LOG = LoggerFactory.getLogger(GaleryService.class);

	public GaleryService() {
	}
	
	/**
	 * 根据类别获取组图，只是ID
	 * @param cateId
	 * @return
	 */
	public Pager<Group> pagerGroupByCategory(long cateId) {
		// Selects only group_id, newest first, and always returns page 1 at ADMIN_DEF_PAGE_SIZE;
		// callers wanting other pages must build their own Pager.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("select group_id from phl_group where ")
			.appendSql("category_id = ").appendValue(cateId)
			.appendSql(" order by create_at desc");
		LOG.debug("pagerGroupByCategory - {}; {}", sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt());
		return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), 1, ADMIN_DEF_PAGE_SIZE);
	}
	
	/**
	 * 根据分类分页获取已发布组图的焦点图
	 * @param cateId
	 * @return
	 */
	public Pager<Focus> pagerFocusByCategory(long cateId){
		SqlBuilder sqlBuilder = new SqlBuilder();
		// The join to phl_group keeps only focus rows whose group has status 1, ordered by the
		// focus seq that sortSeqByCate and updateFocusSeq maintain.
		sqlBuilder.appendSql("select t1.focus_id from phl_focus t1,phl_group t2 where t1.group_id = t2.group_id")
			.appendSql(" and t2.status = 1")
			.appendSql(" and t1.category_id = ").appendValue(cateId)
			.appendSql(" order by t1.seq asc");
		LOG.debug("pagerFocusByCategory - {}; {}",sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt());
		return new Pager<Focus>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), 1, ADMIN_DEF_PAGE_SIZE);
		
	}
	/**
	 * 根据分类获取焦点图
	 * @param cateId
	 * @return
	 */
	public List<Focus> getFocusByCategory(long cateId) {
		// Unlike pagerFocusByCategory, this list does not filter on the group's status, so it
		// includes focus rows of groups in any state.
		String sql = "SELECT focus_id FROM phl_focus WHERE category_id = ? ORDER BY seq ASC";
		return geliDao.list(Focus.class, sql, new Object[]{cateId});
	}
	
	/**
	 * 根据分类获取专题，只是ID
	 * @param cateId
	 * @return
	 */
	public List<Series> getSeriesByCategoryId(long cateId) {
		String sql = "select series_id from phl_series where category_id = ?";
		return geliDao.list(Series.class, sql, new Object[]{cateId});
	}
	
	public List<Template> getAllTemplates() {
		String sql = "select template_id from phl_template order by template_id";
		return geliDao.list(Template.class, sql, new Object[]{});
	}
	
	public List<HtmlTemplate> getAllHtmlTemplate() {
		String sql = "select html_template_id from phl_html_template order by html_template_id";
		return geliDao.list(HtmlTemplate.class, sql, new Object[]{});
	}
	
	public List<Type> getAllType() {
		String sql = "select type_id from phl_type order by type_id";
		return geliDao.list(Type.class, sql, new Object[]{});
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void createGroup(Group group) {
		// One timestamp is taken and used for both createAt and updateAt, so a new group starts
		// with equal creation and update times.
		Date now = new Date(System.currentTimeMillis());
		group.setCreateAt(now);
		group.setUpdateAt(now);
		geliDao.create(group);
		LOG.debug("createGroup - {}", geliDao.object2String(group));
		// The description and tag rows are written after the group insert and in the same
		// transaction, so they are saved for a group row that already exists; a failure in either
		// rolls back the insert too.
		saveGroupDesc(group);
		saveGroupTag(group);
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public long createGroupReturn(Group group) {
		Date now = new Date(System.currentTimeMillis());
		group.setCreateAt(now);
		group.setUpdateAt(now);
		// Unlike createGroup, no description or tag rows are written here; synsToClient calls
		// updateGroup afterwards to add them.
		long groupId = geliDao.create(group);
		LOG.debug("createGroup - {}", geliDao.object2String(group));
		return groupId;
	}

	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void createCategory(Category cate) {
		Date now = new Date(System.currentTimeMillis());
		cate.setCreateAt(now);
		cate.setUpdateAt(now);
		geliDao.create(cate);
		LOG.debug("createCategory - {}", geliDao.object2String(cate));
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void updateCategory(Category cate) {
		Date now = new Date(System.currentTimeMillis());
		cate.setUpdateAt(now);
		geliDao.update(cate);
		LOG.debug("updateCategory - {}", geliDao.object2String(cate));
	}

	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void updateGroup(Group group) {
		LOG.debug("updateGroup - {}", geliDao.object2String(group));
		// A group id of 0 means the group has never been stored, so the call is turned into a full
		// createGroup instead of an update.
		if (group.getGroupId() == 0) {
			createGroup(group);
		} else {
			// Description and tags are saved before the group row is updated, and updateAt is
			// refreshed only on this branch; createGroup sets its own timestamps.
			saveGroupDesc(group);
			saveGroupTag(group);
			group.setUpdateAt(new Date(System.currentTimeMillis()));
			geliDao.update(group);
		}
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void updateTag(Tag tag) {
		geliDao.update(tag);
	}

	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void saveGroupDesc(Group group) {
		// When the group carries no GroupDesc a new row is inserted for the group's id; otherwise
		// only the description column of the existing row is overwritten from
		// group.getDescription().
		GroupDesc groupDesc = group.getGroupDesc();
		if (groupDesc == null) {
			groupDesc = new GroupDesc();
			groupDesc.setDescription(group.getDescription());
			groupDesc.setGroupId(group.getGroupId());
			geliDao.create(groupDesc);
		} else {
			groupDesc.setDescription(group.getDescription());
			geliDao.update(groupDesc, "description");
		}
	}
	
	//额外功能相关 start
	
	/**
	 * 根据组图保存额外功能类
	 * @param group
	 * @param params
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void saveExtraFunction(Group group,Map<String, String[]> params) {
		// These extra-function methods only forward to extraService; the REQUIRED annotation here
		// makes the delegated writes join the caller's transaction or open one.
		extraService.saveExtraFunction(group,params);
	}
	
	/**
	 * 保存额外功能类
	 * @param params
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void saveExtraFunction(Map<String, String[]> params) {
		extraService.saveExtraFunction(params);
	}
	
	/**
	 * 获取所有类型的 额外功能类
	 * @return
	 */
	public List getAllExtra() {
		return extraService.getAllExtra();
	}

	/**
	 * 根据value值获取额外功能类
	 * @param tagValue
	 * @return
	 */
	public ExtraFunction searchExtra(String tagValue) {
		return extraService.searchExtra(tagValue);
	}

	
	/**
	 * 删除额外类别
	 * @param extra_id
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void removeExtra(long extra_id) {
		extraService.removeExtra(extra_id);
	} 
	
	/**
	 * 获取不同额外功能类的组图量
	 * @param tagList
	 * @param idList
	 * @return
	 */
	public Map<Long, Map<String, Object>> getPhotoCountByTag(List<String> tagList,List<Long> idList) {
		return extraService.getPhotoCountByTag(tagList,idList);
	}
	
	//额外功能相关 end
	
	public Tag findTagByValue(String value) {
		// Returns the first tag with exactly this value, or nothing when none exists; saveGroupTag
		// and savePhotoTag test the result for null to decide whether a new tag must be made.
		String sql = "select tag_id, value from phl_tag where value = ?";
		LOG.debug("findTagByValue - {}; {}", sql, value);
		return geliDao.findFirst(Tag.class, sql, value);
	}
	
	public boolean checkTagExist(String value) {
		String sql = "select count(1) from phl_tag where value = ?";
		// Any positive count means the value is present, so duplicate values in phl_tag still
		// report true.
		return geliDao.count(sql, new Object[]{value}) > 0;
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void saveGroupTag(Group group) {
		// Syncs the group's tag links with its comma- or semicolon-separated tag text: tags in the
		// text keep or get a link with a 1-based seq in text order, new values become new phl_tag
		// rows, and links to old tags missing from the text are deleted.
		String tagText = group.getTag();
		// The separators are ASCII and full-width commas and semicolons; blank pieces produced by
		// doubled separators are skipped inside the loop.
		List<String> tags = StringUtils.split2List(tagText, ",|，|;|；");
		long[] tagIds = group.getTagIds();
		List<Tag> oldTags = null;
		// tagIds are the ids the group was linked to before this save; without them tagMap stays
		// empty, every value goes through findTagByValue and no link is deleted.
		if (tagIds != null) {
			oldTags = geliDao.list(Tag.class, tagIds);
		}
		// Maps old tag value to tag id; entries are removed as the text matches them, so whatever
		// remains at the end is the set of links to delete.
		Map<String, Long> tagMap = new HashMap<String, Long>();
		if (oldTags != null) {
			for (Tag tag : oldTags) {
				tagMap.put(tag.getValue(), tag.getTagId());
			}
		}
		List<Tag> newTags = new ArrayList<Tag>();
		List<Object[]> groupTags = new ArrayList<Object[]>();
		// seq only advances for kept pieces. Example: text "a, b，a" with old tags {a:5, c:7}: "a"
		// matches 5 and gets seq 1; "b" is not old, is looked up or created, seq 2; the second "a"
		// is no longer in the map, findTagByValue finds tag 5, seq 3; c:7 stays in the map and is
		// deleted.
		int seq = 1;
		for (String val : tags) {
			if (StringUtils.isBlank(val)) {
				continue;
			}
			val = val.trim();
			// Removing instead of reading makes each old tag match the text only once; a repeated
			// value falls through to the lookup below and its later row overwrites seq through the
			// upsert.
			Long groupTagId = tagMap.remove(val);
			if (groupTagId != null) {
				LOG.debug("oldGroupTagId - {}: {}", groupTagId, val);
				groupTags.add(new Object[]{group.getGroupId(), groupTagId, seq, seq});
				seq++;
				continue;
			}
			// A value that exists in phl_tag but was not linked before reuses that tag's id; only
			// unknown values get an id from geliDao.generateId and go into newTags.
			Tag tag = findTagByValue(val);
			if (tag == null) {
				tag = new Tag();
				long tagId = geliDao.generateId(Tag.class);
				tag.setTagId(tagId);
				tag.setValue(val);
				newTags.add(tag);
			}
			// Each row is {groupId, tagId, seq, seq}: the first three fill the INSERT and the
			// fourth fills the seq of ON DUPLICATE KEY UPDATE in batchAddOrUpdGroupTag.
			groupTags.add(new Object[]{group.getGroupId(), tag.getTagId(), seq, seq});
			seq++;
		}
		// New tag rows are inserted before the links are written, so every tag id a link row
		// refers to is present in phl_tag first.
		if (newTags.size() > 0) {
			batchCreateTag(newTags);
		}
		batchAddOrUpdGroupTag(groupTags);
		for (Object[] o : groupTags) {
			LOG.debug("tag - {}", Arrays.toString(o));
		}
		LOG.debug("delTag - {}", tagMap);
		// Runs last, removing the links of old tags that the new text no longer names; with an
		// empty map the batch is empty.
		batchDelGroupTag(group.getGroupId(), tagMap.values());
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void batchCreateTag(List<Tag> tags) {
		List<Object[]> args = new ArrayList<Object[]>();
		for (Tag tag : tags) {
			long tagId = tag.getTagId();
			// A tag id of zero or less gets a fresh id for the insert only; it is not stored back
			// on the Tag, so callers that need the id afterwards must set it first, as
			// saveGroupTag and savePhotoTag do.
			if (tagId <= 0) {
				tagId = geliDao.generateId(Tag.class);
			}
			args.add(new Object[]{tagId, tag.getValue()});
		}
		String sql = "INSERT INTO phl_tag (tag_id, value) VALUES (?, ?)";
		LOG.debug("batchCreateTag - {}; {}", sql, args);
		geliDao.getSimpleJdbcTemplate().batchUpdate(sql, args);
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void batchAddOrUpdGroupTag(List<Object[]> args) {
		// MySQL upsert keyed on the link's unique key: a new group-tag pair is inserted, an
		// existing one only gets its seq replaced by the fourth array element.
		String sql = "INSERT INTO phl_group_phl_tag (group_id,tag_id,seq) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE seq = ?";
		geliDao.getSimpleJdbcTemplate().batchUpdate(sql, args);
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void batchDelGroupTag(long groupId, Collection<Long> tagIds) {
		String sql = "DELETE FROM phl_group_phl_tag WHERE group_id = ? AND tag_id = ?";
		List<Object[]> args = new ArrayList<Object[]>();
		// Builds one {groupId, tagId} pair per id, each deleting one link; an empty collection
		// gives an empty batch.
		for (long tagId : tagIds) {
			args.add(new Object[] { groupId, tagId });
		}
		geliDao.getSimpleJdbcTemplate().batchUpdate(sql, args);
	}
	
	/**
	 * 批量移动分类
	 * @param groups
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void moveGroups(List<Group> groups) {
		// Only category_id is written, taken from each Group as the caller set it; other fields on
		// the objects are ignored.
		for(Group group : groups) {
			geliDao.update(group, "category_id");
		}
		LOG.debug("move groups: {}", JSON.toJSONString(groups));
	}
	/**
	 * 用于后台搜索
	 * @param pgNo
	 * @param categroyId
	 * @param groupId
	 * @param photoId
	 * @param name
	 * @param from
	 * @param to
	 * @param userId
	 * @param status
	 * @param keyWord
	 * @return
	 */
	@Transactional(propagation=Propagation.NOT_SUPPORTED)
	public Pager<Group> searchGroup(int pgNo, long categroyId, long groupId, long photoId,  
			String name, Date from, Date to, long userId, int status,String keyWord) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// With a keyword the WHERE starts with a parenthesised OR of five matches: photo name or
		// description, group name, group description, group tag values and photo tag values, each
		// as a LIKE with the keyword wrapped in %.
		if(StringUtils.isNotBlank(keyWord)){
			if(photoId > 0) {
				sqlBuilder.appendSql("select a.group_id from phl_group a,phl_photo b where a.group_id = b.group_id and b.photo_id = ").appendValue(photoId).appendSql(" and ");
			} else {
				sqlBuilder.appendSql("select a.group_id from phl_group a where ");
			}
			// The opening "(" here stays open across the following OR branches and is closed by
			// the final "))" appended after the photo-tag subquery, so the later AND filters apply
			// to the whole OR.
			sqlBuilder.appendSql("(exists(select 1 from phl_photo z where z.group_id = a.group_id and (z.name like ").appendValue("%" + keyWord + "%")
						.appendSql(" or z.description like ").appendValue("%" + keyWord + "%").appendSql("))")
					.appendSql(" or a.name like").appendValue("%" + keyWord + "%");
			sqlBuilder.appendSql(" or exists(select 1 from phl_group_desc c where c.group_id = a.group_id and c.description like ").appendValue("%" + keyWord + "%").appendSql(")");
			sqlBuilder.appendSql(" or exists(select 1 from phl_group_phl_tag d,phl_tag e where d.tag_id = e.tag_id and d.group_id = a.group_id and e.value like ").appendValue("%" + keyWord + "%").appendSql(")");
			sqlBuilder.appendSql(" or exists(select 1 from phl_photo f ,phl_photo_phl_tag g,phl_tag h where f.group_id =a.group_id ");
			sqlBuilder.appendSql(" and f.photo_id = g.photo_id and g.tag_id =h.tag_id and h.value like ").appendValue("%" + keyWord + "%").appendSql("))");
		} else {
			if(photoId > 0) {
				sqlBuilder.appendSql("select a.group_id from phl_group a, phl_photo b where a.group_id = b.group_id");
				sqlBuilder.appendSql(" and b.photo_id = ");
				sqlBuilder.appendValue(photoId);
			} else {
				// "1 = 1" gives the later filters a condition to follow, so each can start with "
				// and" whether or not any filter before it was added.
				sqlBuilder.appendSql("select a.group_id from phl_group a where 1 = 1");
			}
		}
		
		// Ids of zero or less, blank names, null dates and Group.STATUS_ALL each leave their
		// filter out; the date range is inclusive at both ends and compares update_at, not
		// create_at.
		if(groupId > 0) {
			sqlBuilder.appendSql(" and a.group_id =");
			sqlBuilder.appendValue(groupId);
		}
		if(categroyId > 0) {
			sqlBuilder.appendSql(" and a.category_id =");
			sqlBuilder.appendValue(categroyId);
		}
		if (StringUtils.isNotBlank(name)) {
			sqlBuilder.appendSql(" and a.name like ");
			sqlBuilder.appendValue("%" + name + "%");
		}
		if(from != null) {
			sqlBuilder.appendSql(" and a.update_at >=");
			sqlBuilder.appendValue(from);
		}
		if(to != null) {
			sqlBuilder.appendSql(" and a.update_at <=");
			sqlBuilder.appendValue(to);
		}
		if(userId > 0) {
			sqlBuilder.appendSql(" and a.update_by = ");
			sqlBuilder.appendValue(userId);
		}
		if(status != Group.STATUS_ALL) {
			sqlBuilder.appendSql(" and a.status = ");
			sqlBuilder.appendValue(status);
		}
		sqlBuilder.appendSql(" order by a.update_at desc");
		LOG.debug("search group: {}; {}", sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt());
		return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pgNo, ADMIN_DEF_PAGE_SIZE);
	}
	
	public List<Focus> getGroupFocus(long groupId) {
		String sql = "select focus_id from phl_focus where group_id = ?";
		return geliDao.list(Focus.class, sql, new Object[]{groupId});
	}
	
	/**
	 * 批量修改组图状态
	 * @param groups
	 * @param changeStatus
	 * @param updateBy
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void batchUpdate(List<Group> groups, int changeStatus, long updateBy) {
		// All groups in the batch receive the same timestamp, updater and status; only those three
		// columns are written per group.
		Date now = new Date(System.currentTimeMillis());
		for (Group group : groups) {
			group.setUpdateBy(updateBy);
			group.setUpdateAt(now);
			group.setStatus(changeStatus);
			LOG.info("updateGroup: {}", geliDao.object2String(group));
			geliDao.update(group,"status,update_by,update_at");
		}
	}
	
	/**
	 * 添加组图到焦点图
	 * @param focus
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void addGroupFocus (Focus focus) {
		geliDao.create(focus);
	}
	
	/**
	 * 排序
	 * @param categoryId
	 */
	public void sortSeqByCate (long categoryId) {
		// Does nothing unless the current application is onlinephotolib; it opens its own
		// transaction from the environment's transaction template instead of using an annotation.
		if (!Client.getApplication().equals("onlinephotolib")) {
			return;
		}
		EnvUtils.getEnv().getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
			@Override
			public void doInTransactionWithoutResult(TransactionStatus status) {
				try {
					String set = "set @rowNum = 1 ";
					// The first statement sets the MySQL session variable @rowNum to 1, and the
					// update then assigns @rowNum + 1 in current seq order, so the category's
					// focus rows are renumbered from 2. Example: seqs 5, 9, 12 become 2, 3, 4.
					// Both statements need the same connection, which running them in one
					// transaction provides.
					String sql = "update phl_focus set seq = (@rowNum := @rowNum + 1) where category_id = ? order by seq ";
					SimpleJdbcTemplate template = geliDao.getSimpleJdbcTemplate();
					template.update(set, new Object[]{});
					template.update(sql, new Object[] { categoryId });
				} catch (Exception ex) {
					ex.printStackTrace();
					status.setRollbackOnly();
				}
			}
		});
	}
	
	/**
	 * 从焦点图列表移除组图
	 * @param focus
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void removeFocus (Focus focus) {
		LOG.info("removeFocus: {}", geliDao.object2String(focus));
		geliDao.delete(focus, focus.getFocusId());
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void updateFocusSeq(Focus focus) {
		LOG.info("updateFocusSeq: {}", geliDao.object2String(focus));
		geliDao.update(focus, "seq");
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void updateFocus(Focus focus) {
		LOG.info("updateFocus: {}", geliDao.object2String(focus));
		geliDao.update(focus, "seq,adflag,adseq,url");
	}
	
	/**
	 * 删除组图
	 * @param group
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void removeGroup (Group group) {
		// Soft delete: the current category is kept in original_category_id, the group is detached
		// with category 0 and status -1; findGroupInTrash finds it by original_category_id and
		// restoreGroup reverses it.
		group.setOriginalCategoryId(group.getCategoryId());
		group.setCategoryId(0);
		group.setStatus(-1);
		LOG.info("removeGroup: {}", geliDao.object2String(group));
		geliDao.update(group, "original_category_id,category_id,status");
	}
	
	
	/**
	 * 锁定组图
	 * @param group
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void lockGroup(Group group) {
		// Same status -1 as removeGroup but the category is kept; update_by is written as the
		// caller left it on the object.
		group.setStatus(-1);
		group.setUpdateAt(new Date(System.currentTimeMillis()));
		LOG.info("lockGroup: {}", geliDao.object2String(group));
		geliDao.update(group, "status,update_by,update_at");
	}
	
	/**
	 * 根据目录ID取得回收站里的组图id
	 * @param categoryId
	 * @return
	 */
	public List<Group> findGroupInTrash(long categoryId) {
		String sql = "select group_id from phl_group where original_category_id = ? order by update_at desc";
		return geliDao.list(Group.class, sql, categoryId);
	}
	
	/**
	 * 从回收站恢复组图
	 * @param group
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void restoreGroup(Group group) {
		// A group moved to trash by removeGroup has a saved original category and category 0, so
		// it is put back and its saved category cleared; any other group only gets status 1.
		// Status is written in both cases as the object holds it.
		if ((group.getOriginalCategoryId() != 0) && (group.getCategoryId() == 0)) {
			group.setCategoryId(group.getOriginalCategoryId());
			group.setOriginalCategoryId(0);
		} else {
			group.setStatus(1);
		}
		LOG.info("restoreGroup: {}", geliDao.object2String(group));
		geliDao.update(group, "original_category_id,category_id,status");
	}
	
	/**
	 * 彻底删除组图
	 * @param group
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void destroyGroup(Group group) {
		// Focus rows of the group are deleted one by one before the group row itself is deleted.
		List<Focus> focusList = getGroupFocus(group.getGroupId());
		for (Focus focus : focusList) {
			removeFocus(focus);
		}
		geliDao.delete(group, group.getGroupId());
	}
	
	/**
	 * 发布组图
	 * @param group
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void publishGroup(Group group) {
		// Sets status 1 and a new updateAt; update_by is written as the caller left it on the
		// object.
		group.setStatus(1);
		group.setUpdateAt(new Date(System.currentTimeMillis()));
		LOG.debug("publishGroup: {}", geliDao.object2String(group));
		geliDao.update(group, "status,update_by,update_at");
	}
	
	/**
	 * 修改组图“分类”字段
	 * @param group
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void updateGroupKinds(Group group) {
		group.setUpdateAt(new Date(System.currentTimeMillis()));
		LOG.debug("updateGroupKinds: {}", geliDao.object2String(group));
		geliDao.update(group, "kinds,update_by,update_at");
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void batchUpdateGroupKinds(List<Group> groups) {
		// Each group is stamped separately by updateGroupKinds, so timestamps within one batch can
		// differ slightly.
		for (Group group : groups) {
			updateGroupKinds(group);
		}
	}

	/**
	 * 查询组图的日统计
	 * @param groupId
	 * @param from
	 * @param to
	 * @return
	 */
	public List<DailyCounter> findGroupDailyCounters(long groupId, Date from, Date to) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Both date bounds are inclusive and optional; with neither, every daily counter row of
		// the group is returned.
		sqlBuilder.appendSql("select daily_counter_id from phl_daily_counter where group_id = ");
		sqlBuilder.appendValue(groupId);
		if (from != null) {
			sqlBuilder.appendSql(" and count_date >= ");
			sqlBuilder.appendValue(from);
		}
		if (to != null) {
			sqlBuilder.appendSql(" and count_date <= ");
			sqlBuilder.appendValue(to);
		}
		return geliDao.list(DailyCounter.class, sqlBuilder.getSql(), sqlBuilder.getValues());
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void addPhoto(Photo photo) {
		// The photo is inserted first so its new id can be set on each extra PicFile before they
		// are inserted; a null extras list inserts the photo alone.
		long photoId = geliDao.create(photo);
		List<PicFile> extras = photo.getExtras();
		if (extras != null) {
			for (PicFile picFile : extras) {
				picFile.setPhotoId(photoId);
				geliDao.create(picFile);
			}
		}
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public long addPhotoReturn(Photo photo) {
		long photoId = geliDao.create(photo);
		List<PicFile> extras = photo.getExtras();
		if (extras != null) {
			for (PicFile picFile : extras) {
				picFile.setPhotoId(photoId);
				geliDao.create(picFile);
			}
		}
		return photoId;
	}
	
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void updatePhoto(Photo photo) {
		// Tag links are saved before the name, description and link columns are written; no other
		// photo column is updated here.
		savePhotoTag(photo);
		geliDao.update(photo, "name,description,link");
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void savePhotoTag(Photo photo) {
		// Same procedure as saveGroupTag, applied to phl_photo_phl_tag with the photo id: old
		// links matched by value keep their tag id, new values create tags, links to values gone
		// from the text are deleted.
		String tagText = photo.getTag();
		List<String> tags = StringUtils.split2List(tagText, ",|，|;|；");
		long[] tagIds = photo.getTagIds();
		List<Tag> oldTags = null;
		if (tagIds != null) {
			oldTags = geliDao.list(Tag.class, tagIds);
		}
		Map<String, Long> tagMap = new HashMap<String, Long>();
		if (oldTags != null) {
			for (Tag tag : oldTags) {
				tagMap.put(tag.getValue(), tag.getTagId());
			}
		}
		List<Tag> newTags = new ArrayList<Tag>();
		List<Object[]> photoTags = new ArrayList<Object[]>();
		int seq = 1;
		for (String val : tags) {
			if (StringUtils.isBlank(val)) {
				continue;
			}
			val = val.trim();
			Long photoTagId = tagMap.remove(val);
			if (photoTagId != null) {
				LOG.debug("oldGroupTagId - {}: {}", photoTagId, val);
				photoTags.add(new Object[]{photo.getPhotoId(), photoTagId, seq, seq});
				seq++;
				continue;
			}
			Tag tag = findTagByValue(val);
			if (tag == null) {
				tag = new Tag();
				long tagId = geliDao.generateId(Tag.class);
				tag.setTagId(tagId);
				tag.setValue(val);
				newTags.add(tag);
			}
			photoTags.add(new Object[]{photo.getPhotoId(), tag.getTagId(), seq, seq});
			seq++;
		}
		if (newTags.size() > 0) {
			batchCreateTag(newTags);
		}
		LOG.debug("photoTags - {}", JSON.toJSONString(photoTags));
		batchAddOrUpdPhotoTag(photoTags);
		LOG.debug("delTag - {}", tagMap);
		batchDelPhotoTag(photo.getPhotoId(), tagMap.values());
	}
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	private void batchDelPhotoTag(long photoId, Collection<Long> values) {
		String sql = "DELETE FROM phl_photo_phl_tag WHERE photo_id = ? AND tag_id = ?";
		List<Object[]> args = new ArrayList<Object[]>();
		// One {photoId, tagId} delete per tag id left over from savePhotoTag; an empty collection
		// deletes nothing.
		for (long tagId : values) {
			args.add(new Object[] { photoId, tagId });
		}
		geliDao.getSimpleJdbcTemplate().batchUpdate(sql, args);
		
	}

	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	private void batchAddOrUpdPhotoTag(List<Object[]> photoTags) {
		// Rows are {photoId, tagId, seq, seq}; the fourth value replaces seq when the photo-tag
		// pair already exists.
		String sql = "INSERT INTO phl_photo_phl_tag (photo_id,tag_id,seq) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE seq = ?";
		geliDao.getSimpleJdbcTemplate().batchUpdate(sql, photoTags);
		
	}

	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void movePhotos(List<Photo> photos) {
		// The list order becomes the display order: the first photo gets seq 1, the next 2, and so
		// on, and only seq is written.
		int seq = 1;
		for (Photo photo : photos) {
			photo.setSeq(seq);
			geliDao.update(photo, "seq");
			seq++;
		}
	}
	
	/**
	 * 查询用户
	 * @param account
	 * @return
	 */
	public User findUserByAccount(String account){
		String sql="select user_id from phl_user where account = ?";
		return geliDao.findFirst(User.class, sql, account);
	}

	/**
	 * 获取作者创建的图集数量
	 * @param from
	 * @param to
	 * @param userId
	 * @param status
	 * @return
	 */
	public long getGroupCountByUser(Date from, Date to, long userId,String status){
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Both date bounds are exclusive; null dates and a null status are left out, while userId
		// is always applied.
		sqlBuilder.appendSql("select count(group_id) from phl_group ").appendSql("where 1 = 1 ");
		sqlBuilder.appendSql("and create_by = ").appendValue(userId);
		if(from != null){
			sqlBuilder.appendSql(" and create_at > ").appendValue(from);
		}
		if(to != null){
			sqlBuilder.appendSql(" and create_at < ").appendValue(to);
		}
		if(status != null){
			sqlBuilder.appendSql(" and status = ").appendValue(status);
		}
		return geliDao.count(sqlBuilder.getSqlExt(),sqlBuilder.getValuesExt());
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void updatePhotosName(List<Photo> photos) {
		for(Photo photo:photos){
			LOG.debug("log name: {}",photo.getName());
			geliDao.update(photo, "name");
		}
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void updatePhotosNameAndDesc(List<Photo> photos) {
		for(Photo photo:photos){
			LOG.debug("log name,desc: {};{}",photo.getName(),photo.getDescription());
			geliDao.update(photo, "name,description");
		}
	}
	
	/**
	 * 分页获取作者创建的图集
	 * @param from
	 * @param to
	 * @param user
	 * @param pageSize
	 * @param pageNo
	 * @return
	 */
	public Pager<Group> pagerGroupsByUser(Date from, Date to,User user,int pageSize,int pageNo){
		SqlBuilder sqlBuilder = new SqlBuilder();
		// A null user lists groups of every creator with a non-null create_by; pages are
		// PAGE_SIZE_25 long and sorted oldest first.
		sqlBuilder.appendSql("select group_id from phl_group ").appendSql("where create_by is not null ");
		if(null != user){
			sqlBuilder.appendSql(" and create_by = ").appendValue(user.getUserId());
		}	
		if(null != from){
			sqlBuilder.appendSql(" and create_at > ").appendValue(from);
		}
		if(null != to){
			sqlBuilder.appendSql(" and create_at < ").appendValue(to);
		}
		sqlBuilder.appendSql(" order by create_at");
		return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, PAGE_SIZE_25);
	}	
	/**
	 * 新增图集功能使用
	 * @param userId
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
    public Pager<Group> pagerGroupByUserId(long userId,int pageNo,int pageSize) {
    	SqlBuilder sqlBuilder = new SqlBuilder();
    	// Joins groups to phl_extra_function on group_id and keeps those whose extra-function row
    	// belongs to the user and whose group status is 0 or 1, newest first.
    	sqlBuilder.appendSql("select * from phl_group g,phl_extra_function ex where ex.user_id = ");
    	sqlBuilder.appendValue(userId);
    	sqlBuilder.appendSql(" and (g.status = 1 or g.status =0) and g.group_id = ex.group_id order by g.create_at desc");
    	LOG.debug("pagerGroupByUserId - {}; {}",sqlBuilder.getSql(), sqlBuilder.getValues());
    	return new Pager<Group>(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt(), pageNo, pageSize);
	}

    /**
     * 移除图片到回收站
     * @param photo
     */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void removePhoto(Photo photo) {
		// Soft delete: the group id is saved in original_group_id and the photo detached with
		// group 0, which is how findPhotoInTrash finds it by its former group.
		photo.setOriginalGroupId(photo.getGroupId());
		photo.setGroupId(0);
		geliDao.update(photo, "original_group_id,group_id");
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void batchRemovePhoto(List<Photo> photos) {
		for (Photo photo : photos) {
			removePhoto(photo);
		}
	}
	
	public List<Photo> findPhotoInTrash(long groupId) {
		String sql = "select photo_id from phl_photo where original_group_id = ?";
		return geliDao.list(Photo.class, sql, groupId);
	}

	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void restorePhotos(List<Photo> photos) {
		for (Photo photo : photos) {
			// Reverses removePhoto by moving the saved id back into group_id and clearing
			// original_group_id.
			photo.setGroupId(photo.getOriginalGroupId());
			photo.setOriginalGroupId(0);
			geliDao.update(photo, "group_id,original_group_id");
		}
	}

	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void destroyPhotos(List<Photo> photos) {
		for (Photo photo : photos) {
			// Deletes each photo row by id; unlike removePhoto this cannot be undone through
			// restorePhotos.
			geliDao.delete(photo, photo.getPhotoId());
		}
	}

	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void batchLockGroup(List<Group> groups) {
		for (Group group : groups) {
			lockGroup(group);
		}
	}

	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void batchPublishGroup(List<Group> groups) {
		for (Group group : groups) {
			// After publishing, each group also gets a focus row in category 41 when it sits under
			// category 19 and the application is onlinephotolib.
			publishGroup(group);
			autoFocusToClient(group);
		}
	}
    
    public List<Group> getGroupsByUser(Date from, Date to,User user){
    	SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("select group_id from phl_group ").appendSql("where create_by is not null ");
		if(null != user){
			sqlBuilder.appendSql(" and create_by = ").appendValue(user.getUserId());
		}	
		if(null != from){
			sqlBuilder.appendSql(" and create_at > ").appendValue(from);
		}
		if(null != to){
			sqlBuilder.appendSql(" and create_at < ").appendValue(to);
		}
		sqlBuilder.appendSql(" order by create_at");
		LOG.info("{}, {}",sqlBuilder.getSql(), sqlBuilder.getValues());
		return geliDao.list(Group.class, sqlBuilder.getSql(),sqlBuilder.getValues());
    }
    
    /**
	 * 查询组图的图片数
	 * @param groupIds
	 * @return
	 */
	public int getPhotoCntInGroups(Long[] groupIds) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		// appendValues expands the array into the IN list; the count uses the DAO from GeliUtils
		// rather than the inherited field.
		sqlBuilder.appendSql("select  count(1) from phl_photo where group_id in ");
		sqlBuilder.appendValues(groupIds);
		return GeliUtils.getDao().count(sqlBuilder.getSql(), sqlBuilder.getValues());
	}
    
    /**
	 * 获取分类下的组图按状态统计标签的图片量
	 * @param taglist
	 * @param cateList
	 * @return
	 */
	public List<Map<String, Object>> getPhotoCntByTag(String taglist, List<Long> cateList) {
		SqlBuilder sql = new SqlBuilder();
		// Counts photos whose tag value equals taglist exactly, across the given categories, with
		// one row per group status; each row map holds cnt, value and status.
		sql.appendSql("SELECT COUNT(1) cnt, t.value value,g.status FROM phl_photo p, phl_photo_phl_tag pt, phl_tag t,")
			.appendSql(" phl_group g, phl_category c WHERE p.photo_id=pt.photo_id AND pt.tag_id=t.tag_id AND")
			.appendSql(" g.group_id = p.group_id  AND c.category_id = g.category_id AND c.category_id in")
			.appendValues(cateList.toArray()).appendSql(" And t.value = ").appendValue(taglist)
			.appendSql(" GROUP BY g.status ");
		return geliDao.getSimpleJdbcTemplate().queryForList(sql.getSqlExt(), sql.getValuesExt());
	}
	   /**
     * 获取所有图片尺寸
     * @return
     */
    
	public List<PicSize> getAllPicSize() {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("select pic_size_id from phl_pic_size order by pic_size_id asc");
		return geliDao.list(PicSize.class, sqlBuilder.getSql(), sqlBuilder.getValues());
	}
    /**
     * 根据额外分类 参数 查询 （全文检索支持） 分页
     * @param query
     * @param tagValue
     * @param cateList
     * @param pageSize
     * @return
     */
    public Pager getQueryByTagC(String query, String tagValue, List<Long> cateList,int pageSize) {
		// Full-text and extra-tag queries, tag paging and tag publish, lock, import and export
		// from here on are forwarded to extraService unchanged.
		return extraService.getQueryByTagC(query,tagValue, cateList, pageSize);
	}

	public List<String> getQueryListTag(Pager pager) {
		return extraService.getQueryListTag(pager);
	}

	public List<String> getQueryByAllTagC(String query,String tagValue, List<Long> cateList) {
		return extraService.getQueryByAllTagC(query,tagValue, cateList);
	}

	public Pager getExtraTagByparenTag(long tid) {
		return extraService.getExtraTagByparenTag(tid);
	}

	public List getTagListByPager(Pager pager) {
		return extraService.getTagListByPager(pager);
	}

	public ExtraTag getExtraTag(long tid) {
		return extraService.getExtraTag(tid);
	}

	public ExtraFunction getNewTagByparent(long tid) {
		return extraService.getNewTagByparent(tid);
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void savaExtraTag(Map<String, String[]> params) {
		extraService.savaExtraTag(params);
	}

	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void updateExtraTag(Map<String, String[]> params) {
		extraService.updateExtraTag(params);
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void removeTag(long id) {
		extraService.removeTag(id);
	}

	public void publishTag(List<Long> id,long userid) {
		extraService.publishTag(id,userid);
	}

	public void lockTag(List<Long> id,long userid) {
		extraService.lockTag(id,userid);
		
	}
	
	
	public long getTagParentId(long tid) {
		return extraService.getTagParentId(tid);
	}

	public List getTagListByValue(String tagValue) {
		return extraService.getTagListByValue(tagValue);
	}

	public Pager getTagPagerByValue(String tagValue,int pageNo,int pageSize) {
		return extraService.getTagPagerByValue(tagValue,pageNo,pageSize);
	}

	
	public List findAllExtraTag() {
		return extraService.findAllExtraTag();
	}

	public List getExtraTagByCount(List<Long> idList, long extraTagId) {
		return extraService.getExtraTagByCount(idList, extraTagId);
	}

	@Transactional(propagation=Propagation.NOT_SUPPORTED)
	public Pager searchTag(long extraTagId, String tagValue, Date from,
			Date to, int status, int smallNum, int bigNum) {
		return extraService.searchTag(extraTagId,tagValue,from,to,status,smallNum,bigNum);
	}

	public ExtraFunction getExtraTagByValue(String tagValue) {
		return extraService.getExtraTagByValue(tagValue);
	}
	 
	public void importExtraTag(long parentId,long userId) throws AppException {
		extraService.importExtraTag(parentId,userId);
	}

	public void exportExtraTag(long extraTagId, String tagValue, Date from,
			Date to, int status) {
		extraService.exportExtraTag(extraTagId,tagValue,from,to,status);
	}

	public Pager pagerChildrenExtraTag(long parentExtraTagId, int pageNo,
			int pageSize) {
		return extraService.pagerChildrenExtraTag(parentExtraTagId,pageNo,pageSize);

	}

	/**
	 * 找出标签表中value重复的标签，返回其中最小的tagid及对应的value值
	 * @return tagid, value
	 */
	public List<Map<String, Object>> getRepeatTags() {
		// 最小的tagid及对应的相同的value
		SqlBuilder sql = new SqlBuilder();
		// Groups all tags by value and keeps values that occur more than once; each row map
		// carries keys tagid and value, the keys getBigRepTags reads.
		sql.appendSql("SELECT t1.tag_id as tagid, t1.value as value ")
		   .appendSql("FROM (SELECT * FROM phl_tag ORDER BY tag_id ASC) t1 ")
		   .appendSql(" GROUP BY  t1.VALUE HAVING COUNT(t1.VALUE) > 1 ORDER BY t1.tag_id ASC");
		return geliDao.getSimpleJdbcTemplate().queryForList(sql.getSqlExt(), new Object[]{});
	}

	/**根据查询的重复的列表，获取tagid不同的大量重复标签list
	 * @param repeatTags 存放最小的tagid和对应的重复value
	 * @return
	 */
	public List<Tag> getBigRepTags(List<Map<String, Object>> repeatTags) {
		List<Tag> bigRepTags = new ArrayList<Tag>();
		// For each duplicated value, selects every other tag with that value except the id the
		// repeat row carries. Example: value ids 3, 8, 9 with row tagid 3 yields tags 8 and 9.
		String sql  = " SELECT tag_id FROM phl_tag WHERE VALUE= ? AND tag_id != ?";
		for (Map<String, Object> tag : repeatTags) {
			List<Tag> listtag = geliDao.list(Tag.class, sql, new Object[]{tag.get("value") ,tag.get("tagid")});
			if(listtag == null || listtag.size() == 0){
				continue;
			}
			bigRepTags.addAll(listtag); 
		}
		return bigRepTags;
	}

	/** 根据tagid查询出图集列表
	 * @param tagId
	 * @return
	 */
	public List<Group> getGroupByTagId(long tagId) {
		String sql = " SELECT gt.group_id FROM phl_group_phl_tag gt ,phl_group g"+
				 " WHERE gt.tag_id = ? AND g.group_id = gt.group_id" ;
		return geliDao.list(Group.class, sql, new Object[]{tagId});
		
	}
	
	/*用小标签替换图集中的大标签，并更新图集*/
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void updateGroupTag(Group group,Tag stag,Tag btag) {
		/**根据大标签和图集ID，获取原来tag的seq*/
		String seqSql = "SELECT seq FROM phl_group_phl_tag WHERE group_id = ? AND tag_id = ?" ;
		// The group must already link btag; with no such row queryForLong has no value to return
		// and the call fails, rolling back the transaction.
		long seq = geliDao.getSimpleJdbcTemplate().queryForLong(seqSql, group.getGroupId(), btag.getTagId());
		List<Object[]> groupTags = new ArrayList<Object[]>();
		groupTags.add(new Object[]{group.getGroupId(), stag.getTagId(), seq, seq});
		List<Long> btagId = new ArrayList<Long>();
		btagId.add(btag.getTagId());
		// The small tag is upserted at the big tag's seq before the big tag's link is removed, so
		// the tag keeps its position; if the small tag was already linked its seq moves to that
		// position.
		batchAddOrUpdGroupTag(groupTags);
		batchDelGroupTag(group.getGroupId(), btagId);
		geliDao.update(group); 
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void deleteTag(List<Tag> tags) {
		for(Tag tag : tags) {
			geliDao.delete(tag, tag.getTagId());
		}
	}
	
	/**
	 * 查询出不规范图集
	 * @return
	 */
	public List<Group> getIrregularGroup(){
		// Finds groups linked to any tag whose value contains ';', '；' or '，', characters that the
		// tag-splitting regex treats as separators; DISTINCT lists each group once.
		String sql = "SELECT  DISTINCT gt.group_id FROM phl_group_phl_tag gt, phl_group g , "+
				" (SELECT t.tag_id FROM  phl_tag t WHERE t.value LIKE '%;%' OR t.value LIKE '%；%' OR t.value LIKE '%，%' ) t2  "
				+"WHERE  gt.tag_id = t2.tag_id AND gt.group_id = g.group_id";
		
		return geliDao.list(Group.class, sql, new Object[]{});
	}
	
	/**
	 * 查询不规范的图集标签id
	 * @return
	 */
	public List<Tag> getIrregularTagIds() {
		// The same separator test as getIrregularGroup, returning the offending tag ids
		// themselves.
		String sql = "select t.tag_id from phl_tag t where t.value like '%;%' OR t.value like '%；%' OR t.value like '%，%' ";
		return geliDao.list(Tag.class, sql, new Object[]{});
	}
	
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void updateGroupForTag(Group group) {
		group.setTag(group.getTag());
		saveGroupTag(group);
		geliDao.update(group);
	}
	
	/**
	 * 查询全部来源
	 * @return
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public List<String> findAllSource() {
		String sql = "select distinct source from phl_group where source is not null and source <> ''";
		// Returns each distinct non-empty group source as a string, read with
		// GeliDao.stringIdRowMapper.
		return geliDao.getSimpleJdbcTemplate().query(sql, GeliDao.stringIdRowMapper, new Object[]{});
	}

	/**图集创建，删除时同步其内容到产品库
	 */
	public boolean synsPush(Group group, int status) {
		// Runs only for a non-null group with a non-empty propstr2 when the application is
		// onlinephotolib; every other case returns false without any request.
		if(null != group && !"".equals(group.getPropstr2()) && group.getPropstr2() != null && Client.getApplication().equals("onlinephotolib")){
			SimpleHttpTemplate simpleHttpTemplate = EnvUtils.getEnv().getBean("simpleHttpTemplate", SimpleHttpTemplate.class);
			String url = EnvUtils.getEnv().getBean("productUrl", String.class);
			String result = null;
			JSONObject jsdata = new JSONObject();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			jsdata.put("articleId", group.getGroupId());
			// Only the text before the first comma of propstr2 is sent as productId; for "12,34"
			// that is "12".
			jsdata.put("productId", group.getPropstr2().split(",")[0]);
			jsdata.put("title", StringUtils.html2Text(group.getName()));
			jsdata.put("link", "http://picture.example/article_photo/"+group.getGroupId()+".html");
			// pubDate uses the group's creation time as "yyyy-MM-dd HH:mm:ss"; title and summary
			// are converted from HTML to text, and a missing description or first photo sends an
			// empty string.
			jsdata.put("pubDate", sdf.format(group.getCreateAt()));
			jsdata.put("summary",group.getGroupDesc() == null ? "":StringUtils.html2Text(group.getGroupDesc().getDescription()));
			jsdata.put("guidePicUrl",group.getFirstPhoto() == null ? "":group.getFirstPhoto().getSourceUrl());
			// Status 1 is sent as a create operation; any other status is sent as delete.
			jsdata.put("operation",status==1?"create":"delete");
			try {
				// The JSON is posted as a single form field "data=" with the body encoded in GBK.
				StringEntity reqEntity = new StringEntity("data=" + jsdata.toString(), "GBK");
				reqEntity.setContentType("application/x-www-form-urlencoded");
				result = simpleHttpTemplate.post(url, url, new ResponseExtractor<String>() {
					@Override
					public String extractData(HttpResponse response) throws IOException {
						// Only an HTTP 200 response body is read, also as GBK; any other status
						// yields null, which the check below treats as failure.
						if (response.getStatusLine().getStatusCode() == 200) { 
							return EntityUtils.toString(response.getEntity(), "GBK");
						}
						return null;
					}
				}, reqEntity);
				// Success is decided by the response body containing the text "success"; a null,
				// empty or other body returns false.
				if(null != result && !"".equals(result) && result.contains("success")){
					LOG.info("同步文章到产品库成功");
					return true;
				}else{
					LOG.info("同步文章到产品库失败");
					return false;
				}
			}catch(Exception e1) {
				e1.printStackTrace();
				LOG.info("同步文章到产品库失败");
				return false;
			}
		}
		return false;
	}
	
	
	
	/**
	 * 根据图集名称取出相关额外分类value
	 * @param groupName
	 * @return
	 */
	public  List<PcladyExtraTag> getRelativeExtraTagByGroupName(String groupName) {
		SqlBuilder sql = new SqlBuilder();
		// instr(groupName, value) > 0 matches extra tags whose value occurs anywhere inside the
		// group name, not the other way round.
		sql.appendSql("select extra_id from phl_extra_tag where extra_id > 0 and instr(").appendValue(groupName).appendSql(",value) > 0");
		List<PcladyExtraTag> list = null;
		// Query errors are printed and swallowed, so callers receive null instead of an empty
		// list.
		try {
			list = geliDao.list(PcladyExtraTag.class, sql.getSqlExt(), sql.getValuesExt());
		}catch(Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/*删除图集的全部焦点图*/
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void batchRemoveFocus(Group group) {
		// Same focus removal as the first step of destroyGroup, but the group row itself is kept.
		List<Focus> focusList = getGroupFocus(group.getGroupId());
		for (Focus focus : focusList) {
			removeFocus(focus);
		}
	}
	
	//分类19及其子分类下的图集复制到分类41 start
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public boolean synsToClient(Group group){
		// Acts only in onlinephotolib and only for a group in category 19 or whose category path
		// contains 19; any other group is left untouched.
		if(Client.getApplication().equals("onlinephotolib")){
			boolean isPhotoViewFlag = false;
			if(group.getCategoryId() == 19){
				isPhotoViewFlag = true;
			}else{  //检查上级分类中是否有分类19
				Category category = Category.getById(group.getCategoryId());
				List<Category> categoryList = category.getPath();
				for(Category cate:categoryList){
					if(cate.getCategoryId() == 19){
						isPhotoViewFlag = true;
						break;
					}
				}
			}
			if(!isPhotoViewFlag){
				return false;
			}
			//老组数据
			long old_groupId = group.getGroupId();
			long old_categoryId = group.getCategoryId();
			String tags = group.getTag(); //标签名称
			long[] tagIds = group.getTagIds(); //标签id
			List<Photo> photosList = group.getPhotos(); //图片列表
			// Requires the group to carry a GroupDesc, since its description is read directly;
			// tags, tag ids, photos and the description are saved before the group object is
			// changed below.
			String description = group.getGroupDesc().getDescription(); //组描述信息
			//构建新组
			group.setGroupId(0);
			group.setCategoryId(41);
			long new_groupId = createGroupReturn(group);
			Group new_group = Group.getById(new_groupId);
			//同步组标签
			new_group.setTag(tags);
			new_group.setTagIds(tagIds);
			//同步组描述
			new_group.setDescription(description);
			// Reloading the new group and running updateGroup on it writes the description and tag
			// links under the new id; the old tag ids only serve to match values, and unmatched
			// ones delete nothing under the new id.
			updateGroup(new_group);
			//同步图片列表  及标签
			for(Photo photo : photosList){
				long[] old_tagids = photo.getTagIds(); //先保存原图片的标签
				String tag  = photo.getTag();
				photo.setPhotoId(0);
				photo.setGroupId(new_groupId);
				long new_photoId = addPhotoReturn(photo);
				Photo new_photo = Photo.getById(new_photoId);
				new_photo.setTagIds(old_tagids);
				new_photo.setTag(tag);
				updatePhoto(new_photo);
			}
			//同步焦点图
			List<Focus> focusList = getGroupFocus(old_groupId);
			if(null != focusList && focusList.size() > 0){
				for(int i = 0;i<focusList.size();i++){
					Focus focus = focusList.get(i);
					focus.setFocusId(0);
					if(focus.getCategoryId() == old_categoryId){
						focus.setCategoryId(41);
					}
					focus.setUrl(focus.getUrl());
					focus.setGroupId(new_groupId);
					focus.setSeq(1);
					addGroupFocus(focus);
				}
			}else{
				//组对应的焦点图不存在时，在分类41下新建焦点图
				Focus focus =new Focus();
				focus.setCategoryId(41);
				focus.setGroupId(new_groupId);
				focus.setUrl(focus.getUrl());
				focus.setSeq(1);
				addGroupFocus(focus);
			}
		}
		
		return false;
	}
	
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public boolean autoFocusToClient(Group group){
		
		// Uses the same category 19 check as synsToClient, but adds a focus to the existing group
		// instead of copying it.
		if(Client.getApplication().equals("onlinephotolib")){
			boolean isPhotoViewFlag = false;
			if(group.getCategoryId() == 19){
				isPhotoViewFlag = true;
			}else{  //检查上级分类中是否有分类19
				Category category = Category.getById(group.getCategoryId());
				List<Category> categoryList = category.getPath();
				for(Category cate:categoryList){
					if(cate.getCategoryId() == 19){
						isPhotoViewFlag = true;
						break;
					}
				}
			}
			if(!isPhotoViewFlag){
				return false;
			}
			long groupId = group.getGroupId();
			boolean hasFocusFlag = false;
			// Scans the group's focus rows for one already in category 41, so repeated publishing
			// does not add a second one.
			List<Focus> focusList = getGroupFocus(groupId);
			if(null != focusList && focusList.size() > 0){
				for(int i = 0;i<focusList.size();i++){
					Focus focus = focusList.get(i);
					if(focus.getCategoryId() == 41){
						hasFocusFlag = true;
						break;
					}
				}
			}
			//若分类41下还没有该组图的焦点图，则添加
			if(null == focusList || focusList.size() == 0 || !hasFocusFlag){
				Focus focus =new Focus();
				focus.setCategoryId(41);
				focus.setGroupId(groupId);
				focus.setUrl(focus.getUrl());
				focus.setSeq(1);
				addGroupFocus(focus);
			}
			
		}
		return false;
	}
	
	//分类19及其子分类下的图集复制到分类41 end
	
	
	/**
	 * 根据字段更新对象
	 * @param entity
	 * @param fields
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void updateObjectByFields(Object entity, String fields) {
		// fields is a comma-separated column list in the same form as the other update calls here,
		// and only those columns are written.
		geliDao.update(entity, fields);
	}
	
	
	//计数器合并
	
	/**
	 * 合并总计数器
	 * @param args
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void mergeTotal(List<Object[]> args){
		// Each args row is {counterId, groupId, uv, uvIncrement}: a new key inserts uv, an
		// existing one adds the fourth value to uv and refreshes update_at.
		String sql = "insert into phl_counter (counter_id, group_id, uv, update_at)  values (?, ?, ?, now()) ON DUPLICATE KEY UPDATE uv = uv + ?, update_at = now() ";
		geliDao.getSimpleJdbcTemplate().batchUpdate(sql, args);
	}
	
	/**
	 * 合并日计数器
	 * @param args
	 */
	@Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void mergeDaily(List<Object[]> args){
		// Each args row is {dailyCounterId, groupId, countDate, uv, uvIncrement}; on a duplicate
		// key the fifth value is added to the stored uv.
		String sql = "insert into phl_daily_counter (daily_counter_id, group_id, count_date ,uv, update_at)  values (?, ?, ?, ?, now()) ON DUPLICATE KEY UPDATE uv = uv + ?, update_at = now()";
		geliDao.getSimpleJdbcTemplate().batchUpdate(sql, args);
	}
	
	public long getTotalMaxId(){
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql(" SELECT MAX(counter_id) FROM phl_counter ");
		// Spring's queryForLong maps a SQL NULL to 0, so an empty counter table yields 0;
		// getDailyMaxId works the same way.
		return GeliUtils.getDao().getSimpleJdbcTemplate().queryForLong(sqlBuilder.getSql(), sqlBuilder.getValues());
	}
	
	public long getDailyMaxId(){
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql(" SELECT MAX(daily_counter_id) FROM phl_daily_counter ");
		return GeliUtils.getDao().getSimpleJdbcTemplate().queryForLong(sqlBuilder.getSql(), sqlBuilder.getValues());
	}
	
	public DailyCounter getByGroupIdAndCountDate(long groupId, Date countDate){
		DailyCounter entity = null;
		try {
			// Takes at most one row; no match returns null.
			String sql = "SELECT daily_counter_id FROM phl_daily_counter where group_id = ? and count_date = ? limit 0, 1 ";
			List<DailyCounter> list = GeliUtils.getDao().list(DailyCounter.class, sql, new Object[] {groupId, countDate} );
			if(null != list && list.size() != 0){
				entity = list.get(0);
			}
			return entity;
		} catch (Exception e) {
			return entity;
		}
	}


	
}
