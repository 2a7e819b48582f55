/*
 * Runs the main methods of GroupFor360Util, GroupFor360UtilTwo and GroupFor360UtilThree in a child
 * JVM whose working directory is a temporary folder. Input xls or xml files are first written
 * there, and the output is read back from the same folder. The child shares the test's class path
 * and jdbc.url, so photo rows inserted here are visible to it. The @After method removes photo IDs
 * 150000000 to 159999999. run asserts the expected exit code and shows the child's log on failure.
 */
package cn.melneria.photolib.util;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import cn.melneria.photolib.web.controller.AbstractControllerTest;

/** 三个 360 工具的 main 在子进程里运行, 工作目录是放着输入文件的临时目录 (Windows 路径 F:\... 在 Linux 上是其中的相对名) */
public class GroupFor360UtilTest extends AbstractControllerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void cleanUp() {
		// Covers every photo ID the tests insert, including those inserted by the child process.
		jdbc.update("delete from phl_photo where photo_id between 150000000 and 159999999");
	}

	@Test
	public void keywordFeedTakesFourPhotosOfTheLinkedGroup() throws Exception {
		for (int i = 1; i <= 5; i++) {
			// Five photos of group 150000001 with seq 1 to 5, each described as "i.第i张图。".
			jdbc.update("insert into phl_photo (photo_id, group_id, url, seq, description) values (?, 150000001, ?, ?, ?)",
					150000000 + i, "http://127.0.0.1/p/" + i + ".jpg", i, i + ".第" + i + "张图。");
		}
		// A header row, then one row of keyword, title and a link naming group 150000001.
		xls("F:\\book.xls", new String[] { "关键词", "标题", "链接" }, new String[] { "客厅装修", "客厅装修图片", "http://127.0.0.1/photo/150000001.html" });
		Document doc = xml(run(GroupFor360Util.class), "F:/babypic_360.xml");
		assertEquals("客厅装修", text(doc, "key", 0));
		assertEquals("客厅装修图片", text(doc, "title", 0));
		// Five photos exist but only four steps are emitted.
		assertEquals(4, doc.getElementsByTagName("step").getLength());
		// "_medium" is inserted before ".jpg" in the first photo's URL.
		assertEquals("http://127.0.0.1/p/1_medium.jpg", text(doc, "img", 0));
		// The fifth url element carries 150000004, the ID of the fourth photo.
		assertEquals("http://pp.example/group/150000004.html", text(doc, "url", 4));
		// From "1.第1张图。" the leading "1." and the trailing "。" are removed.
		assertEquals("第1张图", text(doc, "description", 0));
	}

	@Test
	public void stepFeedGroupsStepRowsUnderTheirKeyRow() throws Exception {
		String[] a1 = { "卧室", "卧室图片", "http://a/1", "http://m/1", "1", "http://i/1.jpg", "http://s/1", "http://ms/1", "第一步", "http://more/1", "http://mm/1", "示例" };
		String[] a2 = { "", "", "", "", "", "http://i/2.jpg", "http://s/2", "http://ms/2", "第二步", "", "", "" };
		String[] b1 = { "厨房", "厨房图片", "http://a/3", "http://m/3", "1", "http://i/3.jpg", "http://s/3", "http://ms/3", "第三步", "http://more/3", "http://mm/3", "示例" };
		// The rows are a header of 12 nulls, key row a1, continuation row a2, key row b1 and a2
		// again. A continuation row has empty key columns and adds a step to the item above it.
		xls("F:\\book2.xls", new String[12], a1, a2, b1, a2);
		Document doc = xml(run(GroupFor360UtilTwo.class), "F:/babypic_360.xml");
		assertEquals(2, doc.getElementsByTagName("item").getLength());
		Element item = (Element) doc.getElementsByTagName("item").item(0);
		assertEquals(2, item.getElementsByTagName("step").getLength());
		// The second description of the first item comes from a2's step column.
		assertEquals("第二步", item.getElementsByTagName("description").item(1).getTextContent());
		// more_url is taken from the key row a1, not from its continuation row.
		assertEquals("http://more/1", item.getElementsByTagName("more_url").item(0).getTextContent());
		assertEquals("厨房图片", text(doc, "title", 1));
	}

	@Test
	public void keywordFeedTakesADescriptionOfNumberAndDotAlone() throws Exception {
		// A description made only of "1." leaves nothing after the number and dot are removed.
		jdbc.update("insert into phl_photo (photo_id, group_id, url, seq, description) values (150000001, 150000001, 'http://127.0.0.1/p/1.jpg', 1, '1.')");
		xls("F:\\book.xls", new String[] { "关键词", "标题", "链接" }, new String[] { "客厅装修", "客厅装修图片", "http://127.0.0.1/photo/150000001.html" });
		// The result is an empty string, not a missing element.
		assertEquals("", text(xml(run(GroupFor360Util.class), "F:/babypic_360.xml"), "description", 0));
	}

	@Test
	public void stepFeedClosesAnItemWithoutMoreUrlAndAnItemOnTheLastRow() throws Exception {
		// a1 has empty more-URL columns and b1 is the last row; both must still produce an item.
		String[] a1 = { "卧室", "卧室图片", "http://a/1", "http://m/1", "1", "http://i/1.jpg", "http://s/1", "http://ms/1", "第一步", "", "", "示例" };
		String[] b1 = { "厨房", "厨房图片", "http://a/3", "http://m/3", "1", "http://i/3.jpg", "http://s/3", "http://ms/3", "第三步", "http://more/3", "http://mm/3", "示例" };
		xls("F:\\book2.xls", new String[12], a1, b1);
		Document doc = xml(run(GroupFor360UtilTwo.class), "F:/babypic_360.xml");
		assertEquals(2, doc.getElementsByTagName("item").getLength());
		// Index 1 is the kitchen item's, so the first item still wrote a more_url element, an
		// empty one.
		assertEquals("http://more/3", text(doc, "more_url", 1));
	}

	@Test
	public void missingSourceSheetIsNamedInTheError() throws Exception {
		// No input file was written, so each tool must exit with 1 and its log must name the file
		// it looked for.
		assertThat(log(run(GroupFor360Util.class, 1)), containsString("FileNotFoundException: F:\\book.xls"));
		assertThat(log(run(GroupFor360UtilTwo.class, 1)), containsString("FileNotFoundException: F:\\book2.xls"));
	}

	@Test
	public void idListHasOneRowPerKeyword() throws Exception {
		// The ID is the id query parameter, so "&amp;p=1" after it must not end up in the cell.
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "F:\\babyData.xml"), "<DOCUMENT>\n<item><key>客厅</key><url>http://x/list.jsp?id=150000001</url></item>\n"
				+ "<item><key>卧室</key><url>http://x/list.jsp?id=150000002&amp;p=1</url></item>\n</DOCUMENT>", "UTF-8");
		Workbook book = Workbook.getWorkbook(new File(run(GroupFor360UtilThree.class), "F:\\result.xls"));
		Sheet sheet = book.getSheet(0);
		// One header row plus one row per item.
		assertEquals(3, sheet.getRows());
		assertEquals("客厅 150000001", sheet.getCell(0, 1).getContents() + " " + sheet.getCell(1, 1).getContents());
		assertEquals("卧室 150000002", sheet.getCell(0, 2).getContents() + " " + sheet.getCell(1, 2).getContents());
		book.close();
	}

	/** 运行 main, 返回工作目录; GBK 是这些工具所写的平台编码 */
	private File run(Class<?> main) throws Exception {
		return run(main, 0);
	}

	private File run(Class<?> main, int exit) throws Exception {
		File dir = tmp.getRoot();
		// The child uses the same java binary and class path, GBK as platform encoding, the test's
		// jdbc.url and opened java.lang. All output goes to out.log in the working directory.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=GBK", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-Djdbc.url=" + System.getProperty("jdbc.url"), "-cp", System.getProperty("java.class.path"), main.getName())
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
		// After 120 s the child is killed; exitValue then reports the killed process's code and
		// the assertion below fails with the log.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		// The log is the failure message, so a wrong exit code shows the child's output.
		assertEquals(log(dir), exit, p.exitValue());
		return dir;
	}

	private static String log(File dir) throws Exception {
		// Read as GBK to match the -Dfile.encoding given to the child.
		return FileUtils.readFileToString(new File(dir, "out.log"), "GBK");
	}

	private void xls(String name, String[]... rows) throws Exception {
		WritableWorkbook book = Workbook.createWorkbook(new File(tmp.getRoot(), name));
		WritableSheet sheet = book.createSheet("Sheet1", 0);
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				// Null cells become empty labels, which allows a header of new String[12].
				sheet.addCell(new Label(c, r, rows[r][c] == null ? "" : rows[r][c]));
			}
		}
		book.write();
		book.close();
	}

	private static Document xml(File dir, String name) throws Exception {
		File f = new File(dir, name);
		// The missing path is the failure message.
		assertTrue(f.getPath(), f.isFile());
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}

	private static String text(Document doc, String tag, int i) {
		return doc.getElementsByTagName(tag).item(i).getTextContent();
	}
}
