/*
 * Maps phl_tag, where each row pairs a tagId with its text value; it has plain getters and setters
 * and no lookup or logic.
 */
package cn.melneria.photolib.entity;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.Id;

/**
 * 标签<br>
 * 对应表phl_tag
 */
@Entity(tableName = "phl_tag")
public class Tag {

	@Id
	@Column(name = "tag_id")
	private long tagId;
	private String value;

	public long getTagId() {
		return tagId;
	}

	public void setTagId(long tagId) {
		this.tagId = tagId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
