/*
 * Maps one stored image file of a photo in phl_pic_file, linked through photoId, with its type,
 * url, pixel size, order and byte size. It is a plain bean with no lookup or logic.
 */
package cn.melneria.photolib.entity;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.Id;

/**
 * 图片文件<br>
 * 对应表phl_pic_file; type: 1 原图, 2 中图, 3 小图, 4 wap图, 5 额外尺寸
 */
@Entity(tableName = "phl_pic_file")
public class PicFile {

	@Id
	@Column(name = "pic_file_id")
	private long picFileId;
	/**
	 * photoId is the only link back to the owning photo.
	 */
	@Column(name = "photo_id")
	private long photoId;
	/**
	 * type is a bare int; nothing here checks it against the codes in the class comment, so any
	 * value is stored as given.
	 */
	private int type;
	private String url;
	private int width;
	private int height;
	private int seq;
	@Column(name = "file_size")
	private int fileSize;

	public long getPicFileId() {
		return picFileId;
	}

	public void setPicFileId(long picFileId) {
		this.picFileId = picFileId;
	}

	public long getPhotoId() {
		return photoId;
	}

	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
}
