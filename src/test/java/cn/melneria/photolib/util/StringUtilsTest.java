/*
 * Checks four StringUtils helpers: turning HTML into text, splitting on a regex with trimming,
 * cutting to a GBK byte length without splitting a character, and folding lines into one.
 */
package cn.melneria.photolib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void html2TextDropsTagsAndScripts() {
		assertEquals("春天&花 开", StringUtils.html2Text("<p>春天&amp;<b>花</b></p>\n<script>alert('x')</script>&nbsp;开 "));
	}

	@Test
	public void split2ListTrimsAndDropsEmptyParts() {
		assertEquals(Arrays.asList("客厅", "卧室", "厨房"), StringUtils.split2List(" 客厅, 卧室；;厨房，", ",|，|;|；"));
		assertTrue(StringUtils.split2List(null, ";").isEmpty());
	}

	@Test
	public void getBytesLengthGBKNeverCutsACharacter() {
		// In GBK "a" and "b" take 1 byte each and "中" takes 2, so 4 bytes fit "ab中". With 5, "文"
		// would need bytes 5 and 6, so it is dropped.
		assertEquals("ab中", StringUtils.getBytesLengthGBK("ab中文", 4));
		assertEquals("ab中", StringUtils.getBytesLengthGBK("ab中文", 5));
		assertEquals("ab中文", StringUtils.getBytesLengthGBK("ab中文", 6));
	}

	@Test
	public void joinLinesMakesOneLine() {
		assertEquals("第一行 第二行", StringUtils.joinLines("第一行  \r\n\r\n 第二行"));
	}
}
