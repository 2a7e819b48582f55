/*
 * Turns recent photo groups from two fixed categories into a list of string maps, one per photo,
 * in the field layout Baidu expects, and writes a given text out as a published file. getItemList
 * drives the listing: getItemMainInfo fetches the joined group and photo rows, and getItem turns
 * each row into a map, looking up the category name through getAlbum_type. The fields album_id,
 * album_fromurl and index carry state from one getItem call to the next, so rows must be fed in
 * album order. writeFile(String) writes the text as GBK, transcodes that file to UTF-8 in place,
 * then writes a control file that points at the publish directory.
 */
package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.gelivable.dao.GeliDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class Intf4BaiduService {
	@Autowired
	protected GeliDao geliDao;
	/**
	 * Position of the current photo within its album; getItem reset it to 0 whenever album_id
	 * changes.
	 */
	private int index;
	String album_id = "0";
	String album_fromurl = "";

	@Transactional
	public synchronized List<HashMap<String, String>> getItemList(int num) {
		// Resetting album_id makes the first row's album count as new, so numbering starts at 0 on
		// each call.
		album_id = "0";
		List<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
		List mainInfo = getItemMainInfo(num);
		if (mainInfo != null && mainInfo.size() > 0) {
			for (int i = 0; i < mainInfo.size(); i++) {
				Map row = (Map) mainInfo.get(i);
				HashMap<String, String> item = getItem(row);
				itemList.add(item);
			}
		}
		return itemList;
	}

	// 拼装百度要的格式
	public HashMap<String, String> getItem(Map row) {
		HashMap<String, String> item = new HashMap<String, String>();
		// Rows from albums 5, 5, 7 get album_pic_seq 0, 1, 0 and album_is_cover 1, 0, 1.
		if (!album_id.equals(row.get("album_id").toString())) {
			album_id = row.get("album_id").toString();
			index = 0;
		}
		if (index == 0) {
			// The album link is taken from the first photo's id and reused for the later photos of
			// the same album.
			album_fromurl = "http://beauty.example/group/"
					+ row.get("pId").toString() + ".html";
			item.put("album_is_cover", "1");
		} else {
			item.put("album_is_cover", "0");
		}
		Photo photo = null;
		if (row.get("pId") != null) {
			photo = Photo.getById(Integer.parseInt(row.get("pId").toString()));
		}
		item.put("album_id", row.get("album_id").toString());
		item.put("album_title", row.get("album_title").toString());
		item.put("pic_title", row.get("album_title").toString());
		item.put("album_pic_seq", String.valueOf(index));
		item.put("pic_url", photo.getSourceUrl());
		item.put("album_fromurl", album_fromurl);
		item.put("album_type", getAlbum_type(Integer.parseInt(row.get("cateId")
				.toString())));
		item.put("pic_tag", getAlbum_type(Integer.parseInt(row.get("cateId")
				.toString())));
		item.put("pic_fromurl", "http://beauty.example/group/"
				+ row.get("pId").toString() + ".html");
		// Advanced after the map is filled, so the first photo of an album gets sequence 0.
		index++;
		return item;
	}

	// 得到图片列表
	public List getItemMainInfo(int num) {
		// Each branch takes at most num rows with MySQL "limit 0,?", so up to 2*num rows in total,
		// newest group first and photos by seq within a group.
		String sql = "(SELECT pg.group_id album_id,pg.name album_title,pp.photo_id pId,pp.NAME pic_title,pp.seq album_pic_seq,"
				+ "pg.category_id cateId,update_at FROM phl_group pg JOIN phl_photo pp ON pg.group_id = pp.group_id "
				+ "WHERE pg.category_id = 11 and pg.status = 1 ORDER BY pg.group_id DESC,pp.seq ASC limit 0,?)"
				+ "union all "
				+ "(SELECT pg.group_id album_id,pg.name album_title,pp.photo_id pId,pp.NAME pic_title,pp.seq album_pic_seq,"
				+ "pg.category_id cateId,update_at FROM phl_group pg JOIN phl_photo pp ON pg.group_id = pp.group_id "
				+ "WHERE pg.category_id = 67 and pg.status = 1 ORDER BY pg.group_id DESC,pp.seq ASC limit 0,?)";
		return geliDao.getSimpleJdbcTemplate().queryForList(sql,
				new Object[] { num, num });
	}

	public String getAlbum_type(int cateId) {
		String sql = "SELECT c.name FROM phl_category c where c.category_id = ?";
		String cateName = geliDao.getSimpleJdbcTemplate().queryForObject(sql, String.class, new Object[]{cateId});
		return cateName;
	}

	public void writeFile(String text) {
		// The timestamp names the publish subdirectory and the control file, so one call writes a
		// matching pair.
		SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = DATE_FORMAT.format(new Date());

		InputStream is = this.getClass().getResourceAsStream(
				"/intf4Baidu.properties");
		Properties props = new Properties();
		String publishRoot = null;
		String ctl4syncRoot = null;
		String appName = null;
		try {
			props.load(is);
			publishRoot = props.getProperty("publishRoot");
			ctl4syncRoot = props.getProperty("ctl4syncRoot");
			appName = props.getProperty("appName");
		} catch (IOException e1) {
			System.err.println("载入properties文件异常");
			throw new RuntimeException(e1);
		}
		// The path has the form publishRoot + timestamp + "/" + appName + "/baidu/baidu.xml", so
		// publishRoot must end with a separator.
		writeFile(publishRoot + timestamp + "/" + appName + "/baidu/baidu.xml",
				text);
		try {
			// Source and destination are the same path: the GBK file is rewritten as UTF-8 in
			// place.
			transferFile(publishRoot + timestamp + "/" + appName
					+ "/baidu/baidu.xml", publishRoot + timestamp + "/"
					+ appName + "/baidu/baidu.xml");
		} catch (IOException e) {
			System.err.println("文件转码失败！");
			throw new RuntimeException(e);
		}
		// The control file's content is the publish directory for this timestamp, not the XML
		// text.
		writeFile(ctl4syncRoot + timestamp + ".ctl", publishRoot + timestamp);
	}

	public void writeFile(String destFilePath, String text) {

		File toFile = new File(destFilePath);
		// Missing parent directories are created first, so new timestamped directories can be
		// written.
		if (!toFile.getParentFile().exists()) {
			toFile.getParentFile().mkdirs();
		}
		// Text that StringUtils.isEmpty reports as empty is replaced with "", so an empty file is
		// written.
		if (StringUtils.isEmpty(text))
			text = "";
		OutputStream out = null;
		try {
			out = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(toFile)));
			out.write(text.getBytes("GBK"));
			out.flush();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (out != null) {
				try {
					// A failure while closing is swallowed, so only write errors reach the caller.
					out.close();
					out = null;
				} catch (Exception ex) {
				}
			}
		}
	}

	public void transferFile(String srcFileName, String destFileName)
			throws IOException {
		String line_separator = System.getProperty("line.separator");

		FileInputStream fis = new FileInputStream(srcFileName);
		StringBuffer content = new StringBuffer();
		DataInputStream in = new DataInputStream(fis);
		// The whole file is decoded as GBK and line endings are normalised to the platform
		// separator.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				"GBK"));

		// 每次读取一行
		String line = null;
		while ((line = reader.readLine()) != null) {
			content.append(line + line_separator);
		}

		// Reading ends and the input streams close before the output stream truncates the file,
		// which is what lets source and destination be the same path.
		reader.close();
		in.close();
		fis.close();

		Writer ow = new OutputStreamWriter(
				new FileOutputStream(destFileName), "utf-8");
		ow.write(content.toString());
		ow.close();
	}
}
