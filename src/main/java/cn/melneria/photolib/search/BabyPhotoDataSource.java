/*
 * Pages photo-group rows out of the database for the search indexer within a from/to time window.
 * The append reader selects active groups in active categories and turns each row into an index
 * document with tags and a cover. The delete reader selects groups or categories with status -1 in
 * the window and yields their group ids as delete keys. The tag and cover lookups reuse two
 * prepared statements, created on first use on the base class's current connection.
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

public class BabyPhotoDataSource extends DBPageDataSource{
	private DataSource searchDataSource;
	private PreparedStatement tagPS = null;
	private PreparedStatement coverPS = null;
	private String tagSql = "select b.value as tag from phl_group_phl_tag a, phl_tag b where a.tag_id = b.tag_id and a.group_id = ?";
	/**
	 * Finds the group's first photo by seq and uses its url, falling back to that photo's type 2
	 * file url when the photo url is null.
	 */
	private String coverSql = "SELECT CASE WHEN p.url IS NULL THEN f.url ELSE p.url END url FROM phl_photo p " +
							  " LEFT JOIN phl_pic_file f ON p.photo_id =f.photo_id AND f.TYPE = 2 WHERE p.photo_id = " +
							  "(SELECT photo_id FROM phl_photo WHERE group_id = ? ORDER BY seq LIMIT 0,1)";
	private static final Logger LOG = LoggerFactory.getLogger(BabyPhotoDataSource.class);
	
	public BabyPhotoDataSource(Date from, Date to, int pageSize, DataSource searchDataSource) {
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
	
	protected boolean extractAppendData(ResultSet rs, Map<String, Object> map)
			throws SQLException, InterruptedException {
		// The group id serves both as the document id and in the detail page link; for example,
		// group 42 gives .../photo/42.html.
		long group_id = rs.getLong("group_id");
		map.put("id", group_id); // 唯一标识
		map.put("title", rs.getString("group_name")); // 标题
		map.put("url","http://photo.site.example/photo/" + group_id + ".html"); // 详情页
		map.put("tag", getTag(rs)); // 标签
		map.put("date", rs.getDate("update_at"));
		map.put("category", rs.getString("category_name"));
		map.put("categoryId", rs.getString("category_Id"));
		map.put("cover", getCover(rs));
		map.put("access",rs.getString("access"));// 访问量
		return true;
	}

	protected String extractDeleteKey(ResultSet rs) throws SQLException,
			InterruptedException {
		return rs.getString("group_id");
	}
	
	protected DbDataReader createAppendReader(int pageSize, Connection conn, DataProcessor appendProcessor) {
		return new OffsetPageDataReader(conn, pageSize, appendProcessor) {
			@Override
			protected void setStatParams(PreparedStatement stat, int offset, int pageSize) throws SQLException {
				// Bindings must follow the placeholder order in getSql. With from set, the range
				// is bound twice, first for the group update_at and then for the category
				// update_at; otherwise only the upper bound is bound. Offset and page size come
				// last for limit ?,?.
				int index = 1;
				if(from != null) {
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
				String sql = "SELECT g.group_id, g.name AS group_name, g.cover, g.update_at, " +
					"c.category_id, c.name AS category_name, " +
					"t.pv AS access " +
					"FROM phl_group g " +
					"LEFT JOIN phl_category c ON c.category_id = g.category_id " +
					"LEFT JOIN phl_counter t ON t.group_id = g.group_id " +
					"WHERE g.STATUS = 1 AND c.STATUS = 1 ";
				// A null from means no lower bound, so every active group updated before to is
				// selected.
				if(from != null) {
					sql += "AND ((g.update_at > ? and g.update_at < ?) OR (c.update_at > ? and c.update_at < ?))";
				} else {
					sql += "AND g.update_at < ?";
				}
				// Ordering by group_id gives offset paging a deterministic row order.
				sql += " order by g.group_id DESC limit ?,?";
				return sql;
			}
		};
	}

	@Override
	protected DbDataReader createDeleteReader(int pageSize, Connection conn,
        DataProcessor deleteProcessor) {
		return new OffsetPageDataReader(conn, pageSize, deleteProcessor) {
			@Override
			protected void setStatParams(PreparedStatement stat, int offset,
					int pageSize) throws SQLException {
				int index = 1;
				// Without from nothing is bound, which matches the null SQL that getSql returns in
				// that case.
				if(from != null) {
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
				// A group is deleted when it has status -1 and was updated in the window under an
				// active category. It is also deleted when its category has status -1 and was
				// updated in the window, provided the group's status is not 0.
				if(from != null) {
					sql = "SELECT g.group_id FROM phl_group g, phl_category c " +
						"WHERE g.category_id = c.category_id AND ((g.update_at > ? AND g.update_at < ? AND g.status = -1 AND c.status = 1)" +
						" OR (c.update_at > ? AND c.update_at < ? AND c.status = -1 AND g.STATUS != 0))" +
						" ORDER BY g.group_id DESC limit ?,?";
				}
				return sql;
			}
		};
	}
	
	protected List<String> getTag(ResultSet rs) throws SQLException, InterruptedException {
		if (tagPS == null) {
			tagPS = getCurrentDBConn().prepareStatement(tagSql);
		}
		tagPS.setLong(1, rs.getLong("group_id"));
		ResultSet tagRS = tagPS.executeQuery();
		List<String> tags = new ArrayList<String>();
		String tagStr;
		while (tagRS.next()) {
			tagStr = tagRS.getString("tag");
			// A tag value with semicolons is split into separate tags, so a;b gives a and b. A
			// null value is still added as null.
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
	
	protected String getCover(ResultSet rs) throws SQLException, InterruptedException {
		String cover = rs.getString("cover");
		// The extra query runs only when the group's own cover column is blank. If the group has
		// no photo, the cover stays as it was read.
		if (StringUtils.isBlank(cover)) {
			if (coverPS == null) {
				coverPS = getCurrentDBConn().prepareStatement(coverSql);
			}
			coverPS.setLong(1, rs.getLong("group_id"));
			ResultSet coverRS = coverPS.executeQuery();
			if (coverRS.next()) {
				cover = coverRS.getString("url");
			}
			coverRS.close();
		}
		return cover;
	}

}
