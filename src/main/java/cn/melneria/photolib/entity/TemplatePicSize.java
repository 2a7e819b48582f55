/*
 * Holds one row of the phl_template_phl_pic_size table, which links a template id to a picture
 * size id and carries an int seq with each link, read and written through plain accessors.
 */
package cn.melneria.photolib.entity;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.Id;

@Entity(tableName = "phl_template_phl_pic_size")
public class TemplatePicSize {
	
	@Id
	@Column(name = "template_id")
	private long templateId;
	@Id
	@Column(name = "pic_size_id")
	private long picSizeId;
	private int seq;
	
	public long getTemplateId() {
		return templateId;
	}
	
	public void setTemplateId(long templateId) {
		this.templateId = templateId;
	}
	
	public long getPicSizeId() {
		return picSizeId;
	}
	
	public void setPicSizeId(long picSizeId) {
		this.picSizeId = picSizeId;
	}
	
	public int getSeq() {
		return seq;
	}
	
	public void setSeq(int seq) {
		this.seq = seq;
	}
	
}
