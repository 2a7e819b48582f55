/*
 * Maintains category rows in phl_category through geliDao: bulk column updates, creation, hard
 * deletes, and a trash cycle in which removeCategory parks a category under parent 0 while keeping
 * its old parent in original_parent_id, and restoreCategory puts it back. Subtree expansion runs
 * getCategoryIdsByParent, then getAllChildren, then getAllCategoryChildren. It follows both
 * parent_id and original_parent_id, so subcategories in the trash stay inside the tree. The report
 * methods feed those ids into grouped count and pv/ip/uv sum queries. They write the results into
 * a map the caller supplies, under keys that begin with the category id.
 */
package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.Category;
import cn.melneria.photolib.entity.Focus;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.util.SqlBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gelivable.dao.GeliUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class CategoryService extends AbstractService {

    /**
     * Writes only the parent_id column of each category, so moving categories leaves their other
     * fields as stored; the whole list is handled in one transaction.
     */
    @Transactional
    public void updateCategorys(List<Category> categorys) {
        for (Category category : categorys) {
            geliDao.update(category, "parent_id");
        }
    }

    /**
     * Writes status, update_by and update_at exactly as the caller set them on each object; unlike
     * publish, nothing here stamps the current time.
     */
    @Transactional
    public void updateCategoryStatus(List<Category> categorys) {
        for (Category category : categorys) {
            geliDao.update(category, "status,update_by,update_at");
        }
    }


    /**
     * 功能 更新应用序
     */
    @Transactional
    public void updateCategorySeq(List<Category> categorys) {
        // The caller assigns the seq values here; compare updateCategory(List), which derives seq
        // from list position instead.
        for (Category category : categorys) {
            geliDao.update(category, "seq,update_by,update_at");
        }
    }

    /**
     * 物理删除该分类
     */
    @Transactional
    public void deleteCategory(Category category) {
        geliDao.delete(category, category.getCategoryId());
    }

    ///--------------------------------------- 分类操作方法 ---------------------------------------/

    /**
     * 更新分类
     *
     * @param cate
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void updateCategory(Category cate) {
        // update_at is stamped before the partial update; create_at and parent_id are not in the
        // column list, so they keep their stored values.
        Date now = new Date(System.currentTimeMillis());
        cate.setUpdateAt(now);
        LOG.info("updateCategory - {}", geliDao.object2String(cate));
        geliDao.update(cate, "status,update_at,update_by,code,name,title,keyword,description,defaultTemplateId,htmlTemplateId,counter");
    }

    /**
     * 更新应用序
     */
    @Transactional
    public void updateCategory(List<Category> categorys) {
        // Seq comes from list position, starting at 0: a list of three categories is written as 0,
        // 1, 2 in iteration order, whatever seq values they carried before.
        int i = 0;
        for (Category category : categorys) {
            category.setSeq(i);
            geliDao.update(category, "seq");
            ++i;
        }
    }

    /**
     * 创建分类
     *
     * @param cate
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void createCategory(Category cate) {
        // create_at and update_at share the same instant, so a new row starts with equal
        // timestamps.
        Date now = new Date(System.currentTimeMillis());
        cate.setCreateAt(now);
        cate.setUpdateAt(now);
        geliDao.create(cate);
        LOG.debug("createCategory - {}", geliDao.object2String(cate));
    }

    /**
     * 回收站中原父分类为 cateId 的分类.
     *
     * @param cateId
     * @return
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public List<Category> findCategoryInTrash(long cateId) {
        // Filters on original_parent_id only, which removeCategory sets, so the result is the
        // trashed categories whose parent before removal was cateId.
        String sql = "select category_id from phl_category where original_parent_id = ?";
        return geliDao.list(Category.class, sql, cateId);
    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public List<Category> findAllCategory() {
        String sql = "select category_id from phl_category ";
        return geliDao.list(Category.class, sql);
    }


    /**
     * 回收站功能. 移除分类
     *
     * @param category
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void removeCategory(Category category) {

        // The current parent must be copied into original_parent_id before parent_id is zeroed, or
        // restoreCategory would have nothing to return to; for example, parent 5 becomes parent 0,
        // original 5, status -1.
        category.setOriginalParentId(category.getParentId());
        category.setParentId(0L);
        category.setStatus(-1);

        geliDao.update(category, "parent_id,original_parent_id,status");

    }

    /**
     * 回收站功能. 还原分类
     *
     * @param category
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void restoreCategory(Category category) {

        // Reverses removeCategory: parent 0, original 5, status -1 becomes parent 5, original 0,
        // status 1; status is set to 1 whatever it was before removal.
        category.setParentId(category.getOriginalParentId());
        category.setOriginalParentId(0L);
        category.setStatus(1);

        geliDao.update(category, "parent_id,original_parent_id,status");

    }

    /**
     * 回收站功能. 删除分类
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void destroyCategory(Category category) {

        // Hard delete by id, unlike removeCategory, which only moves the row to the trash.
        geliDao.delete(category, category.getCategoryId());
        LOG.debug("deleteCategory - {}", category.getName());

    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void removeFocus(Focus focus) {
        geliDao.delete(focus, focus.getFocusId());
        LOG.debug("delete focus - {}", focus.getFocusId());
    }

    /**
     * 加载根分类 (ID 为 1).
     *
     * @return
     */
    public Category loadRootCategory() {
        // Loads category id 1 through the DAO returned by GeliUtils rather than the injected
        // geliDao field.
        return GeliUtils.getDao().find(Category.class, 1);
    }

    public static int i = 1;

    /**
     * 按状态统计指定分类下的图组数量.
     */
    public List<Map<String, Object>> findGroupCountByCategory(Object[] categoryIds) {

        SqlBuilder sqlBuilder = new SqlBuilder();

        // Groups by status so the result has one row per status, with keys cnt and status, which
        // report4CategoryMapHandle reads; categoryIds are appended as bound values for the IN
        // list.
        sqlBuilder.appendSql("select count(1) cnt,status").
                appendSql(" from phl_group where ").
                appendSql("category_id in ").appendValues(categoryIds).
                appendSql("group by status order by status desc");

        return geliDao.getSimpleJdbcTemplate().queryForList(sqlBuilder.getSqlExt(), sqlBuilder.getValuesExt());

    }

    /**
     * 所有子分类ID,包括自身.
     *
     * @param cateId
     * @return
     */
    public List<Long> getCategoryIdsByParent(Long cateId) {
        // The starting id goes in first, then descendants depth first: root 10 with children 11
        // and 12, where 11 has child 13, gives 10, 11, 13, 12 if the query returns 11 before 12.
        List<Long> categoryIdList = new ArrayList<Long>();
        categoryIdList.add(cateId);
        getAllChildren(cateId, categoryIdList);
        return categoryIdList;
    }

    public void getAllChildren(long categoryId, List<Long> categoryIdList) {

        // A child is any row whose parent_id or original_parent_id equals the id, so trashed
        // subcategories are included; the count query uses the same predicate and only skips the
        // recursive call for leaves.
        List<Long> childrenIds = getAllCategoryChildren(categoryId);
        for (long cateId : childrenIds) {
            categoryIdList.add(cateId);
            int count = geliDao.count("select count(1) from phl_category " +
                    "where original_parent_id = ? or parent_id = ?", cateId, cateId);
            if (count > 0) {
                getAllChildren(cateId, categoryIdList);
            }
        }
    }

    public List<Long> getAllCategoryChildren(long categoryId) {

        String sql = "select category_id from phl_category " +
                "where original_parent_id = ? or parent_id = ?";

        return getIdList(sql, categoryId, categoryId);
    }

    /**
     * 原属于指定分类、现位于回收站的图组.
     */
    public List<Group> findAllGroupInTrash(Object[] categoryIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Matches on original_category_id, so it returns the groups that were moved out of these
        // categories into the trash.
        sqlBuilder.appendSql("select group_id from phl_group where original_category_id in");
        sqlBuilder.appendValues(categoryIds);
        LOG.debug("findAllGroupInTrash -- {}; {}", sqlBuilder.getSql(), sqlBuilder.getValues());
        return geliDao.list(Group.class, sqlBuilder.getSql(), sqlBuilder.getValues());
    }

    /**
     * 统计分类(含子分类)下各状态图组数量, 写入 map.
     */
    public HashMap<String, Long> report4CategoryMapHandle(HashMap<String, Long> map, Long cateId) {
        Object[] categoryIds = getCategoryIdsByParent(cateId).toArray();

        long draftCount = 0;//草稿
        long publishCount = 0;//已发布
        long lockCount = 0;//已锁定

        // The trash figure is the size of the loaded group list rather than a count query.
        long trashCount = findAllGroupInTrash(categoryIds).size();//回收站

        List<Map<String, Object>> countList = findGroupCountByCategory(categoryIds);

        // Status is compared as text, so the numeric type of the column does not matter; rows
        // whose status is not 0, 1 or -1 are ignored, a null cnt adds nothing, and cnt is cast to
        // Long.
        for (Map item : countList) {
            if (item.get("status").toString().equals("0") && null != item.get("cnt")) {
                draftCount += (Long) item.get("cnt");
            }
            if (item.get("status").toString().equals("1") && null != item.get("cnt")) {
                publishCount += (Long) item.get("cnt");
            }
            if (item.get("status").toString().equals("-1") && null != item.get("cnt")) {
                lockCount += (Long) item.get("cnt");
            }
        }

        // For cateId 7 with rows (status 1, cnt 5) and (status 0, cnt 2) and 3 trashed groups, the
        // map gets "7"=2, "7publish"=5, "7lock"=0, "7trash"=3 and "7all"=10; the same map is
        // returned, so calls for several categories can fill one map.
        map.put(cateId + "", draftCount);
        map.put(cateId + "publish", publishCount);
        map.put(cateId + "lock", lockCount);
        map.put(cateId + "trash", trashCount);
        map.put(cateId + "all", draftCount + publishCount + lockCount + trashCount);


        return map;
    }

    /**
     * 分类(含子分类)下图组的 pv/ip/uv 合计.
     */
    public Map<String, Object> getPVAndIPByCategory(long cateId) {

        SqlBuilder sqlBuilder = new SqlBuilder();
        Object[] categoryIds = getCategoryIdsByParent(cateId).toArray();
        // Sums pv, ip and uv over counter rows whose group lies in the subtree; an aggregate
        // without GROUP BY yields one row, which get(0) takes.
        sqlBuilder.appendSql("select sum(a.pv) spv,sum(a.ip) sip ,sum(a.uv) suv").
                appendSql(" from phl_counter a where exists ( select 1 from phl_group b where a.group_id = b.group_id and b.category_id in ").
                appendValues(categoryIds).
                appendSql(")");
        return geliDao.getSimpleJdbcTemplate().queryForList(sqlBuilder.getSql(), categoryIds).get(0);
    }

    /**
     * 将分类的 pv/ip/uv 合计写入 map, 无数据时为 0.
     */
    public HashMap<String, Long> report4CounterMapHandle(HashMap<String, Long> map, Long cateId) {

        BigDecimal dta;
        Map<String, Object> counterItem = getPVAndIPByCategory(cateId);

        // A sum over no rows is SQL NULL, so a missing value becomes 0; sums are read as
        // BigDecimal, and longValue drops any fractional part. For cateId 7 the keys are "7pv",
        // "7ip" and "7uv".
        if (null != counterItem.get("spv")) {

            dta = (BigDecimal) counterItem.get("spv");
            long longPV = dta.longValue();

            map.put(cateId + "pv", longPV);


        } else {
            map.put(cateId + "pv", 0L);
        }

        if (null != counterItem.get("sip")) {

            dta = (BigDecimal) counterItem.get("sip");
            long longIP = dta.longValue();

            map.put(cateId + "ip", longIP);


        } else {
            map.put(cateId + "ip", 0L);
        }


        if (null != counterItem.get("suv")) {

            dta = (BigDecimal) counterItem.get("suv");
            long longUV = dta.longValue();

            map.put(cateId + "uv", longUV);


        } else {
            map.put(cateId + "uv", 0L);
        }


        return map;
    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void publish(Category category) {
        // Sets status 1 and stamps update_at; update_by is written with whatever value the object
        // already holds.
        Date now = new Date(System.currentTimeMillis());
        category.setStatus(1);
        category.setUpdateAt(now);
        geliDao.update(category, "status,update_by,update_at");

    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void publishChildren(long parentId) {
        // Only direct children whose status is not 1 are published; grandchildren are not visited.
        String sql = "select category_id from phl_category where parent_id = ? and status <> ?";
        List<Category> categorys = geliDao.list(Category.class, sql, parentId, 1);
        for (Category cate : categorys) {
            publish(cate);
        }
    }

    /**
     * 按名称查找分类, pCategoryId 大于 0 时限定父分类.
     */
    public Category findCategroyByName(String name, long pCategoryId) {
        // When pCategoryId is 0 or below, the name is matched under any parent; if several rows
        // match, the first returned is used, and null means no match.
        String sql = "select category_id from phl_category where name = ? ";
        List<Category> categorys = null;
        if (pCategoryId > 0) {
            sql += " and parent_id = ?";
            categorys = geliDao.list(Category.class, sql, name, pCategoryId);
        } else {
            categorys = geliDao.list(Category.class, sql, name);
        }
        if (null != categorys && categorys.size() > 0) {
            return categorys.get(0);
        }
        return null;
    }
}
