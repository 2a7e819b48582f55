/*
 * Turns photo groups from a set of categories into search-index documents, one batch per update
 * window. The abstract reader classes supply the connection, paging and the `from`/`to` window.
 * `createAppendReader` and `createDeleteReader` each build paged SQL restricted to the category 19
 * subtree that `getAllCategoryIds` assembles. For each append row, `extractAppendData` maps the
 * columns and then runs extra per-group queries for tags and cover on the current connection.
 * `getTag` must run before `putOthers`, because it sets `fileSize`, which `putOthers` then reads.
 */
package cn.melneria.photolib.search;

import cn.melneria.photolib.util.StringUtils;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ITFashionPhotoDataSource extends DBPageDataSource {
	private DataSource searchDataSource;

	/**
	 * Prepared lazily on the current connection the first time a row needs them, then reused for
	 * every later row, with only the group id parameter rebound.
	 */
	private PreparedStatement tagPS = null;
	private PreparedStatement coverPS = null;
	private PreparedStatement categoryPS;
	/**
	 * Holds the first tag value of the group that `getTag` last read, and is reset to null on each
	 * `getTag` call; `putOthers` writes it as "filesize".
	 */
	private String fileSize = null;
	private String tagSql = "select b.value as tag from phl_group_phl_tag a, phl_tag b where a.tag_id = b.tag_id and a.group_id = ?";
	/**
	 * Takes the group's lowest-`seq` photo and returns its own url, or if that is null, the url of
	 * its type-2 file row.
	 */
	private String coverSql = "SELECT CASE WHEN p.url IS NULL THEN f.url ELSE p.url END url FROM phl_photo p "
			+ " LEFT JOIN phl_pic_file f ON p.photo_id =f.photo_id AND f.TYPE = 2"
			+ " WHERE p.photo_id = (SELECT photo_id FROM phl_photo WHERE group_id = ? ORDER BY seq LIMIT 0,1)";
	/**
	 * Only active (status 1) direct children are returned; `extractAllChildrenIds` repeats this
	 * query to walk the whole subtree.
	 */
	private static final String categorySql = "select category_id from phl_category where parent_id = ? and status = 1";
	private static final Logger LOG = LoggerFactory.getLogger(ITFashionPhotoDataSource.class);

	public ITFashionPhotoDataSource(Date from, Date to, int pageSize, DataSource searchDataSource) {
		super(from, to, pageSize);
		this.searchDataSource = searchDataSource;
	}

	protected Connection createConnection() throws IndexException {
		try {
			return searchDataSource.getConnection();
		} catch (SQLException e) {
			throw new IndexException(e);
		}
	}

	/**
	 * Fills one index document per group row and always returns true, so every row is kept.
	 */
	@Override
	protected boolean extractAppendData(ResultSet rs, Map<String, Object> map) throws SQLException, InterruptedException {
		long group_id = rs.getLong("group_id");
		map.put("originalId", group_id);
		map.put("title", rs.getString("group_name"));
		map.put("url", group_id);
		map.put("date", rs.getDate("update_at"));
		map.put("category", rs.getString("category_name"));
		map.put("type", "IT时尚");
		map.put("cluster_category", "IT时尚");
		map.put("tag", getTag(rs));
		// Uses the same "pconline_fashion_group-" prefix as `extractDeleteKey`, so a delete key
		// names the same document id that the append wrote.
		map.put("id", "pconline_fashion_group-" + group_id);
		map.put("access", rs.getString("access"));
		putOthers(rs,map);
		return true;
	}

	@Override
	protected String extractDeleteKey(ResultSet rs) throws SQLException, InterruptedException {
		return "pconline_fashion_group-" + rs.getString("group_id");
	}

	@Override
	protected DbDataReader createAppendReader(int pageSize, Connection conn, DataProcessor appendProcessor) {
		return new OffsetPageDataReader(conn, pageSize, appendProcessor) {

			@Override
			protected void setStatParams(PreparedStatement stat, int offset, int pageSize) throws SQLException {
				int index = 1;
				if (from != null) {
					stat.setTimestamp(index++, new Timestamp(from.getTime()));
					stat.setTimestamp(index++, new Timestamp(to.getTime()));
					stat.setTimestamp(index++, new Timestamp(from.getTime()));
					stat.setTimestamp(index++, new Timestamp(to.getTime()));
				} else {
					stat.setTimestamp(index++, new Timestamp(to.getTime()));
				}
				stat.setInt(index++, offset);
				stat.setInt(index++, pageSize);
			}

			@Override
			protected String getSql() {
				// The category list is inlined as text rather than bound, and the subtree is
				// queried again each time this runs.
				String sql = "SELECT g.group_id ,g.name AS group_name ,g.cover,g.update_at,c.category_id ,c.name AS category_name,a.pv AS access" +
						" FROM phl_group g ,phl_category c ,phl_counter a" +
						" WHERE g.category_id = c.category_id AND g.group_id = a.group_id" +
						" AND g.STATUS = 1 AND c.STATUS = 1 AND c.category_id in(" + getAllCategoryIds(19) + ")";
				if (from != null) {
					sql += " AND ((g.update_at > ? and g.update_at < ?) OR (c.update_at > ? and c.update_at < ?))";
				} else {
					sql += " AND g.update_at < ?";
				}
				sql += "  ORDER BY g.group_id DESC limit ?,?";
				return sql;
			}
		};
	}

	@Override
	protected DbDataReader createDeleteReader(int pageSize, Connection conn, DataProcessor deleteProcessor) {
		return new OffsetPageDataReader(conn, pageSize, deleteProcessor) {

			@Override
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

			@Override
			protected String getSql() {
				String sql = null;
				if (from != null) {
					// Picks groups that were disabled (status -1) within the window under an
					// active category, or whose category was disabled within the window while the
					// group's status is not 0.
					sql = "SELECT g.group_id FROM phl_group g ,phl_category c"
							+ " WHERE g.category_id = c.category_id AND"
							+ " ((g.update_at > ? AND g.update_at < ? AND g.status = -1 AND c.status = 1) OR "
							+ " (c.update_at > ? AND c.update_at < ? AND c.status = -1 AND g.STATUS != 0))"
							+ " AND c.category_id in(" + getAllCategoryIds(19) + ")"
							+ " ORDER BY g.group_id DESC limit ?,?";
				}
				return sql;
			}
		};
	}

	/**
	 * Builds a comma list that starts with the given id and continues with its subtree in
	 * depth-first order. For example, with children 20 and 21, and 30 under 21, the result is
	 * "19,20,21,30". With no children it is just "19".
	 */
	public String getAllCategoryIds(int categoryId) {
		List<Integer> categoryIdList = new ArrayList<>();
		StringBuilder cids = new StringBuilder();
		cids.append(categoryId);
		cids.append(",");
		try {
			extractAllChildrenIds(categoryId, categoryIdList);
			for (Integer cid : categoryIdList) {
				cids.append(cid);
				cids.append(",");
			}
			// Drops the trailing comma added after the last id.
			cids.deleteCharAt(cids.length() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (categoryPS != null)
					categoryPS.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return cids.toString();
	}

	private void extractAllChildrenIds(int categoryId, List<Integer> categoryIdList) throws SQLException, InterruptedException {
		List<Integer> categoryIds = getCategoryChildrenIds(categoryId);
		for (Integer cid : categoryIds) {
			categoryIdList.add(cid);
			extractAllChildrenIds(cid, categoryIdList);
		}
	}

	private List<Integer> getCategoryChildrenIds(int categoryId) throws SQLException, InterruptedException {
		ResultSet rs = null;
		List<Integer> cids = new ArrayList<>();
		try {
			// A new statement is prepared on every call and closed in the finally block below, so
			// recursion never reuses an open one.
			categoryPS = getCurrentDBConn().prepareStatement(categorySql);
			categoryPS.setInt(1, categoryId);
			
			rs = categoryPS.executeQuery();
			while (rs.next()) {
				int cid = rs.getInt("category_id");
				cids.add(cid);
			}
		} finally {
			if (rs != null)
				rs.close();
			if (categoryPS != null)
				categoryPS.close();
		}
		return cids;
	}
	
	/**
	 * Returns the group's tags, splitting any value that contains ";" into several tags, and
	 * records the first raw value in `fileSize`.
	 */
	protected List<String> getTag(ResultSet rs) throws SQLException, InterruptedException {
		if (tagPS == null) { 
			tagPS = getCurrentDBConn().prepareStatement(tagSql);
		}
		tagPS.setLong(1, rs.getLong("group_id"));
		ResultSet tagRS = tagPS.executeQuery();
		List<String> tags = new ArrayList<String>();
		// Reset before reading, so a group with no tags leaves `fileSize` null and does not carry
		// a value over from the previous group.
		fileSize = null;
		while (tagRS.next()) {
			String tagStr = tagRS.getString("tag");
			if(fileSize == null){
				fileSize = tagStr;
			}
			
			if(tagStr != null && tagStr.contains(";")){
				List<String> taglist = StringUtils.split2List(tagStr,";");
				tags.addAll(taglist);
			}else {
				tags.add(tagStr);
			}
		}
		tagRS.close();
		return tags;
	}

	/**
	 * Adds cover, filesize, tags and category id to the document. It depends on `getTag` having
	 * already run for this row.
	 */
	protected void putOthers(ResultSet rs,Map<String, Object> map) throws SQLException, InterruptedException {
		
		String cover = rs.getString("cover");
		// A blank `cover` column falls back to `coverSql`; if that finds no photo, the original
		// null or blank value is stored.
		if (cover == null || cover.trim().length() == 0) { // 自动从表中抽取封面
			if (coverPS == null) {
				coverPS = getCurrentDBConn().prepareStatement(coverSql);
			}
			coverPS.setLong(1, rs.getLong("group_id"));
			ResultSet coverRS = coverPS.executeQuery();
			if (coverRS.next()) {
				cover = coverRS.getString("url");
			}
		}
		map.put("cover", cover);
		map.put("filesize",fileSize == null ? "" : fileSize);
		// Calls `getTag` again and stores the same list under "tags". This also resets `fileSize`,
		// but the value was already written on the line above.
		map.put("tags",getTag(rs));
		map.put("categoryId",rs.getString("category_Id"));
	
	}
}
