/*
 * Service that reads and writes extra functions (table phl_extra_function) and the extra tag tree
 * (table phl_extra_tag) through GeliDao, and counts photos per tag value for photo groups and
 * categories. Tag rows carry a parent_id, where 0 marks a root, and a status: new and locked tags
 * get -1, and publishTag sets STATUS_NORMAL. Most queries select only extra_id and hand the SQL to
 * GeliDao.list or to a Pager, which loads the PchouseExtraTag entities. Tag strings on photos and
 * groups are split on commas and matched against tag rows with status 1 through
 * getExtraTagByValue.
 */
package cn.melneria.photolib.pchouse.service;

import cn.melneria.photolib.entity.ExtraFunction;
import cn.melneria.photolib.entity.ExtraTag;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.pchouse.entity.PchouseExtraFunction;
import cn.melneria.photolib.pchouse.entity.PchouseExtraTag;
import cn.melneria.photolib.service.ExtraService;
import cn.melneria.photolib.service.GaleryService;
import cn.melneria.photolib.util.Pager;
import cn.melneria.photolib.util.SqlBuilder;
import cn.melneria.photolib.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.gelivable.dao.GeliDao;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class PchouseExtraService extends ExtraService {
	final static Logger LOG = LoggerFactory.getLogger(PchouseExtraService.class);
	@Autowired
	protected GeliDao geliDao;
	@Autowired
	private GaleryService galeryService;
	
	@Override
	public List<PchouseExtraFunction> getAllExtra() {
		// Returns every function row, unfiltered and in database order.
		String sql = "select extra_function_id,tag_value,title from phl_extra_function";
		return geliDao.list(PchouseExtraFunction.class,sql);

	}
	@Override
	@Transactional(propagation=Propagation.REQUIRED,readOnly=false)
	public void saveExtraFunction(Map<String, String[]> params){
		// Each request parameter must be present, because [0] is read without a null check. A
		// missing or non-numeric id becomes 0, and the method then takes the create branch unless
		// a row with id 0 exists.
		String tagValue = params.get("tagValue")[0];
		String title = params.get("title")[0];
		long extra_id=NumberUtils.toLong(params.get("id")[0],0);
		PchouseExtraFunction extra = this.getExtraFunction(extra_id);
		if(extra==null){
			extra= new PchouseExtraFunction();
			extra.setTagValue(tagValue);
			// Only on create does an empty title fall back to the tag value; for example tagValue
			// "wedding" with title "" is stored with title "wedding". On update the title is
			// stored exactly as given, even when empty.
			if(!"".equals(title)){
				extra.setTitle(title);
			}else{
				extra.setTitle(tagValue);
			}
			geliDao.create(extra);
			LOG.debug("createExtra - {}", geliDao.object2String(extra));
		}else{
			extra.setTagValue(tagValue);
			extra.setTitle(title);
			geliDao.update(extra);
			LOG.debug("updateExtra - {}", geliDao.object2String(extra));
		}
	}
	
	@Override
	public PchouseExtraFunction getExtraFunction(long id){
		String sql = "select extra_function_id,tag_value,title from phl_extra_function where extra_function_id = ? limit 0,1";
		try {
			// The query has "limit 0,1", so the list holds at most one row, and an empty list
			// means no such id.
			List<PchouseExtraFunction> extraFunctionList = geliDao.list(PchouseExtraFunction.class, sql, id);
			if(extraFunctionList.isEmpty()){
				return null;
			}else{
				return extraFunctionList.get(0);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
			throw e;
		}
	}
	@Override
	@Transactional(propagation=Propagation.REQUIRED,readOnly=false)
	public void removeExtra(long extra_id){
		// The row is loaded first so it can be logged after deletion; delete still gets the id
		// passed in.
		PchouseExtraFunction extra =this.getExtraFunction(extra_id);
		geliDao.delete(extra,extra_id);
		LOG.debug("removeExtra - {}", geliDao.object2String(extra));
	}
	
	@Override
	public PchouseExtraFunction searchExtra(String tagValue){
	    String sql = "select extra_function_id, tag_value,title from phl_extra_function e where e.tag_value =  ?";
	    List<PchouseExtraFunction> extraList = geliDao.list(PchouseExtraFunction.class,sql,tagValue);
	    LOG.debug("searchExtra - {}; {}", sql, tagValue);
	    // If several rows share the tag value, the first one returned wins.
	    return extraList.size()>0? extraList.get(0):null;
	}
	
	@Override
	public Map<Long,Map<String,Object>> getPhotoCountByTag(List<String> taglist,List<Long> idList){
		//使用Map来保留Tag及统计好的数值
		Map<Long,Map<String,Object>> listMap = new LinkedHashMap<Long,Map<String,Object>>();
		List<Map<String,Object>> countList = null;
		Object key = null;
		// Builds one entry per tag string, keyed by its extra tag id and kept in input order by
		// the LinkedHashMap. Each value is a map with tagName, pcnt (status 1), dcnt (status -1),
		// ccnt (status 0) and acnt, their sum.
		for(String s : taglist){
			long pcnt=0;
			long dcnt=0;
			long ccnt=0;
			long acnt=0;
			// Each tag value must exist in phl_extra_tag, because get(0) is taken without checking
			// for an empty list. Two values with the same id overwrite each other's entry.
			long tagId = geliDao.list(PchouseExtraTag.class, "SELECT extra_id FROM phl_extra_tag where value = ?", s).get(0).getExtraTagId();
			Map<String,Object> countMap = new HashMap<String,Object>();
			countList = galeryService.getPhotoCntByTag(s,idList);
			if(countList!=null){
				for(Map<String,Object> m : countList){
					
					key = m.get("status");
					if(key.toString().equals("1"))pcnt=(Long) m.get("cnt");
					if(key.toString().equals("-1"))dcnt=(Long) m.get("cnt");
					if(key.toString().equals("0"))ccnt=(Long) m.get("cnt");
					// The sum is recomputed after every row, so it is the total of all three
					// counts once the loop ends. For rows 1→5, 0→2 and -1→1, the result is acnt 8.
					// Any other status value is ignored.
					acnt = pcnt+dcnt+ccnt;
				}
			}
			countMap.put("tagName", s);
			countMap.put("pcnt",pcnt);
			countMap.put("dcnt", dcnt);
			countMap.put("ccnt", ccnt);
			countMap.put("acnt", acnt);
			listMap.put(tagId, countMap);
		}
		
		return listMap;
	}
	@Override
	public Pager<PchouseExtraTag> getExtraTagByparenTag(long tagId) {
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("SELECT extra_id FROM phl_extra_tag WHERE parent_id = ").appendValue(tagId);
		LOG.debug("getExtraTagByparenTag - {}; {}", sql.getSql(), sql.getValues());
		// The pager always starts at page 1 with 20 rows per page.
		return new Pager<PchouseExtraTag>(sql.getSqlExt(), sql.getValuesExt(), 1, 20);
	}
	
	@Override
	//添加新的集锦Tag
	@Transactional(propagation=Propagation.REQUIRED,readOnly=false)
	public void savaExtraTag(Map<String, String[]> params) {
		PchouseExtraTag extraTag = new PchouseExtraTag();
		Date now = new Date(System.currentTimeMillis());
		// The parent id, tag value, title and userId parameters must all be present. A non-numeric
		// parentId or userId becomes 0, and parentId 0 makes the new tag a root.
		extraTag.setParentId(NumberUtils.toLong(params.get("parentId")[0])); // 父ID
		extraTag.setTagValue(params.get("tagValue")[0]); // TAG
		extraTag.setTitle(params.get("title")[0]); // 标题
		extraTag.setUpdateAt(now);// 更新时间
		extraTag.setCreateAt(now);// 创建时间
		extraTag.setCreateBy(NumberUtils.toLong(params.get("userId")[0]));// 创建人
		extraTag.setUpdateBy(NumberUtils.toLong(params.get("userId")[0]));// 更新人
		// New tags start in status -1, the same value lockTag sets, so they stay out of
		// getExtraTagByValue, which accepts only status 1, until publishTag runs.
		extraTag.setStatus(-1);
		geliDao.create(extraTag);
		LOG.debug("savaExtraTag - {}", geliDao.object2String(extraTag));
	}

	@Override
	//编辑新的INFO
	@Transactional(propagation=Propagation.REQUIRED,readOnly=false)
	public void updateExtraTag(Map<String, String[]> params) {
		// The id comes from the request. The parent id, status and creation fields are left as
		// they were.
		PchouseExtraTag extraTag = PchouseExtraTag.getById(NumberUtils.toLong(params.get("id")[0]));
		extraTag.setTagValue(params.get("tagValue")[0]);
		extraTag.setTitle(params.get("title")[0]); // 标题
		extraTag.setUpdateAt(new Date(System.currentTimeMillis()));// 更新时间
		extraTag.setUpdateBy(NumberUtils.toLong(params.get("userId")[0]));// 更新人
		geliDao.update(extraTag);
	}

	@Override
	//根据Pager获取Tag的List
	public List<PchouseExtraTag> getTagListByPager(Pager pager) {
		// Loads only the page the pager currently points to.
		return pager.getPage(pager.getPageNo(),PchouseExtraTag.class);
	}

	@Override
	public PchouseExtraTag getExtraTag(long tid) {
		return PchouseExtraTag.getById(tid);
	}

	@Override
	public ExtraFunction getNewTagByparent(long tid) {
		// Builds an unsaved tag with only its parent set, for example to prefill a form. Nothing
		// is written to the database.
		PchouseExtraTag extra = new PchouseExtraTag();
		extra.setParentId(tid);
		return extra;
	}

	@Override
	//删除任意集锦标签
	@Transactional(propagation=Propagation.REQUIRED,readOnly=false)
	public void  removeTag(long id){
		PchouseExtraTag extraTag = PchouseExtraTag.getById(id);
		geliDao.delete(extraTag,id);

	}

	@Override
	@Transactional(propagation=Propagation.REQUIRED,readOnly=false)
	public void publishTag(List<Long> ids, long userid) {
		// An empty list returns at once. A null list is not checked here, unlike in lockTag.
		if(ids.size() ==0 )return;
		for(long id:ids){
			// Each id is loaded and updated one at a time inside a single transaction, so a
			// failure on any id rolls back the ones already changed.
			PchouseExtraTag extraTag = PchouseExtraTag.getById(id);
			extraTag.setUpdateAt(new Date(System.currentTimeMillis()));
			extraTag.setUpdateBy(userid);
			extraTag.setStatus(ExtraTag.STATUS_NORMAL);
			geliDao.update(extraTag);
		}
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRED,readOnly=false)
	public void lockTag(List<Long> ids, long userid) {
		if(ids == null ||ids.size() ==0)return;
		for(long id:ids){
			PchouseExtraTag extraTag = PchouseExtraTag.getById(id);
			extraTag.setUpdateAt(new Date(System.currentTimeMillis()));
			extraTag.setUpdateBy(userid);
			extraTag.setStatus(-1);
			geliDao.update(extraTag);
		}
	}

	@Override
	public long getTagParentId(long id) {
		PchouseExtraTag extraTag = PchouseExtraTag.getById(id);
		return extraTag.getParentId();
	}

	@Override
	public List<PchouseExtraTag> getTagListByValue(String tagValue) {
		// The value is wrapped in % for a substring match. LIKE wildcards in the input are not
		// escaped, so "_" matches any single character.
		tagValue="%"+tagValue+"%";
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("SELECT extra_id FROM phl_extra_tag WHERE VALUE LIKE ").appendValue(tagValue) ;
		LOG.debug("getTagListByValue - {}; {}", sql.getSql(), sql.getValues());
		return geliDao.list(PchouseExtraTag.class,sql.getSqlExt(),sql.getValuesExt()); 
	}

	@Override
	public Pager<PchouseExtraTag> getTagPagerByValue(String tagValue, int pageNo,
			int pageSize) {
		tagValue="%"+tagValue+"%";
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("SELECT extra_id FROM phl_extra_tag WHERE VALUE LIKE ").appendValue(tagValue) ;
		LOG.debug("getTagPagerByValue - {}; {}", sql.getSql(), sql.getValues());	
		// Same filter as getTagListByValue, but paged with the page number and size given by the
		// caller.
		return new Pager<PchouseExtraTag>(sql.getSqlExt(), sql.getValuesExt(), pageNo, pageSize);
	}

	@Override
	public List<PchouseExtraTag> findAllExtraTag() {
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("select extra_id from phl_extra_tag order by value");
		LOG.debug("findAllTags - {}", sql.getSql());
		return geliDao.list(PchouseExtraTag.class, sql.getSqlExt());
	}

	@Override
	public List<PchouseExtraTag> getExtraTagByCount(List<Long> idList, long extraTagId) {
		SqlBuilder sql = new SqlBuilder();
		// The subquery counts photos per tag value within the given categories. The LEFT JOIN
		// keeps extra tags that no photo uses.
		sql.appendSql("SELECT e.extra_id  FROM phl_extra_tag e")
		.appendSql(" LEFT JOIN (SELECT t.value, COUNT(1) AS cnt FROM phl_photo p, phl_photo_phl_tag pt, phl_tag t, phl_group g,")
		.appendSql(" phl_category c WHERE p.photo_id = pt.photo_id AND pt.tag_id = t.tag_id AND g.group_id = p.group_id ")
		.appendSql(" AND g.category_id = c.category_id AND c.category_id IN").appendValues(idList.toArray())
		.appendSql(" GROUP BY t.tag_id) f ON e.value = f.value")
		.appendSql(" WHERE e.extra_id != 0 AND e.parent_id != 0 ");
		// When a tag id is given, the result is limited to one level of the tree. A tag with
		// children yields its children; a leaf yields its siblings under its parent.
		if(extraTagId != 0){
			sql.appendSql(" AND e.parent_id =");
			PchouseExtraTag extraTag = PchouseExtraTag.getById(extraTagId);
			if(extraTag.getChildren().size() != 0){
			  sql.appendValue(extraTagId);
			}else
			{
			  sql.appendValue(extraTag.getParentId());
			}
		}
		// The least-used tags come first, ties go to the newest id, and at most 20 rows are
		// returned.
		sql.appendSql(" ORDER BY f.cnt ASC, e.extra_id DESC LIMIT 0, 20");
		return geliDao.list(PchouseExtraTag.class,sql.getSqlExt(),sql.getValuesExt());
	}

	@Override
	//条件查询search页面
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public Pager<PchouseExtraTag> searchTag(long extraTagId, String tagValue, Date from,
			Date to, int status,int gnum,int lnum) {
		SqlBuilder sql = new SqlBuilder();
		// The always-true condition extra_id > 0 lets every optional filter below begin with AND.
		sql.appendSql("SELECT extra_id FROM phl_extra_tag WHERE extra_id > 0");
		
		if(extraTagId != 0){
			sql.appendSql(" AND extra_id =").appendValue(extraTagId);
		}
		
		if(StringUtils.isNotBlank(tagValue)){
			sql.appendSql(" AND value like").appendValue("%"+tagValue+"%");
		}
		if (from != null) {
			sql.appendSql(" AND update_at >=") ;
			sql.appendValue(from);        
		}
		if (to != null) {
			sql.appendSql(" AND update_at <=") ;
			sql.appendValue(to);
		}
		// STATUS_ALL turns off the status filter; any other value must match exactly.
		if(status!=ExtraTag.STATUS_ALL){
			sql.appendSql(" AND status = ").appendValue(status);
		}
		sql.appendSql(" ORDER BY update_at desc");
		// The caller gets page 1 with 20 rows.
		return new Pager<PchouseExtraTag>(sql.getSqlExt(), sql.getValuesExt(), 1, 20);
	}

	@Override
	public List<String> getQueryListTag(Pager pager) {
		List<String> querylist = new ArrayList<String>();
		List<PchouseExtraTag> tagList = pager.getPage(pager.getPageNo(),PchouseExtraTag.class);
		if(tagList!=null&&tagList.size()!=0){
			for(PchouseExtraTag t:tagList){
				// Only the tag values are kept, in page order; an empty or null page gives an
				// empty list.
				querylist.add(t.getTagValue());
			}
		}
		return querylist;
	}

	@Override
	public PchouseExtraTag getExtraTagByValue(String tagvalue) {
		String sql ="SELECT extra_id FROM phl_extra_tag where value = ? and status = ? ";
		// Only tags with status 1 match, so tags in status -1 are treated as unknown.
		List<PchouseExtraTag> tagList = geliDao.list(PchouseExtraTag.class, sql, tagvalue, 1);
		PchouseExtraTag extraTag = null;
		if(tagList!=null&&tagList.size()!=0){
			extraTag = tagList.get(0);
		}
		return extraTag;
	}
	
	public SqlBuilder getQueryByTagSql(String query,String tagValue,List<Long> cateList){
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("SELECT e.extra_id  FROM phl_extra_tag e")
		.appendSql(" LEFT JOIN (SELECT t.value, COUNT(1) AS cnt FROM phl_photo p, phl_photo_phl_tag pt, phl_tag t, phl_group g,")
		.appendSql(" phl_category c WHERE p.photo_id = pt.photo_id AND pt.tag_id = t.tag_id AND g.group_id = p.group_id");
		// When query is "2", only groups with status 1 are counted. Any non-blank query also sorts
		// by photo count, highest first, before ordering by id ascending. A blank query sorts by
		// id ascending only.
		if("2".equals(query))
		  sql.appendSql(" AND g.status = 1");
		// cateList is expanded into the IN list; the subquery groups by tag id, so each row's
		// count is the number of photos carrying that tag.
		sql.appendSql(" AND g.category_id = c.category_id AND c.category_id IN").appendValues(cateList.toArray())
		.appendSql(" GROUP BY t.tag_id) f ON e.value = f.value")
		.appendSql(" WHERE e.extra_id != 0 AND e.parent_id != 0");	
		if(StringUtils.isNotBlank(tagValue)){
			sql.appendSql(" AND e.value LIKE").appendValue("%"+tagValue+"%");		
		}
		sql.appendSql(" ORDER BY");
		if(StringUtils.isNotBlank(query)){
		  sql.appendSql(" f.cnt DESC,");
		}
		sql.appendSql(" e.extra_id ASC");
		return sql;
	}
	
	@Override
	public Pager<PchouseExtraTag> getQueryByTagC(String query,String tagValue, List<Long> cateList,int pageSize) {
		SqlBuilder sql = getQueryByTagSql(query, tagValue, cateList);
		// The pager starts at page 1 with the caller's page size.
		return new Pager<PchouseExtraTag>(sql.getSqlExt(),sql.getValuesExt(),1,pageSize);
	}
	@Override
	public List<String> getQueryByAllTagC(String query,String tagValue, List<Long> cateList) {
		SqlBuilder sql = getQueryByTagSql(query, tagValue, cateList);
		// Loads every matching tag without paging and returns just their values, in query order.
		List<PchouseExtraTag> tagList = geliDao.list(PchouseExtraTag.class,sql.getSqlExt(),sql.getValuesExt());
		List<String> valueList=new ArrayList<String>();
		if(tagList!=null&&tagList.size()!=0){
			for(PchouseExtraTag tag:tagList){
				valueList.add(tag.getTagValue());
			}
		}
		return valueList;
	}
	@Override
	public Map<Object,Map<String,Long>> getPhotoAndTag(List<Photo> photos) {
		String tagStr = null;
		Map<String,Long> map = null;
		Map<Object,Map<String,Long>> photoTagMap = new LinkedHashMap<Object, Map<String,Long>>();
		if(photos!=null&&photos.size()!=0){
			// Each photo object is the key, and its value comes from getParseTags; a photo whose
			// tag string is null maps to null.
			for(Photo photo:photos){
				map = new LinkedHashMap<String, Long>();
				tagStr= photo.getTag();
				map = getParseTags(tagStr);
				photoTagMap.put(photo, map);
			}
		}
		return photoTagMap;
	}
	@Override
	public Map<String,Long> getParseTags(String tagStr){
		Map<String,Long> map = null;
		if(tagStr!=null)
		{
			map = new LinkedHashMap<String, Long>();
			// The string is split on commas with no trimming. "a, b" therefore looks up "a" and "
			// b", and an empty string yields the single key "".
			String[] tags = tagStr.split(",");
			for(String tag:tags){
				try {
					PchouseExtraTag extraTag = getExtraTagByValue(tag);
					if(extraTag!=null){
						map.put(tag, extraTag.getExtraTagId());
					}else{
						// An unknown or unpublished value is still recorded, with a null id, so
						// callers see every tag from the string in order.
						map.put(tag, null);
					}
				} catch (Exception e) {
					// A failed lookup is printed and that tag is left out of the map; the
					// remaining tags are still parsed.
					e.printStackTrace();
				}
			}
		}	
		return map;
	}
	@Override
	public Map<Object,Map<String,Long>> getGroupAndTag(List<Group> groups) {
		String tagStr = null;
		Map<String,Long> map = null;
		Map<Object,Map<String,Long>> groupTagMap = new LinkedHashMap<Object, Map<String,Long>>();
		if(groups!=null&&groups.size()!=0){
			// Same per-item parsing as getPhotoAndTag, keyed by group object.
			for(Group group:groups){
				map = new LinkedHashMap<String, Long>();
				tagStr= group.getTag();
				map = getParseTags(tagStr);
				groupTagMap.put(group, map);
			}
		}
		return groupTagMap;
	}
	@Override
	public String getTitleByTagValue(String tag) {
		// Returns null for a blank tag or for a value with no tag in status 1.
		if(StringUtils.isNotBlank(tag)){
			PchouseExtraTag extraTag = getExtraTagByValue(tag);
			if(extraTag!=null)
			{
				return extraTag.getTitle();
			}
		}
		return null;
	}
	
	
	public List<Long> getExtraTagBy3Unpublish(List<Long> cateIds) {
		SqlBuilder sql = new SqlBuilder();
		// Finds extra tags in status -1 whose value is on more than 3 photos in the given
		// categories. The GROUP BY on the tag value gives one id per value.
		sql.appendSql("SELECT  e.extra_id FROM phl_photo p, phl_group g, phl_photo_phl_tag pt, phl_category c, phl_tag t,")
		.appendSql(" phl_extra_tag e WHERE p.group_id = g.group_id AND p.photo_id = pt.photo_id AND g.category_id = c.category_id")
		.appendSql(" AND t.tag_id = pt.tag_id AND t.VALUE = e.value AND c.category_id IN").appendValues(cateIds.toArray())
		.appendSql(" AND e.status = -1 AND e.extra_id > 0 GROUP BY t.VALUE HAVING COUNT(1) > 3");
		// Runs through the JDBC template with a row mapper that reads ids, so plain ids come back
		// instead of entities.
		List<Long> tagIds = geliDao.getSimpleJdbcTemplate().query(sql.getSql(), GeliDao.longIdRowMapper,sql.getValues());
		return tagIds;
	}
	
	public List<PchouseExtraTag> getExtraTagByStatus(int status){
		SqlBuilder sql = new SqlBuilder();
		// Every tag with the given status except id 0, sorted by id ascending.
		sql.appendSql("SELECT e.extra_id FROM phl_extra_tag e WHERE e.extra_id > 0 AND e.status = ").appendValue(status).appendSql(" ORDER BY extra_id asc");
		return geliDao.list(PchouseExtraTag.class,sql.getSqlExt(),sql.getValuesExt());
	}
	@Override
	public Pager<PchouseExtraTag> pagerChildrenExtraTag(long parentExtraTagId,int pageNo, int pageSize) {
		SqlBuilder sql = new SqlBuilder();
		// Returns the direct children of a parent, in id order, using the page number and size
		// given by the caller.
		sql.appendSql("select extra_id from phl_extra_tag where parent_id = ").appendValue(parentExtraTagId).appendSql(" order by extra_id asc");
		LOG.debug("pagerChildrenExtraTag - {}; {}", sql.getSqlExt(),sql.getValuesExt());
		return new Pager<PchouseExtraTag>(sql.getSqlExt(), sql.getValuesExt(), pageNo, pageSize);
	}
	
}
