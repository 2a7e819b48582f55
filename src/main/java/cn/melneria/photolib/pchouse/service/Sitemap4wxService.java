/*
 * Builds "wx" sitemap XML from two database queries: extra-tag list pages, and photo pages whose
 * tags match normal extra tags. genSitemapFiles resolves <publish root>/sitemap/wx_xml, optionally
 * wipes it, then pages through each query PAGESIZE rows at a time and appends url entries to
 * numbered files in the wx subfolder. The counter file wx-xmlFileCount.txt holds the number of the
 * current file; it is bumped when a section starts or a file reaches 2 MB. genIndexFile then
 * writes or extends the index, which is copied up one directory. Because the counter file and the
 * index persist between runs, an incremental run continues the numbering and the index rather than
 * restarting them.
 */
package cn.melneria.photolib.pchouse.service;

import cn.melneria.photolib.entity.Config;
import cn.melneria.photolib.service.CategoryService;
import cn.melneria.photolib.util.SqlBuilder;
import cn.melneria.photolib.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.gelivable.dao.GeliDao;
import org.springframework.beans.factory.annotation.Autowired;

public class Sitemap4wxService {

	@Autowired
	protected GeliDao geliDao;
	@Autowired
	protected CategoryService categoryservice;
	
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Rows per query page; the page count is a ceiling division, for example 2500 rows gives
	 * (2500-1)/1000+1 = 3 pages.
	 */
	public static final int PAGESIZE = 1000;
	
	private String getSitemapFileHeader(){
		String fileHeader = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<urlset>\n";
		return fileHeader;
	}
	
	private String getSitemapFileTail(){
		return "</urlset>";
	}
	
	/**
	 * 获取图片存放的根目录
	 * @return
	 */
	private String getRootPath(){
		// The root comes from the publish_url value of config row 1 and falls back to a fixed
		// directory when that value is blank.
		String savePath = Config.getById(1l).get("publish_url");
		if(StringUtils.isBlank(savePath)){
			savePath = "/data/web/pchouse-photo";
		}
		return savePath;
	}

	
	private String getSavePath(){
		String savePath = "sitemap";
		return savePath;
	}
	
	/**
	 * 获取存放xml文件的目录
	 * @param type
	 * @return
	 */
	private String getFolderPath(String type){
		// Creates one level at a time with mkdir: root, then root/sitemap, then
		// root/sitemap/<type>_xml; for example, type wx gives .../sitemap/wx_xml.
		String fullpath = getRootPath();
		File file = getFile(fullpath);
		file = getFile(file.getAbsolutePath()+ File.separator + getSavePath());
		file = getFile(file.getAbsolutePath()+ File.separator + type+"_xml");
		return file.getAbsolutePath();
	}
	/**
	 * 如果文件不存在就创建
	 * @param dirName
	 */
	private File getFile(String dirName){
		File file = new File(dirName);
		if(!file.exists()){
			file.mkdir();
		}
		return file;
	}
	
	/**
	 * flag true appends and false truncates; missing parent directories are created first, and
	 * errors are printed rather than thrown.
	 */
	public void write2File(String fileName,String content,boolean flag){
		BufferedWriter bw = null;
		try {
			File file = new File(fileName);
			file = file.getParentFile();
			if(!file.exists()){
				file.mkdirs();
			}
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(fileName),flag),"UTF-8"));
			bw.write(content);
			bw.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 获得目录，可选清空目录内的文件
	 * @param folderPath
	 * @param type
	 * @param deleteDirFiles
	 * @return
	 */
	public File getEmptyDir(String folderPath,String type,boolean deleteDirFiles){
		// With a null type this returns folderPath itself, otherwise its type subfolder; the
		// numbered xml files live in that subfolder, while the counter file and index sit directly
		// in folderPath.
		File file = getFile(folderPath);
		if (type != null) {
			file = getFile(file.getAbsolutePath() + File.separator + type);
		}
		if(deleteDirFiles){
			deleteDirFiles(file);
		}
		return file;
	}
	/**
	 * 清空目录内的文件
	 * @param file
	 */
	public void deleteDirFiles(File file){
		// Deletes only direct children; File.delete fails on a non-empty directory, so a populated
		// subfolder survives and needs its own call.
		if(file != null && file.isDirectory()){
			File[] files = file.listFiles();
			for (File f : files) {
				f.delete();
			}
		}
	}
	
	/**
	 * 判断sitemap文件大小是否达到2M
	 * @param fileName
	 * @return
	 */
	private boolean checkIsApart(String fileName){
		boolean apart = false;
		FileInputStream fin = null;
		try{
			fin = new FileInputStream(fileName);
			// available() on a fresh FileInputStream gives the file's byte length here, and the
			// limit is 2*1024*1024 = 2097152 bytes; a missing file prints an exception and counts
			// as not full.
			if(fin.available()>=2*1024*1024){
				apart = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return apart;
	}
	/**
	 * 获取当前xml文件名
	 * @param folderPath
	 * @param type
	 */
	private String getGenXmlFileName(String folderPath, String type) {
		// Uses the current count without changing it; for example, a count of 3 gives
		// folderPath/wx/www_wx_sitemap_3.xml.
		String xmlFileRecord = folderPath + File.separator + type+ "-xmlFileCount.txt";
		int xmlFileCount = getGenXmlFileCount(xmlFileRecord);
		String fileNamePrefix = "www_" + type + "_sitemap_";
		String xmlFileName = folderPath + File.separator + type + File.separator + fileNamePrefix + xmlFileCount + ".xml";
		return xmlFileName;
	}
	/**
	 * 获取生成xmls文件的总数
	 * @param folderPath
	 * @return
	 */
	private int getGenXmlFileCount(String folderPath) {
		// The counter file is created with "0" when absent, and blank or unparsable content also
		// yields 0.
		int count = 0;
		String line = null;
		File xmlFileRecord = new File(folderPath);
		if (!xmlFileRecord.exists()) {
			write2File(folderPath, "0", false);
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(folderPath),"UTF-8"));
			line = br.readLine();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		line = StringUtils.isBlank(line) ? "0" : line.trim();
		try {
			count = Integer.parseInt(line);
		} catch (Exception e) {
		}
		return count;
	}
	
	/**
	 *记录xml文件的个数 
	 * @param folderPath
	 * @param type
	 */
	private void recordXmlFileCount(String folderPath, String type) {
		String xmlFileRecord = folderPath + File.separator + type+ "-xmlFileCount.txt";
		int xmlFileCount = getGenXmlFileCount(xmlFileRecord);
		// Reads and then writes count+1, so it must run before getGenXmlFileName whenever a new
		// file is started; the first call on a fresh folder makes the count 1.
		write2File(xmlFileRecord, String.valueOf(xmlFileCount + 1), false);
	}
	
	/**生成sitemap文件组*/
	public void genSitemapFiles(boolean isWhole,boolean nowTime) {
		
		String type = "wx";
		//当isWhole=true时，重新生成全部
		//当isWhole=false，生成增加（需要判断index文件是否存在）
		//1.获取存放xml的目录
		String folderPath = getFolderPath(type);
		//目录下存放的是类似www_wx_sitemap_1.xml的文件
		//2.如果参数为重新生成全部，则删除之前生成的所有文件
		if(isWhole){
			// Removes the counter file and index at the folder top level, so numbering restarts at
			// 1 and the index is rebuilt; the wx subfolder itself is emptied by the getEmptyDir
			// call that follows.
			deleteDirFiles(new File(folderPath));
		}
		//3.生成xml文件
		//生成渠道(频道)标签xml文件
		//判断目录是否存在，重新生成全部时删除目录下所有文件，同时返回该文件对象
		getEmptyDir(folderPath,type,isWhole);
		
		int total = 0;
		int count = countTagUrl();
		if(count>0){
			total = (count-1) / PAGESIZE + 1;
		}
		List<Map<String, Object>> articles = null;
		if (total > 0) {
			// The first page always opens a new file: the counter is bumped and the header is
			// written with truncation, so on an incremental run the files from earlier runs are
			// left untouched.
			articles = findTagUrl(1, PAGESIZE);
			//生成对应的文件名
			recordXmlFileCount(folderPath, type);
			String xmlFileName = getGenXmlFileName(folderPath, type);
			write2File(xmlFileName, getSitemapFileHeader(), false);
			//生成对应的文件
			genXmlFileForChannels(articles, xmlFileName, type, nowTime);
			articles = null;
			//生成多个节点文件
			for (int i = 2; i <= total; i++) {
				articles = findTagUrl(i, PAGESIZE);
				xmlFileName = getGenXmlFileName(folderPath, type);
				//检查是否达到2M
				boolean apart = checkIsApart(xmlFileName);
				if (apart) {
					write2File(xmlFileName, getSitemapFileTail(), true);
					recordXmlFileCount(folderPath, type);
					xmlFileName = getGenXmlFileName(folderPath, type);
					write2File(xmlFileName, getSitemapFileHeader(), false);
				}

				genXmlFileForChannels(articles, xmlFileName, type, nowTime);
				articles = null;
			}
			// Closes whichever file is current after the last page.
			xmlFileName = getGenXmlFileName(folderPath, type);
			write2File(xmlFileName, getSitemapFileTail(), true);
		}
		
		//生成图片标签xml文件
		int photoPages = 0;
		int photoCount = countPageUrl();
		if(photoCount>0){
			photoPages = (photoCount-1) / PAGESIZE + 1;
		}
		List<Map<String, Object>> photos = null;
		if (photoPages > 0) {
			// The photo section always opens its own file and never continues the file left by the
			// tag section.
			photos = findPageUrl(1, PAGESIZE);
			//生成对应的文件名
			recordXmlFileCount(folderPath, type);
			String xmlFileName = getGenXmlFileName(folderPath, type);
			//生成对应的文件的头
			write2File(xmlFileName, getSitemapFileHeader(), false);
			//生成对应的文件内容
			genXmlFileForArticles(photos, xmlFileName, type, nowTime);
			photos = null;
			//生成多个节点文件的内容
			for (int i = 2; i <= photoPages; i++) {
				photos = findPageUrl(i, PAGESIZE);
				xmlFileName = getGenXmlFileName(folderPath, type);
				//检查是否达到2M
				boolean apart = checkIsApart(xmlFileName);
				if (apart) {
					write2File(xmlFileName, getSitemapFileTail(), true);
					recordXmlFileCount(folderPath, type);
					xmlFileName = getGenXmlFileName(folderPath, type);
					write2File(xmlFileName, getSitemapFileHeader(), false);
				}

				genXmlFileForArticles(photos, xmlFileName, type,nowTime);
				photos = null;
			}
			xmlFileName = getGenXmlFileName(folderPath, type);
			write2File(xmlFileName, getSitemapFileTail(), true);
		}
		
		//4.生成索引文件xml
		genIndexFile(folderPath, type);
		//5.将索引文件拷贝到父目录
		String indexFilePath = folderPath + File.separator + "www_" + type +  "_index.xml";
		// indexFile's parent is the wx_xml folder, so its grandparent is root/sitemap, which is
		// where the copy lands.
		File indexFile = new File(indexFilePath);
		if(indexFile.exists()){
			try {
				FileUtils.copyFileToDirectory(indexFile, indexFile.getParentFile().getParentFile());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * 根据列表生成xml
	 * @param articles 图片查询结果
	 * @param fileName
	 * @param type
	 * @param nowTime
	 */
	private void genXmlFileForArticles(List<Map<String, Object>> articles,String fileName,String type,boolean nowTime){
		// A null or empty page writes nothing, not even an empty append.
		if (articles == null || (articles != null && articles.size() == 0)) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> item : articles) {
			try {
				String url = "http://m.pchouse.com.cn/photo/group/"+item.get("item_id")+".html";
				String times = "";
				if(nowTime){
					times = sdf.format(new Date());
				}else{
					// The row's times value comes from update_at, and format needs a Date or
					// Number; any other value throws, so that entry is printed and skipped.
					times = sdf.format(item.get("times"));
				}
				sb.append("<url>\n");
				sb.append("<loc>").append(url).append("</loc>\n");
				sb.append("<lastmod>").append(times).append("</lastmod>\n");
				sb.append("<changefreq>daily</changefreq>\n");
				sb.append("<priority>0.8</priority>\n");
				sb.append("</url>\n");
			}catch (Exception e) {
				e.printStackTrace();
			}
		
		}
		write2File(fileName, sb.toString(), true);
	}
	
	private void genXmlFileForChannels(List<Map<String, Object>> articles,String fileName,String type,boolean nowTime){
		if (articles == null || (articles != null && articles.size() == 0)) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> item : articles) {
			try {
				// Tag entries link to the list path keyed by extra_id, while photo entries use the
				// group path keyed by photo_id.
				String url = "http://m.pchouse.com.cn/photo/plist/"+item.get("item_id")+"/";
				String times = "";
				if(nowTime){
					times = sdf.format(new Date());
				}else{
					times = sdf.format(item.get("times"));
				}
				sb.append("<url>\n");
				sb.append("<loc>").append(url).append("</loc>\n");
				sb.append("<lastmod>").append(times).append("</lastmod>\n");
				sb.append("<changefreq>daily</changefreq>\n");
				sb.append("<priority>0.8</priority>\n");
				sb.append("</url>\n");
			}catch (Exception e) {
				e.printStackTrace();
			}
		
		}
		write2File(fileName, sb.toString(), true);
	}
	
	public List<Map<String,Object>> findTagUrl(int pageNo, int pageSize) {
		SqlBuilder sql = new SqlBuilder();
			sql.appendSql(" SELECT t.extra_id AS item_id, t.update_at AS times FROM phl_extra_tag t ");
			sql.appendSql(" WHERE t.extra_id > ").appendValue(0);
			sql.appendSql(" AND t.status = ").appendValue(1);
			// MySQL-style LIMIT offset,count; for example, page 3 with size 1000 gives LIMIT
			// 2000,1000. Ordering by extra_id keeps page boundaries stable across calls.
			String querySql = sql.getSql() + " ORDER BY t.extra_id LIMIT " + ((pageNo - 1) * pageSize) +"," + pageSize;
			List<Map<String, Object>> list = geliDao.getSimpleJdbcTemplate().queryForList(querySql, sql.getValues());
			return list;
	}
	
	public int countTagUrl(){
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql(" SELECT t.extra_id AS item_id, t.update_at AS times FROM phl_extra_tag t ");
		sql.appendSql(" WHERE t.extra_id > ").appendValue(0);
		sql.appendSql(" AND t.status = ").appendValue(1);
		// Wraps the same select in a count, so the page total matches the rows that findTagUrl
		// will page through.
		String countSql = "select count(1) from ("+sql.getSql()+") v";
		int count = geliDao.count(countSql,sql.getValues());
		return count;
	}
	
	public List<Map<String,Object>> findPageUrl(int pageNo, int pageSize) {
		SqlBuilder sql = new SqlBuilder();
			// Joins photo to group and category, and photo to tag to extra tag by value, keeping
			// only status-1 categories, groups and extra tags; DISTINCT keeps a photo that matches
			// several tags from being listed more than once.
			sql.appendSql("SELECT DISTINCT p.photo_id AS item_id, g.update_at AS times FROM phl_photo p, phl_group g, phl_photo_phl_tag pt,")
				.appendSql(" phl_category c, phl_tag t, phl_extra_tag e WHERE p.group_id = g.group_id AND p.photo_id = pt.photo_id ")
				.appendSql(" AND g.category_id = c.category_id AND t.tag_id = pt.tag_id AND t.VALUE = e.value")
				.appendSql(" AND c.status = ").appendValue(1).appendSql(" AND g.status = ").appendValue(1)
				.appendSql(" AND e.status = ").appendValue(1).appendSql(" AND e.extra_id > ").appendValue(0);
			String querySql = sql.getSql() + " ORDER BY p.photo_id LIMIT " + ((pageNo - 1) * pageSize) +"," + pageSize;
			List<Map<String, Object>> list = geliDao.getSimpleJdbcTemplate().queryForList(querySql, sql.getValues());
			return list;
	}
	
	public int countPageUrl(){
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("SELECT DISTINCT p.photo_id AS item_id, g.update_at AS times FROM phl_photo p, phl_group g, phl_photo_phl_tag pt,")
				.appendSql(" phl_category c, phl_tag t, phl_extra_tag e WHERE p.group_id = g.group_id AND p.photo_id = pt.photo_id ")
				.appendSql(" AND g.category_id = c.category_id AND t.tag_id = pt.tag_id AND t.VALUE = e.value")
				.appendSql(" AND c.status = ").appendValue(1).appendSql(" AND g.status = ").appendValue(1)
				.appendSql(" AND e.status = ").appendValue(1).appendSql(" AND e.extra_id > ").appendValue(0);
		String countSql = "select count(1) from ("+sql.getSql()+") v";
		int count = geliDao.count(countSql,sql.getValues());
		return count;
	}
	
	/**
	 * 生成index索引文件
	 * @param folderPath 
	 * @param type 
	 */
	private void genIndexFile(String folderPath, String type) {
		//索引文件名
		String indexFilePath = folderPath+ File.separator + "www_" + type + "_index.xml";
		// The rebuilt index is written to this backup path and then renamed over the original.
		String bakFilePath = folderPath + File.separator + "www_" + type + "_bak.xml";
		File indexFile = new File(indexFilePath);
		File baseFolder = getEmptyDir(folderPath,null,false);
		File xmlFolder = getEmptyDir(folderPath, type,false);
		File[] list = xmlFolder.listFiles();
		//xml目录下文件的个数
		int xmlNumber = list.length;
		
		String xmlFileRecord = folderPath + File.separator + type + "-xmlFileCount.txt";
		int xmlFileCount = getGenXmlFileCount(xmlFileRecord);
		if (!indexFile.exists()) {
			BufferedWriter bw = null;
			try {
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(indexFilePath),"UTF-8"));
				bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				bw.write("<sitemapindex>\n");
				// A new index lists file numbers xmlFileCount-xmlNumber+1 through xmlFileCount;
				// for example, a counter of 5 with 5 files lists 1 to 5.
				bw.write(genIndexContent(xmlFileCount - xmlNumber, xmlFileCount, baseFolder.getName(),type).toString());
				bw.write("</sitemapindex>");
				bw.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		} else {
			BufferedReader br = null;
			BufferedWriter bw = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(indexFilePath),"UTF-8"));
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(bakFilePath),"UTF-8"));
				String line = null;
				int indexNumber = 0;
				while ((line = br.readLine()) != null) {
					// Copies every line except the closing tag and counts <sitemap> lines as
					// entries already listed; then entries indexNumber+1 to xmlFileCount are
					// appended, so 3 existing entries and a counter of 5 add files 4 and 5.
					if (!line.trim().equals("</sitemapindex>")) {
						bw.write(line);
						bw.newLine();
					}
					if (line.trim().equals("<sitemap>")) {
						indexNumber++;
					}
				}
				//索引中已有前indexNumber个文件，只追加之后生成的文件
				bw.write(genIndexContent(indexNumber, xmlFileCount, baseFolder.getName(),type).toString());
				bw.write("</sitemapindex>");
				bw.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					br.close();
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			// Deleting the index first lets the rename replace it.
			indexFile.delete();
			File bakFile = new File(bakFilePath);
			bakFile.renameTo(new File(indexFilePath));
				
		}
	}
	
	/**
	 * 生成index文件的内容
	 * @param folderPath
	 * @param type
	 * @return
	 */
	private StringBuilder genIndexContent(int fromIndex, int toIndex, String folderPath,String type) {
		String domain = "http://photo.pchouse.com.cn";
		// The index loc is relative to the domain, for example
		// sitemap/wx_xml/wx/www_wx_sitemap_N.xml.
		String path = getSavePath() + "/" + type + "_xml" + "/" + type + "/";
		String fileNamePrefix = "www_" + type + "_sitemap_";
		String date = sdf.format(new Date());
		StringBuilder sb = new StringBuilder();
		for (int i = fromIndex; i < toIndex; i++) {
			// Loop index i maps to file number i+1, so the range [fromIndex, toIndex) covers files
			// fromIndex+1 through toIndex.
			String fileName = fileNamePrefix + (i + 1) + ".xml";
			sb.append("<sitemap>\n");
			sb.append("<loc>").append("<![CDATA["+domain+"/").append(path).append(fileName).append("]]></loc>\n");
			sb.append("<lastmod>").append(date).append("</lastmod>\n");
			sb.append("</sitemap>\n");
		}
		return sb;
	}
}
