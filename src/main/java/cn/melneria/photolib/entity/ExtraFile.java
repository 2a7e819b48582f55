/*
 * Deprecated entity for a phl_extra_file row that links one photo to a picture file and a picture
 * size by their ids. It holds only the mapped columns and plain accessors, with no lookup of the
 * linked rows.
 */
package cn.melneria.photolib.entity;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.Id;

@Deprecated
@Entity(tableName="phl_extra_file")
public class ExtraFile {
	@Id
	@Column(name="extra_file_id")
	private long extraFileId;
	@Column(name="photo_id")
	private long photoId;
	@Column(name="pic_file_id")
	private long picFileId;
	@Column(name="pic_size_id")
	private long picSizeId;
	public long getExtraFileId() {
		return extraFileId;
	}
	public void setExtraFileId(long extraFileId) {
		this.extraFileId = extraFileId;
	}
	public long getPhotoId() {
		return photoId;
	}
	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}
	public long getPicFileId() {
		return picFileId;
	}
	public void setPicFileId(long picFileId) {
		this.picFileId = picFileId;
	}
	public long getPicSizeId() {
		return picSizeId;
	}
	public void setPicSizeId(long picSizeId) {
		this.picSizeId = picSizeId;
	}
	
	
}
