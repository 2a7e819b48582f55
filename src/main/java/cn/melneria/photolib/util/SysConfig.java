/*
 * Bean holding the two 360 URL parts, pc360Url and pc360Group, with plain getters and setters and
 * no logic.
 */
package cn.melneria.photolib.util;

/** 系统设置 (值来自 photolib.properties): 360 接口里图片页的网址 = pc360Url + pc360Group + photoId + ".html" */
public class SysConfig {

	private String pc360Url;
	private String pc360Group;

	public String getPc360Url() {
		return pc360Url;
	}

	public void setPc360Url(String pc360Url) {
		this.pc360Url = pc360Url;
	}

	public String getPc360Group() {
		return pc360Group;
	}

	public void setPc360Group(String pc360Group) {
		this.pc360Group = pc360Group;
	}
}
