/*
 * Escapes a string for HTML output by delegating to Spring's HtmlUtils.htmlEscape.
 */
package cn.melneria.photolib.util;

import org.springframework.web.util.HtmlUtils;

/** 输出到 html 前的转义 */
public class EncodeUtils {

	public static String encodeForHTML(String s) {
		return HtmlUtils.htmlEscape(s);
	}
}
