/*
 * Entity for a phl_focus row that ties a category and a group to a URL, with sort and ad fields.
 * Lookups go through the Geli DAO and turn DataAccessException into null. getCategory and getGroup
 * query the store on every call, and getUrl falls back to the group's cover when no URL was
 * entered.
 */
package cn.melneria.photolib.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.springframework.dao.DataAccessException;

/**
 * 功能：焦点图
 */
@Entity(tableName="phl_focus")
public class Focus {
	@Id
	@Column(name="focus_id")
	private long focusId;
	
	@Column(name="category_id")
	private long categoryId;
	
	@Column(name="group_id")
	private long groupId;
	
	private String url;
	
	private int seq;
	
	private int adflag;
	
	private int adseq;
	
	public static Focus getById(long id) {
		try {
			return GeliUtils.getDao().find(Focus.class, id);
		} catch (DataAccessException e) {
			return null;
		}
	}
	
	@JSONField(deserialize=false,serialize=false)
	public Category getCategory() {
		
		return Category.getById(this.categoryId);
	}
	
	@JSONField(deserialize=false,serialize=false)
	public Group getGroup() {
		
		return Group.getById(this.groupId);
	}
	
	@JSONField(deserialize=false,serialize=false)
	public List<Focus> getFocusByCategoryId(Long categoryId) {
		try {
			String sql = "select focus_id from phl_focus where category_id = ? order by seq";
			return GeliUtils.getDao().list(Focus.class, sql, categoryId);
		} catch (DataAccessException e) {
			return null;
		}
	}

	public long getFocusId() {
		return focusId;
	}

	public void setFocusId(long focusId) {
		this.focusId = focusId;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	//获取外链
	public String getUrl() {
		//获取用户输入的外链
		if(url == null || "".equals(url)){
			// Only a null or empty url triggers this lookup; a blank but non-empty url is returned
			// as it is. A missing group returns the stored null or empty value.
			Group group = this.getGroup();
			if(group != null){
				return group.getCover();
			}
		}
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

	public int getAdflag() {
		return adflag;
	}

	public void setAdflag(int adflag) {
		this.adflag = adflag;
	}

	public int getAdseq() {
		return adseq;
	}

	public void setAdseq(int adseq) {
		this.adseq = adseq;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// Prints the stored url field, not the fallback that getUrl returns.
		sb.append("Focus {")
		.append("focusId:").append(focusId)
		.append(", categoryId:").append(categoryId)
		.append(", groupId:").append(groupId)
		.append(", url:").append(url)
		.append(", seq:").append(seq)
		.append(", adflag:").append(adflag)
		.append(", adseq:").append(adseq)
		
		.append("}");
		
		return sb.toString();
		
	}
	
	public boolean equals(Object obj){
		if( this == obj ) return true;
		if( !( obj instanceof Focus ) ) return false;
		
		Focus focus = (Focus)obj;
		// Equality rests on focusId alone, so two unsaved focuses with the default id 0 compare
		// equal.
		if( focus.getFocusId() == this.focusId ) return true;
		
		return false;
	}
	
	public int hashCode(){
		// Hashes the decimal string of focusId, so equal ids give equal hashes, as equals
		// requires.
		return String.valueOf(focusId).hashCode();
	}

}
