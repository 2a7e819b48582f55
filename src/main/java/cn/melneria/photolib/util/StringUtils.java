/*
 * Adds helpers for stripping HTML, splitting with trimming, cutting to a GBK byte length and
 * joining lines to the commons-lang StringUtils it extends.
 */
package cn.melneria.photolib.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/** commons-lang 的 StringUtils, 加上本项目自己的几个方法 */
public class StringUtils extends org.apache.commons.lang.StringUtils {

	private static final Charset GBK = Charset.forName("GBK");

	/** 去掉 html 标签 (连同 script、style 的内容), 还原实体, 空白并成一个空格 */
	public static String html2Text(String html) {
		if (html == null) {
			return null;
		}
		// script and style blocks are removed first, because the generic tag pass that follows
		// drops only the tags and would leave their content behind. Unescaping comes last, so
		// &lt;b&gt; ends up as a literal <b>.
		String text = html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "").replaceAll("<[^>]*>", "");
		return StringEscapeUtils.unescapeHtml(text).replaceAll("[\\s\\u00a0]+", " ").trim();
	}

	/** 按正则拆分, 各段去掉首尾空白, 空段不要 */
	public static List<String> split2List(String text, String regex) {
		List<String> list = new ArrayList<String>();
		if (text != null) {
			for (String s : text.split(regex)) {
				if (isNotBlank(s)) {
					list.add(s.trim());
				}
			}
		}
		return list;
	}

	/** 截到按 GBK 编码不超过 maxBytes 个字节, 不截断字符 */
	public static String getBytesLengthGBK(String s, int maxBytes) {
		if (s == null) {
			return null;
		}
		int bytes = 0;
		for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
			bytes += new String(Character.toChars(s.codePointAt(i))).getBytes(GBK).length;
			// Counts by code point, so surrogate pairs are never split: with maxBytes 3, "中a文"
			// counts 2 + 1 = 3, then reaches 5 > 3 and returns "中a".
			if (bytes > maxBytes) {
				return s.substring(0, i);
			}
		}
		return s;
	}

	/** 多行并成一行: 换行连同两边的空白换成一个空格 */
	public static String joinLines(String s) {
		return s == null ? null : s.replaceAll("[ \\t\\u3000]*[\\r\\n]+\\s*", " ");
	}
}
