/*
 * Maps a row of phl_extra_tag to a tag that sits in a parent-child tree through parent_id and
 * belongs to a category. Plain getters and setters carry the columns; the remaining getters query
 * GeliUtils' DAO for the category, children, ancestors, users and a count of published groups
 * using the tag value. Those getters are excluded from JSON, so serializing a tag runs none of
 * their queries. Each method that calls the DAO catches DataAccessException and returns null, or 0
 * for the count, instead of throwing.
 */
package cn.melneria.photolib.pclady.entity;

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
import org.gelivable.dao.Transient;
import org.springframework.dao.DataAccessException;

@Entity(tableName = "phl_extra_tag")
public class PcladyExtraTag extends ExtraTag{
	
	/**
	 * Used as parent_id when listing this tag's own children.
	 */
	@Id
	@Column(name = "extra_id")
	private long extraTagId;//附加标签id
	
	@Column(name = "value")
	private String tagValue;//附加标签值
	
	/**
	 * -8 marks a root in getParent.
	 */
	@Column(name = "parent_id")
	private long parentId;//父节点id
	
	@Column(name = "category_id")
	private long categoryId;//类别id
	
	@Column(name = "create_at")
	private Date createAt;//创建时间
	
	@Column(name = "update_at")
	private Date updateAt;//修改时间
	
	@Column(name = "create_by")
	private long createBy;//创建人
	
	@Column(name = "update_by")
	private long updateBy;//修改人
	
	private String title;//标题
	
	/**
	 * Compared with 1 in the queries below to select published tags.
	 */
	private int status;
	
	/**
	 * Not stored in the table; holds a value only when set through its setter.
	 */
	@Transient
	private String categoryName;//类别名称
	
	public String getTitle() {
		return title;
	}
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
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public long getExtraTagId() {
		return extraTagId;
	}
	public void setExtraTagId(long extraTagId) {
		this.extraTagId = extraTagId;
	}
	public String getTagValue() {
		return tagValue;
	}
	public void setTagValue(String tagValue) {
		this.tagValue = tagValue;
	}
	public long getParentId() {
		return parentId;
	}
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
	public long getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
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
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	/**
	 * Logs the id and returns null when the lookup fails.
	 */
	public static PcladyExtraTag getById(long id) {
		try {
			return GeliUtils.getDao().find(PcladyExtraTag.class, id);
		} catch (DataAccessException e) {
			AppLog.LOG.error("not found PcladyExtraTag: {}", id);
			return null;
		}
	}
	
	@JSONField(deserialize = false, serialize = false)
	public Category getCategory() {
		try {
			return GeliUtils.getDao().find(Category.class, categoryId);
		} catch (DataAccessException e) {
			return null;
		}
	}
	
	@JSONField(deserialize = false, serialize = false)
	public List<PcladyExtraTag> getChildren() {
		try {
			// Lists children of every status by ascending id; getPubChildren is the same query
			// limited to status 1.
			String sql ="select extra_id from phl_extra_tag where parent_id = ? order by extra_id asc";
			return GeliUtils.getDao().list(PcladyExtraTag.class, sql, new Object[]{extraTagId});
		} catch (DataAccessException e) {
			return null;
		}
	}
	
	@JSONField(deserialize = false, serialize = false)
	public List<PcladyExtraTag> getPubChildren() {
		try {
			String sql ="select extra_id from phl_extra_tag where parent_id = ? and status = 1 order by extra_id asc";
			return GeliUtils.getDao().list(PcladyExtraTag.class, sql, new Object[]{extraTagId});
		} catch (DataAccessException e) {
			return null;
		}
	}
	
	@JSONField(deserialize = false, serialize = false)
	public List<PcladyExtraTag> getPath() {
		// Inserting each parent at index 0 orders ancestors root first and leaves out the tag
		// itself: for C under B under root A, the result is [A, B]. The loop ends when getParent
		// returns null.
		List<PcladyExtraTag> path = new ArrayList<PcladyExtraTag>();
		PcladyExtraTag parent = getParent();
		while (parent != null) {
			path.add(0, parent);
			parent = parent.getParent();
		}
		return path;
	}
	
	@JSONField(deserialize = false, serialize = false)
	public PcladyExtraTag getParent() {
		// Only -8 counts as having no parent; any other id, including 0, is looked up.
		if (parentId != -8) {//作为根节点的父级标签id
			try {
				return GeliUtils.getDao().find(PcladyExtraTag.class, parentId);
			} catch (DataAccessException e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	@JSONField(deserialize = false, serialize = false)
	public PcladyExtraTag getTopParent() {
		PcladyExtraTag tag = this;
		// Recurses while parentId is positive, so for A (parent -8) above B above C,
		// C.getTopParent goes through B and returns A.
		PcladyExtraTag parent = parentId > 0 ? getParent() : null;
		if (parent != null) {
			tag =  parent.getTopParent();
		}
		return tag;
	}

	@JSONField(deserialize = false, serialize = false)
	public List<PcladyExtraTag> getLeveTag(){
		try {
			// Lists published tags sharing this tag's parent, this tag included, capped at 14 by
			// id.
			String sql = "select extra_id from phl_extra_tag where parent_id = ? and status = 1 order by extra_id asc limit 14";
			return GeliUtils.getDao().list(PcladyExtraTag.class, sql, new Object[]{parentId});
		} catch (DataAccessException e) {
			return null;
		}
	}
	
	@JSONField(deserialize = false, serialize = false)
	public List<PcladyExtraTag> getRecommend(){
		try {
			// Same query as getLeveTag but keyed on this tag's own id, so it returns up to 14
			// published children.
			String sql = "select extra_id from phl_extra_tag where parent_id = ? and status = 1 order by extra_id asc limit 14";
			return GeliUtils.getDao().list(PcladyExtraTag.class, sql, new Object[]{extraTagId});
		} catch (DataAccessException e) {
			return null;
		}
	}
	
	@JSONField(deserialize = false, serialize = false)
	public long getGroupCount(){
		try{
			SqlBuilder sql = new SqlBuilder();
			// Matches tags by their value text, not by id, and counts only rows whose group and
			// category both have status 1.
			sql.appendSql("SELECT COUNT(1) FROM phl_tag t, phl_group_phl_tag gt, phl_group g, phl_category c WHERE ")
				.appendSql("t.tag_id = gt.tag_id AND gt.group_id = g.group_id AND c.category_id = g.category_id and c.status = ")
				.appendValue(1).appendSql(" AND g.status = ").appendValue(1)
				.appendSql(" AND t.value = ").appendValue(tagValue);
			
			return GeliUtils.getDao().count(sql.getSql(), sql.getValues());
		}catch(DataAccessException e){
			return 0;
		}
	}

	@JSONField(deserialize = false, serialize = false)
	public User getUpdateUser(){
		try {
			// Logs the stored user id and returns null when no User is found; getCreateUser does
			// the same for createBy.
			return GeliUtils.getDao().find(User.class, updateBy);
		} catch (DataAccessException e) {
			AppLog.LOG.error("not found User: {}", updateBy);
			return null;
		}
	}
	
	@JSONField(deserialize = false, serialize = false)
	public User getCreateUser(){
		try {
			return GeliUtils.getDao().find(User.class, createBy);
		} catch (DataAccessException e) {
			AppLog.LOG.error("not found User: {}", createBy);
			return null;
		}
	}
}
