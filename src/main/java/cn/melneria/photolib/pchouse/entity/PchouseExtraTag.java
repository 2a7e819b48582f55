/*
 * Maps one row of phl_extra_tag, a tag placed in a tree through parent_id. It adds lookups that
 * walk that tree and count photos carrying the tag's value. The navigation getters query the DAO
 * from GeliUtils on every call and keep nothing cached. DAO failures become null, or 0 for the
 * count, instead of exceptions, so callers must check the result. All these derived getters are
 * marked to be skipped by fastjson, so serializing a tag runs no queries and does not recurse
 * through the tree.
 */
package cn.melneria.photolib.pchouse.entity;

import cn.melneria.photolib.entity.Category;
import cn.melneria.photolib.entity.ExtraTag;
import cn.melneria.photolib.entity.User;
import cn.melneria.photolib.util.AppLog;
import cn.melneria.photolib.util.SqlBuilder;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.springframework.dao.DataAccessException;

@Entity(tableName = "phl_extra_tag")
public class PchouseExtraTag extends ExtraTag {

    @Id
    @Column(name = "extra_id")
    private long extraTagId;
    @Column(name = "value")
    private String tagValue;
    @Column(name = "parent_id")
    private long parentId;
    @Column(name = "create_at")
    private Date createAt;
    @Column(name = "update_at")
    private Date updateAt;
    @Column(name = "create_by")
    private long createBy;
    @Column(name = "update_by")
    private long updateBy;

    private String title;
    private int status;

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public long getCreateBy() {
        return createBy;
    }

    public void setCreateBy(long createBy) {
        this.createBy = createBy;
    }

    public long getUpdateBy() {
        return updateBy;
    }

    public void setUpdateBy(long updateBy) {
        this.updateBy = updateBy;
    }

    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * On a DAO failure the id is logged and null returned instead of the exception.
     */
    public static PchouseExtraTag getById(long id) {
        try {
            return GeliUtils.getDao().find(PchouseExtraTag.class, id);
        } catch (DataAccessException e) {
            AppLog.LOG.error("not found PchouseExtraTag: {}", id);
            return null;
        }
    }

    @JSONField(deserialize = false, serialize = false)
    public List<PchouseExtraTag> getChildren() {
        try {
            // Children come back in ascending extra_id order; a DAO failure yields null rather
            // than an empty list.
            String sql = "select extra_id from phl_extra_tag where parent_id = ? order by extra_id asc";
            return GeliUtils.getDao().list(PchouseExtraTag.class, sql, new Object[] { extraTagId });
        } catch (DataAccessException e) {
            return null;
        }

    }

    @JSONField(deserialize = false, serialize = false)
    public List<PchouseExtraTag> getPubChildren() {
        try {
            // Same query as getChildren, keeping only rows with status = 1.
            String sql = "select extra_id from phl_extra_tag where parent_id = ? and status = 1 order by extra_id asc";
            return GeliUtils.getDao().list(PchouseExtraTag.class, sql, new Object[] { extraTagId });
        } catch (DataAccessException e) {
            return null;
        }

    }

    @JSONField(deserialize = false, serialize = false)
    public List<PchouseExtraTag> getPath() {
        // Built root-first: each ancestor is inserted at index 0, so a tag under B, itself under
        // A, gives [A, B]. The tag itself is never included, and the loop ends once getParent
        // returns null.
        List<PchouseExtraTag> path = new ArrayList<PchouseExtraTag>();
        PchouseExtraTag parent = getParent();

        while (parent != null) {
            path.add(0, parent);
            parent = parent.getParent();
        }
        return path;
    }

    @JSONField(deserialize = false, serialize = false)
    public PchouseExtraTag getParent() {
        // 顶级分类
        if (parentId == -8) {
            return null;
        } else {
            try {
                // Any parentId other than -8, including 0, is looked up; a DAO failure returns
                // null, which also ends getPath's loop.
                return GeliUtils.getDao().find(PchouseExtraTag.class, parentId);
            } catch (DataAccessException e) {
                return null;
            }
        }
    }

    @JSONField(deserialize = false, serialize = false)
    public PchouseExtraTag getTopParent() {
        PchouseExtraTag tag = this;
        // Recursion goes upward only while parentId is positive and the parent lookup returns a
        // tag, so a tag failing either check returns itself.
        PchouseExtraTag parent = parentId > 0 ? this.getParent() : null;
        if (parent != null) {
            tag = parent.getTopParent();
        }
        return tag;

    }

    @Override
    public String getTagValue() {
        return tagValue;
    }

    @Override
    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    @Override
    public long getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public Date getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(Date updateAt) {
        this.updateAt = updateAt;
    }

    @JSONField(deserialize = false, serialize = false)
    public User getUpdateUser() {
        try {
            // Resolves updateBy against the User entity, logging and returning null on failure;
            // getCreateUser does the same with createBy.
            return GeliUtils.getDao().find(User.class, updateBy);
        } catch (DataAccessException e) {
            AppLog.LOG.error("not found User: {}", updateBy);
            return null;
        }

    }

    @JSONField(deserialize = false, serialize = false)
    public User getCreateUser() {
        try {
            return GeliUtils.getDao().find(User.class, createBy);
        } catch (DataAccessException e) {
            AppLog.LOG.error("not found User: {}", createBy);
            return null;
        }

    }

    @JSONField(deserialize = false, serialize = false) 
    public List<PchouseExtraTag> getLeveTag() {
        try {
            // Queries by this tag's parentId rather than its own id, so it returns up to 14
            // published siblings, this tag included when it is published.
            String sql = "select extra_id from phl_extra_tag where parent_id = ? and status = 1 order by extra_id asc limit 14";
            return GeliUtils.getDao().list(PchouseExtraTag.class, sql, new Object[] {parentId});
        } catch (DataAccessException e) {
            return null;
        }
    }

    @JSONField(deserialize = false, serialize = false)
    public List<PchouseExtraTag> getRecommend() {
        try {
            // Up to 14 published children of this tag in extra_id order, the same filter as
            // getPubChildren with a limit.
            String sql = "select extra_id from phl_extra_tag where parent_id = ? and status = 1  order by extra_id asc limit 14";
            return GeliUtils.getDao().list(PchouseExtraTag.class, sql, new Object[] { extraTagId });
        } catch (DataAccessException e) {
            return null;
        }
    }

    /**
     * 获取某一节点的图片总数
     */
    @JSONField(deserialize = false, serialize = false)
    public long getPhotoCount() {
        try {
            // The category id is fixed, so the count covers that category's descendants whatever
            // the tag's own place in the tree.
            Category cate = Category.getById(897);
            List<Long> idList = new ArrayList<Long>();
            List<Category> list = cate.getAllChildren();
            // Only the categories returned by getAllChildren go into idList; the fixed category
            // itself is not added.
            if (list != null && list.size() > 0) {
                for (Category c : list) {
                    idList.add(c.getCategoryId());
                }
            }

            SqlBuilder sql = new SqlBuilder();
            // Counts photo-tag links in groups of those categories whose tag value equals
            // tagValue. The ids and the value are collected by appendValues/appendValue and passed
            // separately through getValues().
            sql.appendSql("SELECT COUNT(1)  FROM phl_photo p , phl_photo_phl_tag pt , phl_tag t, phl_group g")
            .appendSql(" WHERE p.photo_id=pt.photo_id AND pt.tag_id=t.tag_id AND g.group_id = p.group_id AND g.group_Id in")
            .appendSql(" (select group_id from phl_group where category_id in ")
            .appendValues(idList.toArray())
            .appendSql(") And t.value = ")
            .appendValue(tagValue)
            .appendSql(" Group by t.value");
            
            return GeliUtils.getDao().count(sql.getSql(), sql.getValues());
        } catch (DataAccessException e) {
            // A DAO failure yields 0, which looks the same as no matching photos.
            return 0;
        }
    }
    
	@Override
	public long getExtraTagId() {
		return extraTagId;
	}
	@Override
	public void setExtraTagId(long extraTagId) {
		this.extraTagId = extraTagId;
	};
}
