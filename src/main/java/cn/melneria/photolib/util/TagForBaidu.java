/*
 * Each constant carries one tag text, which getValue returns.
 */
package cn.melneria.photolib.util;

/** 百度宠物图片接口用的标签 (常量名是标签的拼音首字母) */
public enum TagForBaidu {
	GG("狗狗"), MM("猫猫"), MCQT("萌宠趣图"), BXCLY("爆笑宠乐园");

	private final String value;

	private TagForBaidu(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
