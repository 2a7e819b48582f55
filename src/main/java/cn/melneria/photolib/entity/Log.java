/*
 * Holds one photo-set operation log entry as a row of phl_log, read and written through the
 * gelivable DAO annotations, with a getter and setter for each column. Related category, group and
 * user are not held as objects; only their numeric ids are stored, and the target accessors either
 * look the object up from the id or copy an object's id in.
 */
package cn.melneria.photolib.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.Id;

/**
 * 套图操作日志<br>
 * 对应表phl_log
 * 
 */
@Entity(tableName = "phl_log")
public class Log {
	
	@Id
	@Column(name="log_id")
	private long logId;
	private String action;
	private String detail;
	private String ip;
	@Column(name="user_id")
	private long userId;
	private Date time;
	/**
	 * The field and its column keep the spelling categroy_id, and the accessor names follow the
	 * field, so renaming it changes both the mapping and the public accessors.
	 */
	@Column(name="categroy_id")
	private long categroyId;
	@Column(name="group_id")
	private long groupId;
    @Column(name="photo_id")
	private long photoId;
	private String referer;

	public long getLogId() {
		return logId;
	}
	public void setLogId(long logId) {
		this.logId = logId;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
    public long getCategroyId() {
        return categroyId;
    }
    public void setCategroyId(long categroyId) {
        this.categroyId = categroyId;
    }
	public long getGroupId() {
		return groupId;
	}
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
    public long getPhotoId() {
        return photoId;
    }
    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }
	public String getReferer() {
		return referer;
	}
	public void setReferer(String referer) {
		this.referer = referer;
	}
	
	/**
	 * Looks up the category from categroyId on each call with no caching; fastjson skips it, so
	 * JSON output carries only the id and serializing triggers no lookup.
	 */
	@JSONField(deserialize = false, serialize = false)
	public Category getTargetCategory() {
		return Category.getById(categroyId);
	}

	@JSONField(deserialize = false, serialize = false)
	public void setTargetCategory(Category targetCategory) {
		this.categroyId = targetCategory.getCategoryId();
	}

	@JSONField(deserialize = false, serialize = false)
	public Group getTargetGroup() {
		return Group.getById(groupId);
	}

	/**
	 * Like setTargetCategory, this keeps only the group id, so later changes to the passed object
	 * are not tracked.
	 */
	@JSONField(deserialize = false, serialize = false)
	public void setTargetGroup(Group targetGroup) {
		this.groupId = targetGroup.getGroupId();
	}

	/**
	 * Resolves the user from userId on every call and is left out of JSON in both directions.
	 */
	@JSONField(deserialize = false, serialize = false)
	public User getUser() {
		return User.getById(userId);
	}
}
