/*
 * A mutable holder for one photo set's attributes and its related pictures. Every field is read
 * and written only through its own getter and setter pair. Nothing is validated or derived, so a
 * new instance keeps Java defaults: 0 for the numbers and null for the strings and the list.
 */
package cn.melneria.photolib.vo;

import java.util.List;

public class VLadyPhoto {
	private long unixtime;
	private int setLevel;
	private String setKeyWord;
	private String setTag;
	/**
	 * This count is kept as a String, unlike the numeric fields, so nothing here checks that it
	 * holds a number.
	 */
	private String setPicNum;
	private long picAppId;
	private long picDesAppId;
	private String setTitle;
	private int setClass;
	private String setDesc;
	private String setType;
	private String setExt;
	
	//以下是关联的对象信息
	private List<VLadyPic> picList;

	public long getUnixtime() {
		return unixtime;
	}
	public void setUnixtime(long unixtime) {
		this.unixtime = unixtime;
	}
	public int getSetLevel() {
		return setLevel;
	}
	public void setSetLevel(int setLevel) {
		this.setLevel = setLevel;
	}
	
	public String getSetKeyWord() {
		return setKeyWord;
	}
	public void setSetKeyWord(String setKeyWord) {
		this.setKeyWord = setKeyWord;
	}
	public String getSetTag() {
		return setTag;
	}
	public void setSetTag(String setTag) {
		this.setTag = setTag;
	}
	public String getSetPicNum() {
		return setPicNum;
	}
	public void setSetPicNum(String setPicNum) {
		this.setPicNum = setPicNum;
	}
	public long getPicAppId() {
		return picAppId;
	}
	public void setPicAppId(long picAppId) {
		this.picAppId = picAppId;
	}
	public long getPicDesAppId() {
		return picDesAppId;
	}
	public void setPicDesAppId(long picDesAppId) {
		this.picDesAppId = picDesAppId;
	}
	public String getSetTitle() {
		return setTitle;
	}
	public void setSetTitle(String setTitle) {
		this.setTitle = setTitle;
	}
	public int getSetClass() {
		return setClass;
	}
	public void setSetClass(int setClass) {
		this.setClass = setClass;
	}
	public String getSetDesc() {
		return setDesc;
	}
	public void setSetDesc(String setDesc) {
		this.setDesc = setDesc;
	}
	public String getSetType() {
		return setType;
	}
	public void setSetType(String setType) {
		this.setType = setType;
	}
	public String getSetExt() {
		return setExt;
	}
	public void setSetExt(String setExt) {
		this.setExt = setExt;
	}
	/**
	 * Returns the stored list reference itself, so changes made through it also change this
	 * object's picture list.
	 */
	public List<VLadyPic> getPicList() {
		return picList;
	}
	/**
	 * Keeps the given reference as is, with no copy; passing null clears the pictures.
	 */
	public void setPicList(List<VLadyPic> picList) {
		this.picList = picList;
	}
	
}
