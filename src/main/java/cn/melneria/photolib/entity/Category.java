/*
 * Maps phl_category rows to a tree of categories and adds ways to move through it. getById loads
 * one row and turns a DataAccessException into null. getParent builds on getById, getChildren
 * queries by parent_id, getAllChildren recurses through getChildren, getPath climbs through
 * getParent, and getRoute extends getPath. None of these keep their results, so each call goes
 * back to the database once per node visited. The navigation getters are marked
 * @JSONField(serialize = false), so serializing a Category with fastjson does not walk the tree or
 * load the template and user.
 */
package cn.melneria.photolib.entity;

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

/**
 * 分类(栏目), 一棵以分类1为根的树<br>
 * 对应表phl_category; 回收站中的分类 parent_id = 0, original_parent_id 为原父分类
 */
@Entity(tableName = "phl_category")
public class Category {

	@Id
	@Column(name = "category_id")
	private long categoryId;
	@Column(name = "parent_id")
	private long parentId;
	@Column(name = "original_parent_id")
	private long originalParentId;
	private String name;
	private String code;
	private String title;
	private String keyword;
	private String description;
	/** 1 发布, 0 草稿, -1 暂扣/回收站 */
	private int status;
	private int seq;
	/** 分类下的信息数量 */
	private int counter;
	@Column(name = "default_template_id")
	private long defaultTemplateId;
	@Column(name = "html_template_id")
	private long htmlTemplateId;
	@Column(name = "create_by")
	private long createBy;
	@Column(name = "update_by")
	private long updateBy;
	@Column(name = "create_at")
	private Date createAt;
	@Column(name = "update_at")
	private Date updateAt;

	@Transient
	private long[] focusIds;

	/**
	 * Returns null instead of throwing when the DAO raises a DataAccessException, so a missing row
	 * and a database error look the same to the caller; other runtime exceptions still propagate.
	 */
	public static Category getById(long id) {
		try {
			return GeliUtils.getDao().find(Category.class, id);
		} catch (DataAccessException e) {
			return null;
		}
	}

	/** 父分类, 根分类(parent_id = 0)返回null */
	@JSONField(deserialize = false, serialize = false)
	public Category getParent() {
		// Any parentId of 0 or below gives null, so a recycle-bin category (parent_id 0) is
		// treated as a root and its path stops there.
		return parentId > 0 ? getById(parentId) : null;
	}

	/** 直接子分类, 按seq排序 */
	@JSONField(deserialize = false, serialize = false)
	public List<Category> getChildren() {
		// Orders by seq and then by id, so siblings with equal seq still come back in a fixed
		// order; for seq values 2, 1, 1 on ids 7, 8, 9 the result is 8, 9, 7.
		String sql = "select category_id from phl_category where parent_id = ? order by seq, category_id";
		return GeliUtils.getDao().list(Category.class, sql, categoryId);
	}

	/** 所有子孙分类(不含自己) */
	@JSONField(deserialize = false, serialize = false)
	public List<Category> getAllChildren() {
		List<Category> result = new ArrayList<Category>();
		// Depth-first, with each child followed directly by its whole subtree: for children A
		// (which has child A1) and B, the result is A, A1, B.
		for (Category child : getChildren()) {
			result.add(child);
			result.addAll(child.getAllChildren());
		}
		return result;
	}

	/** 从根开始的所有上级分类(不含自己) */
	@JSONField(deserialize = false, serialize = false)
	public List<Category> getPath() {
		List<Category> path = new ArrayList<Category>();
		for (Category c = getParent(); c != null; c = c.getParent()) {
			// Inserting at index 0 while climbing puts the root first: for category 5 under 3
			// under 1, the loop adds 3 and then puts 1 in front, giving [1, 3].
			path.add(0, c);
		}
		return path;
	}

	/** 从根到自己的路径(含自己) */
	@JSONField(deserialize = false, serialize = false)
	public List<Category> getRoute() {
		List<Category> route = getPath();
		// getPath builds a new list on each call, so adding this to it changes nothing shared; for
		// category 5 the route is [1, 3, 5].
		route.add(this);
		return route;
	}

	@JSONField(deserialize = false, serialize = false)
	public Template getTemplate() {
		// Uses defaultTemplateId; htmlTemplateId is not consulted here.
		return Template.getById(defaultTemplateId);
	}

	@JSONField(deserialize = false, serialize = false)
	public User getUpdateUser() {
		return User.getById(updateBy);
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public long getOriginalParentId() {
		return originalParentId;
	}

	public void setOriginalParentId(long originalParentId) {
		this.originalParentId = originalParentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public long getDefaultTemplateId() {
		return defaultTemplateId;
	}

	public void setDefaultTemplateId(long defaultTemplateId) {
		this.defaultTemplateId = defaultTemplateId;
	}

	public long getHtmlTemplateId() {
		return htmlTemplateId;
	}

	public void setHtmlTemplateId(long htmlTemplateId) {
		this.htmlTemplateId = htmlTemplateId;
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

	public void setFocusIds(long[] focusIds) {
		this.focusIds = focusIds;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Category {id:").append(categoryId);
		sb.append(", name:").append(name);
		sb.append(", parentId:").append(parentId);
		sb.append(", status:").append(status);
		sb.append(", seq:").append(seq).append("}");
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hashCode both depend only on categoryId, so two instances with the same id
		// are equal, including two unsaved ones with id 0.
		if (this == obj) return true;
		if (!(obj instanceof Category)) return false;
		return ((Category) obj).getCategoryId() == categoryId;
	}

	@Override
	public int hashCode() {
		return String.valueOf(categoryId).hashCode();
	}
}
