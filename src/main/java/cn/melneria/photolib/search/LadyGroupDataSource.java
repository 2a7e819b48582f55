/*
 * Builds search documents for photo groups in active categories from the photo database, using
 * per-window paged queries supplied by the base reader classes. Each append row is enriched on the
 * current connection with a sized cover url, tags, the photo count and a category path string.
 * `getParentPath` caches each path in a map that lasts as long as this instance, so repeated
 * categories within a run cost only one walk up the tree. The delete reader only runs when a
 * `from` time is set.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class LadyGroupDataSource extends DBPageDataSource {
	private DataSource searchDataSource;

	private PreparedStatement tagPS = null;
	private PreparedStatement countPS = null;
	private PreparedStatement coverPS = null;
	/**
	 * The statements below are prepared once, on first use, on the current connection and rebound
	 * for each row.
	 */
	private String tagSql = "select b.value as tag from phl_group_phl_tag a, phl_tag b where a.tag_id = b.tag_id and a.group_id = ?";
	private String countSql = "select count(1) as count from phl_photo WHERE group_id = ?";
	private String coverSql = "SELECT CASE WHEN p.url IS NULL THEN f.url ELSE p.url END cover"
			+ " FROM phl_photo p "
			+ " LEFT JOIN phl_pic_file f ON p.photo_id =f.photo_id "
			+ "AND f.TYPE = 2 "
			+ "WHERE p.photo_id = (SELECT photo_id FROM phl_photo WHERE group_id = ? ORDER BY seq LIMIT 0,1)";
	

	public LadyGroupDataSource(Date from, Date to, int pageSize, DataSource searchDataSource) {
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
	 * Always returns true; the document is keyed by the plain group id, which is what
	 * `extractDeleteKey` returns.
	 */
	@Override
	protected boolean extractAppendData(ResultSet rs, Map<String, Object> map)
			throws SQLException, InterruptedException {
		long group_id = rs.getLong("group_id");
		long category_id = rs.getLong("category_id");
		map.put("group_id", group_id);
		map.put("group_name", rs.getString("group_name"));
		map.put("url", "http://photo.example/photo/" + group_id+".html");
		map.put("cover", getCover(rs));
		map.put("date", rs.getDate("update_at"));
		map.put("category_id", category_id);
		map.put("category_name", rs.getString("category_name"));
		map.put("group_tag", getTag(rs));
		map.put("group_count", getCount(rs));
		//父节点路径
		map.put("path", getParentPath(category_id));
		//访问量
		map.put("access",rs.getInt("access"));
		
		return true;
	}

	@Override
	protected String extractDeleteKey(ResultSet rs) throws SQLException, InterruptedException {
		return rs.getString("group_id");
	}
	
	@Override
	protected DbDataReader createAppendReader(int pageSize, Connection conn, DataProcessor appendProcessor) {
		return new OffsetPageDataReader(conn, pageSize, appendProcessor) {

			@Override
			protected void setStatParams(PreparedStatement stat, int offset,
					int pageSize) throws SQLException {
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
				// The left joins are combined with `c.STATUS = 1`, so rows without a category are
				// dropped. `access` is null when there is no counter row.
				String sql = "SELECT g.group_id, "
						+ "g.name AS group_name, g.cover, g.update_at, "
						+ "c.category_id, c.name AS category_name, "
						+ "t.pv AS access FROM phl_group g "
						+ "LEFT JOIN phl_category c ON c.category_id = g.category_id "
						+ "LEFT JOIN phl_counter t ON t.group_id = g.group_id "
						+ "WHERE g.STATUS = 1 AND c.STATUS = 1 ";
				if (from != null) {
					sql += "AND ((g.update_at > ? and g.update_at < ?) OR (c.update_at > ? and c.update_at < ?))";
				} else {
					sql += "AND g.update_at < ?";
				}
				sql += " ORDER BY g.group_id DESC limit ?,?";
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
				// Without a `from` time no delete query is built. Unlike the ITFashion source,
				// this one does not filter by category.
				String sql = null;
				if (from != null) {
					sql = "SELECT g.group_id FROM phl_group g ,phl_category c"
							+ " WHERE g.category_id = c.category_id AND"
							+ " ((g.update_at > ? AND g.update_at < ? AND g.status = -1 AND c.status = 1) OR "
							+ " (c.update_at > ? AND c.update_at < ? AND c.status = -1 AND g.STATUS != 0))"
							+ " ORDER BY g.group_id DESC limit ?,?";
				}
				return sql;
			}
		};
	}
	
	/**
	 * Splits any tag value that contains ";" into separate tags; other values, including null, are
	 * added as they are.
	 */
	protected List<String> getTag(ResultSet rs) throws SQLException, InterruptedException {
		if (tagPS == null) {
			tagPS = getCurrentDBConn().prepareStatement(tagSql);
		}
		tagPS.setLong(1, rs.getLong("group_id"));
		ResultSet tagRS = tagPS.executeQuery();
		List<String> tags = new ArrayList<String>();
		while (tagRS.next()) {
			String tagStr = tagRS.getString("tag");
			if (tagStr != null && tagStr.contains(";")) {
				List<String> taglist = StringUtils.split2List(tagStr, ";");
				tags.addAll(taglist);
			} else {
				tags.add(tagStr);
			}
		}
		tagRS.close();
		return tags;
	}
	
	/**
	 * `count(1)` yields one row, so the loop keeps that single value, and 0 stays only if no row
	 * comes back.
	 */
	protected int getCount(ResultSet rs) throws SQLException, InterruptedException {
		int count = 0;
		if (countPS == null) {
			countPS = getCurrentDBConn().prepareStatement(countSql);
		}
		countPS.setLong(1, rs.getLong("group_id"));
		ResultSet countRS = countPS.executeQuery();
		while (countRS.next()) {
			count = countRS.getInt("count");
		}
		countRS.close();
		return count;
	}

	/**
	 * Uses the group's own cover, or if it is blank, the first photo by `seq`. It then inserts
	 * "_210x" at the split point that `getUrlSuffix` finds.
	 */
	protected String getCover(ResultSet rs) throws SQLException, InterruptedException{
		String cover = rs.getString("cover");
		if (StringUtils.isBlank(cover)) { // 自动从表中抽取封面
			if (coverPS == null) {
				coverPS = getCurrentDBConn().prepareStatement(coverSql);
			}
			coverPS.setLong(1, rs.getLong("group_id"));
			ResultSet coverRS = coverPS.executeQuery();
			while (coverRS.next()) {
				cover = coverRS.getString("cover");
			}
			coverRS.close();
		}
		String[] arrayUrl = getUrlSuffix(cover);
		// For example, "a/b_medium.jpg" splits into "a/b" and ".jpg", giving "a/b_210x.jpg".
		// "a/b.png" gives "a/b_210x.png".
		return arrayUrl[0] + "_210x" + arrayUrl[1];
	}
	
	/**
	 * 拆分图片封面地址
	 * 如果url中含_medium，则以_medium分为前后两部分；
	 * 若不是则以最后一个"."为界拆分
	 * @param url 原始尺寸的url
	 * @return array[0] 地址头部，array[1]地址尾部
	 */
	private String[] getUrlSuffix(String url) {
		String[] arrayUrl = {"", ""};
		if(!"".equals(url) && url != null) {
			//下划线medium的地址，截取为两半
			if(url.contains("_medium")) {
				String[] urls = url.split("_medium");
				arrayUrl[0] = urls[0];
				arrayUrl[1] = urls[1];
				return arrayUrl;
			}
			// If there is no ".", `lastIndexOf` returns -1 and `substring` throws. The catch
			// leaves both parts "", so `getCover` then returns just "_210x".
			int index = url.lastIndexOf(".");
			try {
				arrayUrl[0] = url.substring(0, index);
				arrayUrl[1] = url.substring(index, url.length());
			}catch(Exception e){ }
		}
		return arrayUrl;
	}
	
	private String categorySql = "SELECT category_id, name,parent_id FROM phl_category where category_id = ?";
	private PreparedStatement categoryPS;
	/**
	 * Maps a starting category id to its computed path. It is never cleared, so a renamed category
	 * keeps its old path for the life of this instance.
	 */
	private Map<Long, String> parentPathMap = new HashMap<>();

	/**
	 * 获取父节点列表
	 */
	protected String getParentPath(long categoryId) throws SQLException, InterruptedException {
		// Walks from the category up through `parent_id`, appending "id/name;" at each step from
		// leaf to root. For example, category 5 under 2 gives "5/A;2/B;". The walk stops at the
		// first id with no row in `phl_category`.
		String value = parentPathMap.get(categoryId);
		if (value == null) {
			StringBuilder path = new StringBuilder();
			String catName = null;
			long catId = 0;
			long parentId = categoryId;
			while (true) {
				if (categoryPS == null) {
					categoryPS = getCurrentDBConn().prepareStatement(categorySql);
				}
				categoryPS.setLong(1, parentId);
				ResultSet rs = categoryPS.executeQuery();
				if (rs.next()) {
					catId = rs.getInt("category_id");
					catName = rs.getString("name");
					parentId = rs.getInt("parent_id");
				
					path.append(catId);
					path.append("/");
					path.append(catName);
					path.append(";");
					rs.close();
				} else {
					break;
				}
			}

			value = path.toString();
			// Stored even when empty, so an unknown category is queried only once.
			parentPathMap.put(categoryId, path.toString());
		}
		return value;
	}

	
}
