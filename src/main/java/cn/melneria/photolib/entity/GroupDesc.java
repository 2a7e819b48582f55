/*
 * Maps phl_group_desc, which stores a description text for a group linked through groupId.
 */
package cn.melneria.photolib.entity;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.Id;

/**
 * 套图描述<br>
 * 对应表phl_group_desc
 */
@Entity(tableName = "phl_group_desc")
public class GroupDesc {

	@Id
	@Column(name = "group_desc_id")
	private long groupDescId;
	/**
	 * Unlike Photo.getGroup, nothing here loads the group; groupId is kept only as a raw number.
	 */
	@Column(name = "group_id")
	private long groupId;
	private String description;

	public long getGroupDescId() {
		return groupDescId;
	}

	public void setGroupDescId(long groupDescId) {
		this.groupDescId = groupDescId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
