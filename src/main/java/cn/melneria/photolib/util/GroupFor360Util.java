/*
 * Turns spreadsheet rows into an XML feed in which each keyword becomes an item listing up to four
 * photos of a photo group, then writes the feed to disk. run reads the first sheet, takes a group
 * id from each row's link and loads that group's photos through the DAO. It appends the item
 * markup to one buffer. writeFile(String) saves the buffer, and transferFile then re-encodes the
 * saved file in place. hasReadLine holds the row being processed, so that a failure can report how
 * far the run got.
 */
package cn.melneria.photolib.util;

import cn.melneria.photolib.entity.Photo;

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
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.gelivable.dao.GeliUtils;

public class GroupFor360Util {
	
	int hasReadLine = 0;
	
	public void run(String[] args){
		try {
			Workbook book = null;
			File srcFile = new File("F:\\book.xls");
			StringBuffer bf = new StringBuffer();
			bf.append("<?xml version='1.0' encoding='UTF-8'?>\n").append("<DOCUMENT>\n"); 
			if(srcFile.exists()){
				book = Workbook.getWorkbook(srcFile);
				Sheet sheet = book.getSheet(0);
				int rownum = sheet.getRows();
				// Row 0 is skipped as a header, and rows with a blank keyword produce no item.
				for(int i=1;i<rownum;i++){
					hasReadLine = i;
					String keyword = sheet.getCell(0, i).getContents();
					if(org.apache.commons.lang.StringUtils.isEmpty(keyword.trim()))
						continue;
					keyword = keyword.trim();
					String title = sheet.getCell(1, i).getContents();
					String groupLink = sheet.getCell(2, i).getContents();
					// The group id is the text between "photo/" and ".html" in the link, so
					// ".../photo/123.html" gives "123".
					String groupId = org.apache.commons.lang.StringUtils.substringBetween(groupLink, "photo/", ".html");
					bf.append("<item>\n");
					bf.append("<key><![CDATA[").append(keyword).append("]]></key>\n");
					bf.append("<display>\n");
					bf.append("<title><![CDATA[").append(title).append("]]></title>\n");
					bf.append("<url><![CDATA[").append(groupLink).append("#ldjc4ta=360_PP").append("]]></url>\n");
					bf.append("<isstep><![CDATA[1]]></isstep>\n");
					String sql = "select photo_id from phl_photo where group_id = ? order by seq limit 4";
					// The query already limits the result to four photos in seq order, and the
					// loop below caps it at four again.
					List<Photo> listPhoto = GeliUtils.getDao().list(Photo.class, sql, new Object[]{groupId});
					if(listPhoto!=null && listPhoto.size()>0){
						for(int j=0;j<4&&j<listPhoto.size();j++){
							Photo p = listPhoto.get(j);
							bf.append("<step>\n");
							bf.append("<img><![CDATA[").append(p.getNormalUrl()).append("]]></img>\n");
							bf.append("<url><![CDATA[http://pp.example/group/").append(p.getPhotoId()).
							append(".html]]></url>\n");
							String desc="";
							if(p.getDescription()!=null){
								desc = p.getDescription();
								// When the second character is a dot, the first two characters and
								// the last one are dropped, so "1.Hello." becomes "Hello".
								// Math.max keeps the end index from falling below the start for a
								// short text such as "1.", which becomes empty.
								if(desc.startsWith(".", 1)){
									desc = desc.substring(2, Math.max(2, desc.length()-1));
								}								
							}
							// Descriptions of 18 or more characters are cut to 15 plus "...", so a
							// 20-character text becomes 18 characters; texts of 16 or 17
							// characters pass unchanged.
							if(desc.length()>=18){
								desc = desc.substring(0, 15)+"...";
							}
							bf.append("<description><![CDATA["+desc+"]]></description>\n");
							bf.append("</step>\n");
						}
					}
					bf.append("<more_url><![CDATA[").append(groupLink).append("#ldjc4ta=360_PP").append("]]></more_url>\n");
					bf.append("<source><![CDATA[示例网站]]></source>\n");
					bf.append("</display>\n");
					bf.append("</item>\n");
				}
				bf.append("</DOCUMENT>");				
			}else{
				// A missing workbook is wrapped by the catch below like any other error, and the
				// message reports row 0.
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
			// Both paths name the same file, so transferFile rewrites the file that was just
			// written.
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
			// Missing parent directories are created, and a null or empty text yields an empty
			// file.
			if (!toFile.getParentFile().exists()){
				toFile.getParentFile().mkdirs();
			}
			if (org.apache.commons.lang.StringUtils.isEmpty(text)){
				text = "";
			}
			OutputStream out = null;
			try {
				out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(toFile)));
				// getBytes uses the platform default charset while transferFile decodes as GBK, so
				// the output reads correctly only where the default charset is GBK.
				out.write(text.getBytes());
			} catch (Exception e) {
				// Write errors are printed and swallowed, so writeFile(String) still goes on to
				// transferFile.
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
	         // Each line is rejoined with the platform line separator, so the rewritten file ends
	         // with a separator even if the original did not.
	         while ((line = d.readLine())!=null) {    
	             content.append(line+line_separator); 
	         }
	         d.close();
	         in.close();
	         fis.close(); 
	         // The source is fully read and closed before this stream opens and truncates the
	         // destination, which is what lets source and destination be the same path.
	         Writer ow = new OutputStreamWriter(new FileOutputStream(destFileName),"utf-8");
	         ow.write(content.toString());
	         ow.close();
		}
	
	public static void main(String args[]){
		new GroupFor360Util().run(args);
	}
}
