/*
 * Converts a spreadsheet into an XML feed of keyed items, taking every value from cells, and lets
 * one item span several rows. Each keyed row opens an item along with its first step, while rows
 * with an empty key add steps to the open item. The closing fields of an item come from its
 * opening row. They are held in local variables until the next keyed row or the last row closes
 * the item. The finished buffer is then saved to disk and re-encoded in place by writeFile and
 * transferFile.
 */
package cn.melneria.photolib.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import jxl.Sheet;
import jxl.Workbook;

public class GroupFor360UtilTwo {
	/**
	 * Row currently being processed, reported in the exception message if the run fails.
	 */
	int hasReadLine = 0;
	public void run(String[] args){
		try {
			Workbook book = null;
			File srcFile = new File("F:\\book2.xls");
			StringBuffer bf = new StringBuffer();
			bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n").append("<DOCUMENT>\n"); 
			if(srcFile.exists()){
				book = Workbook.getWorkbook(srcFile);
				Sheet sheet = book.getSheet(0);
				int rownum = sheet.getRows();
				// more_url stays null until the first keyed row, which is how the loop knows
				// whether an item is open and needs closing.
				String more_url = null;
				String m_more_url = "";
				String source = "";
				for(int i=1;i<rownum;i++){
					hasReadLine = i;
					String key = sheet.getCell(0, i).getContents();
					key = key.trim();
					// A row with a key starts a new item; rows without one add further steps to the current item
					if(!org.apache.commons.lang.StringUtils.isEmpty(key)){
						// Closes the previous item with the closing fields saved from its own
						// opening row, before the current row overwrites them.
						if(more_url != null){
							bf.append("<more_url><![CDATA[").append(more_url).append("]]></more_url>\n");
							bf.append("<m_more_url><![CDATA[").append(m_more_url).append("]]></m_more_url>\n");
							bf.append("<source><![CDATA[").append(source).append("]]></source>\n");
							bf.append("</display>\n");
							bf.append("</item>\n");
						}
						bf.append("<item>\n");
						bf.append("<key><![CDATA["+key+"]]></key>\n");
						bf.append("<display>\n");
						// Columns 1 to 4 hold the item's title, url, m_url and isstep, while
						// columns 5 to 8 hold a step and are read the same way for keyless rows.
						bf.append("<title><![CDATA["+sheet.getCell(1,i).getContents().trim()+"]]></title>\n");
						bf.append("<url><![CDATA["+sheet.getCell(2,i).getContents().trim()+"]]></url>\n");
						bf.append("<m_url><![CDATA["+sheet.getCell(3,i).getContents().trim()+"]]></m_url>\n");
						bf.append("<isstep><![CDATA["+sheet.getCell(4,i).getContents().trim()+"]]></isstep>\n");
						
						bf.append("<step>\n");
						bf.append("<img><![CDATA["+sheet.getCell(5,i).getContents().trim()+"]]></img>\n");
						bf.append("<url><![CDATA["+sheet.getCell(6,i).getContents().trim()+"]]></url>\n");
						bf.append("<m_url><![CDATA["+sheet.getCell(7,i).getContents().trim()+"]]></m_url>\n");
						bf.append("<description><![CDATA["+sheet.getCell(8,i).getContents().trim()+"]]></description>\n");
						bf.append("</step>\n");
						// Columns 9 to 11 are read only from keyed rows and are kept until this
						// item closes.
						more_url = sheet.getCell(9,i).getContents().trim();
						m_more_url = sheet.getCell(10,i).getContents().trim();
						source = sheet.getCell(11,i).getContents().trim();
					}else{
						// A keyless row that comes before any keyed row has no open item, so its
						// step is written directly under the root element; the first data row must
						// therefore carry a key.
						bf.append("<step>\n");
						bf.append("<img><![CDATA["+sheet.getCell(5,i).getContents().trim()+"]]></img>\n");
						bf.append("<url><![CDATA["+sheet.getCell(6,i).getContents().trim()+"]]></url>\n");
						bf.append("<m_url><![CDATA["+sheet.getCell(7,i).getContents().trim()+"]]></m_url>\n");
						bf.append("<description><![CDATA["+sheet.getCell(8,i).getContents().trim()+"]]></description>\n");
						bf.append("</step>\n");
					}
					// Runs after either branch, so the last row closes the open item whether or
					// not it has a key. With keyed row 1, blank row 2 and keyed row 3, row 3 first
					// closes item A using row 1's values, then opens item B, and this check closes
					// B with row 3's values.
					if(i==rownum-1 && more_url != null){
						bf.append("<more_url><![CDATA[").append(more_url).append("]]></more_url>\n");
						bf.append("<m_more_url><![CDATA[").append(m_more_url).append("]]></m_more_url>\n");
						bf.append("<source><![CDATA[").append(source).append("]]></source>\n");
						bf.append("</display>\n");
						bf.append("</item>\n");
					}
				}
				// With no data rows the document holds only the root element.
				bf.append("</DOCUMENT>");				
			}else{
				throw new FileNotFoundException(srcFile.getPath());
			}
			book.close();
			writeFile(bf.toString());
			System.out.println("处理完成...");
		} catch (Exception e) {
			throw new RuntimeException("处理过程中出错，已处理完xls文件行号为 : "+hasReadLine, e);
		}
	}
	
		public void writeFile( String text){
			// Source and destination are one path, so the file is overwritten by its re-encoded
			// copy.
			String publishUrl = "F:/"+"babypic_360.xml";
			String destFileName = "F:/"+"babypic_360.xml";
			
			writeFile(publishUrl, text);
			
			try {
				transferFile(publishUrl, destFileName);
			} catch (IOException e) {
				System.err.println("文件转码失败！");
				e.printStackTrace();
			}
			System.err.println("文件转码完成！");
		}
		
		public void writeFile(String destFilePath, String text){
			File toFile = new File( destFilePath);           
			if (!toFile.getParentFile().exists()){
				toFile.getParentFile().mkdirs();
			}
			if (org.apache.commons.lang.StringUtils.isEmpty(text)){
				text = "";
			}
			OutputStream out = null;
			try {
				out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(toFile)));
				// The bytes use the platform default charset and are later decoded as GBK, so the
				// result is correct only where the default is GBK.
				out.write(text.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if (out != null){
					try {
						out.close();
						out = null;
					} catch (Exception e) {;}
				}
			}
		}
		
		// Re-reads the file as GBK and rewrites it as UTF-8
		public void transferFile(String srcFileName, String destFileName) throws IOException {
	         String line_separator = System.getProperty("line.separator");
	         FileInputStream fis = new FileInputStream(srcFileName);
	         StringBuffer content = new StringBuffer();
	         DataInputStream in = new DataInputStream(fis);
	         BufferedReader d = new BufferedReader(new InputStreamReader(in, "GBK"));
	         String line = null;
	         while ((line = d.readLine())!=null) {    
	             content.append(line+line_separator); 
	         }
	         d.close();
	         in.close();
	         fis.close(); 
	         // Reading finishes and the input is closed before this stream truncates the
	         // destination, which allows the same path for both.
	         Writer ow = new OutputStreamWriter(new FileOutputStream(destFileName),"utf-8");
	         ow.write(content.toString());
	         ow.close();
		}
	
	public static void main(String args[]){
		new GroupFor360UtilTwo().run(args);
	}
}
