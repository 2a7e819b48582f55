package cn.melneria.photolib.util;

/** 360 图片接口的标签: 常量名是请求里的 tag, value 是 phl_tag 里的标签 */
public enum TagFor360 {
	KT("客厅"), WS("卧室"), CF("厨房"), WSJ("卫生间");

	private final String value;

	private TagFor360(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
