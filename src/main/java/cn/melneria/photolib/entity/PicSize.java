/*
 * Maps phl_pic_size rows, each a named width and height with creator, updater and timestamps.
 * getById loads one row by id and turns a DataAccessException into null. Equality and hashing go
 * by picSizeId only, and toString prints just id, name and the two dimensions.
 */
package cn.melneria.photolib.entity;

import java.util.Date;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.springframework.dao.DataAccessException;

/**
 * 图片尺寸(上传时生成的额外缩略图)<br>
 * 对应表phl_pic_size
 */
@Entity(tableName = "phl_pic_size")
public class PicSize {

	@Id
	@Column(name = "pic_size_id")
	private long picSizeId;
	private String name;
	private int width;
	private int height;
	@Column(name = "create_by")
	private long createBy;
	@Column(name = "update_by")
	private long updateBy;
	@Column(name = "create_at")
	private Date createAt;
	@Column(name = "update_at")
	private Date updateAt;

	/**
	 * Returns null both for an unknown id and for a failed query, since the DataAccessException is
	 * caught here.
	 */
	public static PicSize getById(long id) {
		try {
			return GeliUtils.getDao().find(PicSize.class, id);
		} catch (DataAccessException e) {
			return null;
		}
	}

	public long getPicSizeId() {
		return picSizeId;
	}

	public void setPicSizeId(long picSizeId) {
		this.picSizeId = picSizeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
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

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PicSize {id:").append(picSizeId);
		sb.append(", name:").append(name);
		sb.append(", width:").append(width);
		sb.append(", height:").append(height).append("}");
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Compares ids only, so a size edited in memory still equals its stored row, and two
		// unsaved sizes with id 0 are equal.
		if (this == obj) return true;
		if (!(obj instanceof PicSize)) return false;
		return ((PicSize) obj).getPicSizeId() == picSizeId;
	}

	@Override
	public int hashCode() {
		// Hashes the decimal string of the id, which gives equal hashes for equal ids as equals
		// requires.
		return String.valueOf(picSizeId).hashCode();
	}
}
