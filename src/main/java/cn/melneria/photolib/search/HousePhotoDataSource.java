/*
 * Builds search-index documents for photos, with paged readers for a from/to window. The append
 * reader joins each photo to its group, category, description, thumbnail file and counter. The
 * delete reader lists ids of photos whose group or category is marked -1. Each append row becomes
 * a field map in extractAppendData, which runs three more lookups per row on the current reader
 * connection: group tags, photo tags and cover URL. The lookup statements are prepared once, on
 * first use, and reused for later rows with only the parameter changed.
 */
package cn.melneria.photolib.search;

import cn.melneria.photolib.entity.Tag;
import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.data.DBPageDataSource;
import cn.melneria.search.common.data.DataProcessor;
import cn.melneria.search.common.data.DbDataReader;
import cn.melneria.search.common.data.OffsetPageDataReader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

/**
 * 装修图索引DataSource实现
 */
public class HousePhotoDataSource extends DBPageDataSource {

	/**
	 * Pool that createConnection draws each reader connection from.
	 */
	private DataSource searchDataSource;

	/**
	 * Formats create_at to second precision on a 24-hour clock for score_column_time.
	 */
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Null until the first lookup; getTag, getCover and getPhotoTag each prepare their own
	 * statement once and afterwards only rebind its parameter.
	 */
	protected PreparedStatement tagPS = null;

	private PreparedStatement coverPS = null;

	protected PreparedStatement photoTagPS = null;
	
	protected static final String tagSql = "SELECT b.value AS tag FROM phl_group_phl_tag a, phl_tag b WHERE a.tag_id = b.tag_id AND a.group_id = ?";
	
	/**
	 * The LEFT JOIN keeps tags that have no extra_tag row; their tagId comes back null and
	 * getPhotoTag stores it as 0.
	 */
	protected static final String photoTagSql = "SELECT b.value AS tag, e.extra_id AS tagId FROM phl_photo_phl_tag a, phl_tag b LEFT JOIN phl_extra_tag e on b.value=e.value WHERE a.tag_id = b.tag_id AND a.photo_id = ?";

	private static final String coverSql = "select url from phl_photo where group_id=? order by seq limit 0,1";
	
	/**
	 * Second cover fallback: the type 2 picture file of the group's lowest-seq photo.
	 */
	private static final String coverSql2 = "select f.url from phl_pic_file f, phl_photo p where f.photo_id = p.photo_id and f.type = 2 and p.group_id=? order by p.seq limit 0, 1";

	/**
	 * A null from selects a full build of everything updated before to; the append reader always
	 * reads to, so it must be set.
	 */
	public HousePhotoDataSource(Date from, Date to, int pageSize, DataSource searchDataSource) {
		super(from, to, pageSize);

		this.searchDataSource = searchDataSource;
	}

	protected java.sql.Connection createConnection() throws IndexException {
		try {
			return this.searchDataSource.getConnection();
		}
		catch (SQLException e) {
			throw new IndexException(e);
		}
	}

	protected DbDataReader createAppendReader(int pageSize, Connection conn, DataProcessor appendProcessor) {

		return new OffsetPageDataReader(conn, pageSize, appendProcessor) {

			// The binding order must match the placeholders getSql appends. With from set, indexes
			// 1 to 4 are the group and category (from, to) pairs, 5 is the offset and 6 the page
			// size. Without from, index 1 is to, 2 the offset and 3 the page size.
			protected void setStatParams(PreparedStatement stat, int offset, int pageSize) throws SQLException {
				int index = 1;
				if (from != null) {
					stat.setTimestamp(index++, new Timestamp(from.getTime()));
					stat.setTimestamp(index++,new Timestamp(to.getTime()));
					stat.setTimestamp(index++, new Timestamp(from.getTime()));
					stat.setTimestamp(index++,new Timestamp(to.getTime()));
				}else {
					stat.setTimestamp(index++, new Timestamp(to.getTime()));
				}
				
				stat.setInt(index++, offset);
				stat.setInt(index++, pageSize);
			}

			protected String getSql() {
				// The title falls back to the group name and the summary to the first 1500
				// characters of the group description. The thumbnail inserts _small before the
				// last dot, e.g. a/b.jpg: length 7, the dot is 4th from the end, so a/b + _small +
				// .jpg gives a/b_small.jpg. Without a photo url it uses the type 3 picture file.
				String sql =  "SELECT p.photo_id AS id, CASE WHEN p.name IS NULL THEN g.name ELSE p.name END title, CASE WHEN p.description IS NOT NULL THEN p.description ELSE SUBSTRING(gdesc.description, 1, 1500) END summary, CASE WHEN p.url IS NOT NULL THEN CONCAT(SUBSTRING(p.url, 1, LENGTH(p.url)-INSTR(REVERSE(p.url), '.')), '_small', SUBSTRING(p.url, LENGTH(p.url)-INSTR(REVERSE(p.url), '.') + 1)) ELSE pf.url END thumb_url,g.create_at, g.group_id, g.cover, p.url, s.pv AS acs, p.photo_id AS big_pic_id, g.category_id AS typeid, c.name AS cluster_category FROM phl_group g LEFT JOIN phl_photo p ON p.group_id = g.group_id LEFT JOIN phl_group_desc gdesc ON gdesc.group_id = p.group_id LEFT JOIN phl_pic_file pf ON pf.photo_id = p.photo_id AND pf.type = 3 left join phl_category c on g.category_id = c.category_id LEFT JOIN phl_counter s ON s.group_id = g.group_id WHERE c.status = 1 AND g.status = 1 AND g.category_id <> 823 AND g.category_id <> 825 ";
 				if (from != null) {
 					sql += "AND ((g.update_at > ? and g.update_at < ?) OR (c.update_at > ? and c.update_at < ?))";
 				} else {
 					sql += "AND g.update_at < ?";
 				}
 				// Ordering by group, then photo, gives a fixed row order, so consecutive offset
 				// pages neither overlap nor skip rows while the data is unchanged.
 				sql += " order by g.group_id, p.photo_id limit ?,?";				
 				
				return sql;
			}

		};
	}

	protected DbDataReader createDeleteReader(int pageSize, Connection conn, DataProcessor deleteProcessor) {

		return new OffsetPageDataReader(conn, pageSize, deleteProcessor) {

			// Parameters are bound only when from is set; without from, getSql returns null.
			protected void setStatParams(PreparedStatement stat, int offset, int pageSize) throws SQLException {
				int index = 1;
				if (from != null) {
					stat.setTimestamp(index++, new Timestamp(from.getTime()));
					stat.setTimestamp(index++, new Timestamp(to.getTime()));
					stat.setTimestamp(index++, new Timestamp(from.getTime()));
					stat.setTimestamp(index++, new Timestamp(to.getTime()));
					stat.setInt(index++, offset);
					stat.setInt(index++, pageSize);
				}
			}

			protected String getSql() {
				String sql = null;
				if (from != null) {
					// Picks photos whose group or category was updated inside the window and now
					// has status -1.
					sql = "SELECT p.photo_id AS id FROM phl_photo p LEFT JOIN phl_group g ON p.group_id = g.group_id LEFT JOIN phl_category c ON g.category_id = c.category_id WHERE (g.update_at > ? AND g.update_at < ? AND g.status = -1)  OR (c.update_at > ? AND c.update_at < ? AND c.status = -1) order by p.photo_id asc limit ?,?";
				}

				return sql;
			}

		};
	}

	/**
	 * Maps one photo row to index fields and returns true for every row. The two tag lookups and
	 * the cover lookup each issue a query for this row.
	 */
	protected boolean extractAppendData(ResultSet rs, Map<String, Object> map) throws SQLException, InterruptedException {
		map.put("id", rs.getString("id"));
		map.put("title", rs.getString("title"));
		map.put("date", rs.getDate("create_at"));
		map.put("group_photo_tag", getTag(rs));
		List<Tag> tagList = getPhotoTag(rs);
		List<String> nameArr = new ArrayList<String>();
		List<Long> idArr = new ArrayList<Long>();
		for (Tag tag : tagList) {
			idArr.add(tag.getTagId());
			nameArr.add(tag.getValue());
		}
		map.put("keyword", nameArr);
		map.put("group_photo_tag_id", idArr);
		map.put("summary", rs.getString("summary"));
		map.put("access", rs.getString("acs"));
		map.put("group_id", rs.getString("group_id"));
		map.put("cluster_category", rs.getString("cluster_category"));
		map.put("type_id", rs.getString("typeid"));
		map.put("big_pic_id", rs.getString("big_pic_id"));
		map.put("type", "o_photo");
		// Holds create_at as text, through getDate.
		map.put("score_column_time", "" + getDate(rs));
		
		map.put("thumb_URL", rs.getString("thumb_URL"));
		// iscover is 1 only when this photo's url is non-empty and equals the resolved cover. For
		// example, with an empty group cover the first photo by seq matches its own url and gets
		// 1.
		String cover = getCover(rs);
		map.put("cover", cover);
		String url = rs.getString("url");
		if (StringUtils.isNotEmpty(url) && url.equals(cover))
			map.put("iscover", 1);
		else
			map.put("iscover", 0);
		return true;
	}

	protected String extractDeleteKey(ResultSet rs) throws SQLException, InterruptedException {

		return rs.getString("id");
	}

	/**
	 * Runs photoTagSql for this photo id, skipping blank tag values and storing 0 as the id when
	 * no extra id exists.
	 */
	protected List<Tag> getPhotoTag(ResultSet rs) throws SQLException, InterruptedException {
		if(photoTagPS == null)
			photoTagPS = getCurrentDBConn().prepareStatement(photoTagSql);
		photoTagPS.setLong(1, rs.getLong("id"));
		ResultSet tagRS = photoTagPS.executeQuery();
		List<Tag> tagList = new ArrayList<Tag>();
		
		while(tagRS.next()) {
			if(!StringUtils.isBlank(tagRS.getString("tag"))){
				Tag tag = new Tag();
				tag.setTagId(tagRS.getString("tagId") == null?0:tagRS.getLong("tagId"));
				tag.setValue(tagRS.getString("tag"));
				tagList.add(tag);
			}
		}
		
		tagRS.close();
		return tagList;
	}
	
	/**
	 * Collects every tag value of the row's group without filtering, so null or blank values are
	 * kept.
	 */
	protected List<String> getTag(ResultSet rs) throws SQLException, InterruptedException {
		if (tagPS == null) {
			tagPS = getCurrentDBConn().prepareStatement(tagSql);
		}
		tagPS.setLong(1, rs.getLong("group_id"));
		ResultSet tagRS = tagPS.executeQuery();
		List<String> tag = new ArrayList<String>();
		while (tagRS.next()) {
			tag.add(tagRS.getString("tag"));
		}
		tagRS.close();
		return tag;
	}

	/**
	 * Resolution order: the group's cover column when it is non-blank, then the url of the
	 * lowest-seq photo, then that photo's type 2 file url. Otherwise it returns the original null
	 * or blank value.
	 */
	protected String getCover(ResultSet rs) throws SQLException, InterruptedException {
		String cover = rs.getString("cover");
		if (cover == null
				|| cover.trim().length() == 0) {
			if (coverPS == null)
				coverPS = getCurrentDBConn().prepareStatement(coverSql);
			coverPS.setLong(1, rs.getLong("group_id"));
			ResultSet coverRS = coverPS.executeQuery();

			if (coverRS.next()) {
				cover = coverRS.getString("url");
			} else {
				coverRS.close();
				// fall back to the picture file table, keeping coverPS for the primary query
				PreparedStatement fallbackPS = getCurrentDBConn().prepareStatement(coverSql2);
				fallbackPS.setLong(1, rs.getLong("group_id"));
				coverRS = fallbackPS.executeQuery();
				if(coverRS.next()){
					cover= coverRS.getString("url");
				}
				coverRS.close();
				fallbackPS.close();
			}
			coverRS.close();
		}
		return cover;
	}

	protected String getDate(ResultSet rs) throws SQLException {
		return dateFormat.format(rs.getTimestamp("create_at"));
	}
}
