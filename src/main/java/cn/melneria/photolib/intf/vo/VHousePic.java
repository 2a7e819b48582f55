/*
 * Plain holder for one picture in the house feed, with the image address, the page it comes from,
 * a title, a description and its position. The house feed service returns a list of these under
 * the piclist key of each group's item map.
 */
package cn.melneria.photolib.intf.vo;

/**
 * 百度家居图片接口的一张图片
 */
public class VHousePic {
	private String picUrl;
	private String picFromUrl;
	private String picTitle;
	private String picDesc;
	private int picSeq;

	public String getPicUrl() {
		return picUrl;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public String getPicFromUrl() {
		return picFromUrl;
	}
	public void setPicFromUrl(String picFromUrl) {
		this.picFromUrl = picFromUrl;
	}
	public String getPicTitle() {
		return picTitle;
	}
	public void setPicTitle(String picTitle) {
		this.picTitle = picTitle;
	}
	public String getPicDesc() {
		return picDesc;
	}
	public void setPicDesc(String picDesc) {
		this.picDesc = picDesc;
	}
	public int getPicSeq() {
		return picSeq;
	}
	public void setPicSeq(int picSeq) {
		this.picSeq = picSeq;
	}
}
