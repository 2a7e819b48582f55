/*
 * Maps phl_photo rows to photos and carries extra in-memory data alongside them. Persisted fields
 * sit next to @Transient ones (tag, tagIds, normalUrl, thumbUrl, wapUrl and extras), which other
 * code fills and reads through the setters and getters. getById returns null on a
 * DataAccessException, and getGroup loads the owning group by groupId on each call. Equality and
 * hashing go by photoId only.
 */
package cn.melneria.photolib.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.gelivable.dao.Transient;
import org.springframework.dao.DataAccessException;

/**
 * 图片<br>
 * 对应表phl_photo
 */
@Entity(tableName = "phl_photo")
public class Photo {

	@Id
	@Column(name = "photo_id")
	private long photoId;
	@Column(name = "group_id")
	private long groupId;
	@Column(name = "original_group_id")
	private long originalGroupId;
	private String name;
	private String description;
	private String link;
	/** 原图地址 */
	private String url;
	private int seq;
	private long width;
	private int height;
	@Column(name = "file_size")
	private int fileSize;

	@Transient
	private String tag;
	@Transient
	private long[] tagIds;
	@Transient
	private String normalUrl;
	@Transient
	private String thumbUrl;
	@Transient
	private String wapUrl;
	/** 上传时的额外尺寸图片, 由GaleryService.addPhoto保存 */
	@Transient
	private List<PicFile> extras;

	/**
	 * The DataAccessException is turned into null, so a missing photo and a failed query both give
	 * null.
	 */
	public static Photo getById(long id) {
		try {
			return GeliUtils.getDao().find(Photo.class, id);
		} catch (DataAccessException e) {
			return null;
		}
	}

	@JSONField(deserialize = false, serialize = false)
	public Group getGroup() {
		return Group.getById(groupId);
	}

	/** 原图地址 */
	@JSONField(deserialize = false, serialize = false)
	public String getSourceUrl() {
		// Returns the same url as getUrl; excluding it from JSON keeps that value from appearing
		// twice under two names.
		return url;
	}

	public long getPhotoId() {
		return photoId;
	}

	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public long getOriginalGroupId() {
		return originalGroupId;
	}

	public void setOriginalGroupId(long originalGroupId) {
		this.originalGroupId = originalGroupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public long getWidth() {
		return width;
	}

	public void setWidth(long width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * tag and tagIds are independent fields; nothing here derives one from the other, so setting
	 * one leaves the other unchanged.
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	public long[] getTagIds() {
		return tagIds;
	}

	public void setTagIds(long[] tagIds) {
		this.tagIds = tagIds;
	}

	public String getNormalUrl() {
		return normalUrl;
	}

	public void setNormalUrl(String normalUrl) {
		this.normalUrl = normalUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getWapUrl() {
		return wapUrl;
	}

	public void setWapUrl(String wapUrl) {
		this.wapUrl = wapUrl;
	}

	public List<PicFile> getExtras() {
		// Returns the held list itself, or null when setExtras was never called.
		return extras;
	}

	public void setExtras(List<PicFile> extras) {
		this.extras = extras;
	}

	@Override
	public String toString() {
		// Prints only id, groupId, name and seq, so urls and sizes stay out of log lines.
		StringBuilder sb = new StringBuilder();
		sb.append("Photo {id:").append(photoId);
		sb.append(", groupId:").append(groupId);
		sb.append(", name:").append(name);
		sb.append(", seq:").append(seq).append("}");
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Two photos are equal when their ids match, so unsaved photos with id 0 all compare
		// equal; hashCode hashes the decimal id string to stay consistent with this.
		if (this == obj) return true;
		if (!(obj instanceof Photo)) return false;
		return ((Photo) obj).getPhotoId() == photoId;
	}

	@Override
	public int hashCode() {
		return String.valueOf(photoId).hashCode();
	}
}
