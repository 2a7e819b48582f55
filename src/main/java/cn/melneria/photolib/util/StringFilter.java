/*
 * Removes script-running markup by applying four regex removals again and again until a pass
 * changes nothing. This catches fragments that join into new matches after a removal, and null
 * passes through unchanged.
 */
package cn.melneria.photolib.util;

/** 过滤描述里会执行脚本的 html: script、style、iframe 等标签, on* 事件属性, javascript: 链接 */
public class StringFilter {

	public static String filter(String s) {
		if (s == null) {
			return null;
		}
		String old;
		do {
			old = s;
			s = s.replaceAll("(?is)<(script|style|iframe|object|embed)\\b.*?(</\\1\\s*>|$)", "")
					.replaceAll("(?is)<(script|style|iframe|object|embed)\\b[^>]*>", "")
					.replaceAll("(?i)[\\s/]+on\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)", "")
					.replaceAll("(?i)javascript\\s*:", "");
		} while (!s.equals(old));
		return s;
	}
}
