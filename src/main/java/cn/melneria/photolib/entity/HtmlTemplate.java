/*
 * Maps a row of phl_html_template to an id, a name and two template strings stored in
 * group_template and photo_template, read and written through plain getters and setters.
 */
package cn.melneria.photolib.entity;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.Id;

@Entity(tableName = "phl_html_template")
public class HtmlTemplate {
	
	@Id
	@Column(name="html_template_id")
	private long htmlTemplateId;
	/**
	 * Unlike the other fields, name carries no Column annotation.
	 */
	private String name;
	@Column(name="group_template")
	private String groupTemplate;
    @Column(name="photo_template")
	private String photoTemplate;
	
	public long getHtmlTemplateId() {
		return htmlTemplateId;
	}
	public void setHtmlTemplateId(long htmlTemplateId) {
		this.htmlTemplateId = htmlTemplateId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getGroupTemplate() {
		return groupTemplate;
	}
	public void setGroupTemplate(String groupTemplate) {
		this.groupTemplate = groupTemplate;
	}
	public String getPhotoTemplate() {
		return photoTemplate;
	}
	public void setPhotoTemplate(String photoTemplate) {
		this.photoTemplate = photoTemplate;
	}
}
