/*
 * Maps one row of the photo-to-tag link table for the DAO layer: photoId and tagId together form
 * the key, and seq is stored as a plain field without an explicit column name.
 */
package cn.melneria.photolib.entity;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.Id;

/**
 * 图片与标签的关联<br>
 * 对应表phl_photo_phl_tag
 */
@Entity(tableName = "phl_photo_phl_tag")
public class PhotoTag {

	@Id
	@Column(name = "photo_id")
	private long photoId;
	@Id
	@Column(name = "tag_id")
	private long tagId;
	private int seq;

	public long getPhotoId() {
		return photoId;
	}

	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}

	public long getTagId() {
		return tagId;
	}

	public void setTagId(long tagId) {
		this.tagId = tagId;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}
}
