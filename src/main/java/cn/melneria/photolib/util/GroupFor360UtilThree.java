/*
 * Reads a fixed XML file and turns each element under the first node into a row of an Excel sheet,
 * written with jxl. The key text goes in column 0 and the number after id= in the url goes in
 * column 1. run does the whole job and closes the workbook and then its stream in finally; main
 * only starts it and prints any exception.
 */
package cn.melneria.photolib.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GroupFor360UtilThree {

	int hasReadLine = 0;

	public void run(String[] args) throws Exception {
		FileOutputStream fos = null;
		WritableWorkbook workbook = null;
		try {
			File srcFile = new File("F:\\babyData.xml");
			File desFile = new File("F:\\result.xls");
			if (srcFile.exists()) {
				// Captures the digits after the first id= in a url, so ...?id=42&page=3 gives 42.
				Pattern p = Pattern.compile("id=(\\d+)");
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities or DTDs
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(srcFile);
				// Items are the child nodes of the document's first child; whitespace text nodes
				// between elements are skipped by the type check below.
				NodeList items = doc.getFirstChild().getChildNodes();
				int length = items.getLength();
				List<Object[]> list = new ArrayList<Object[]>();
				for (int i = 0; i < length; i++) {
					Node item = items.item(i);
					if(item == null || item.getNodeType() != Node.ELEMENT_NODE)
						continue;
					NodeList children = item.getChildNodes();
					// Slot 0 holds the key and slot 1 the id; either stays null if that element is
					// missing or the url has no id=, and a later key or url child overwrites an
					// earlier one.
					String[] str = new String[2];
					for (int j = 0; j < children.getLength(); j++) {
						Node child = children.item(j);
						
						if(child.getNodeType() == Node.ELEMENT_NODE && "key".equals(child.getNodeName())){
							str[0] = child.getTextContent();
						}else if (child.getNodeType() == Node.ELEMENT_NODE && "url".equals(child.getNodeName())) {
							String url = child.getTextContent();
							Matcher m = p.matcher(url);
							if(m.find()){
								str[1] = m.group(1); 
							}
						}
					}
					// Every element item becomes a row, even one with both slots null.
					list.add(str);
				}
				System.out.println("数据量:" + list.size());
				fos = new FileOutputStream(desFile);
				workbook = Workbook.createWorkbook(fos);
				WritableSheet sheet = workbook.createSheet("First Sheet", 0);
				int col = 0;
				int row = 0;
				// Only the first two of these twelve headers receive data, so the column headed
				// title holds the id.
				String[] headers = { "key", "title", "url", "m_url", "isstep",
						"img", "url", "m_url", "description", "more_url",
						"m_more_url", "source" };
				for (String title : headers) {
					Label label = new Label(col++, row, title);
					sheet.addCell(label);
				}
				for (Object[] str : list) {
					// Pre-incrementing leaves row 0 for the header, so data starts at row 1.
					row++;
					sheet.addCell(new Label(0, row, (String) str[0]));
					sheet.addCell(new Label(1, row, (String) str[1]));
				}
				workbook.write();
			}else{
				System.out.println("文件不存在...");
			}
			System.out.println("处理完成...");
		} catch (Exception e) {
			// Errors inside the try are printed here rather than rethrown, so main's catch only
			// sees exceptions from the close calls below.
			e.printStackTrace();
		} finally {
			if (workbook != null) {
				workbook.close();
				workbook = null;
			}
			if (fos != null) {
				fos.close();
				fos = null;
			}
		}
	}

	public static void main(String args[]) {
		try {
			new GroupFor360UtilThree().run(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
