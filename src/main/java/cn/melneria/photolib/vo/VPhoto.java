/*
 * Mutable data holder with eight fields, each read and written through a plain getter and setter
 * that does no checking or conversion, so any value, including null, is stored as given.
 */
package cn.melneria.photolib.vo;

/**
 * 360图片接口的一条图片数据
 */
public class VPhoto {
	private String title;
	private String desc;
	/**
	 * Kept as raw text; nothing here parses or validates the time format.
	 */
	private String updateTime;
	private String url;
	private String type;
	/**
	 * Primitive int, so an object whose score was never set reads as 0, the same as an explicit
	 * zero.
	 */
	private int score;
	private String tag;
	private String fromUrl;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getFromUrl() {
		return fromUrl;
	}
	public void setFromUrl(String fromUrl) {
		this.fromUrl = fromUrl;
	}
}
