/*
 * Carries one picture of a VLadyPhoto set as plain string and int properties with getters and
 * setters; nothing here fills or checks them.
 */
package cn.melneria.photolib.vo;

/**
 * 百度女性图片接口中图集(VLadyPhoto)的一张图片
 */
public class VLadyPic {
	private String picId;
	private String picType;
	private String picUrl;
	private String picFromUrl;
	private String picTag;
	private String picDesc;
	private String picTitle;
	/**
	 * picIfCov is a plain int, and this class places no limit on its value.
	 */
	private int picIfCov;
	/**
	 * picTime is kept as a string; no date parsing or format check happens here.
	 */
	private String picTime;
	/**
	 * Following JavaBeans naming, the accessors getSetPicSeq and setSetPicSeq expose this field as
	 * a property named setPicSeq.
	 */
	private int setPicSeq;

	public String getPicId() {
		return picId;
	}
	public void setPicId(String picId) {
		this.picId = picId;
	}
	public String getPicType() {
		return picType;
	}
	public void setPicType(String picType) {
		this.picType = picType;
	}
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
	public String getPicTag() {
		return picTag;
	}
	public void setPicTag(String picTag) {
		this.picTag = picTag;
	}
	public String getPicDesc() {
		return picDesc;
	}
	public void setPicDesc(String picDesc) {
		this.picDesc = picDesc;
	}
	public String getPicTitle() {
		return picTitle;
	}
	public void setPicTitle(String picTitle) {
		this.picTitle = picTitle;
	}
	public int getPicIfCov() {
		return picIfCov;
	}
	public void setPicIfCov(int picIfCov) {
		this.picIfCov = picIfCov;
	}
	public String getPicTime() {
		return picTime;
	}
	public void setPicTime(String picTime) {
		this.picTime = picTime;
	}
	public int getSetPicSeq() {
		return setPicSeq;
	}
	public void setSetPicSeq(int setPicSeq) {
		this.setPicSeq = setPicSeq;
	}
}
