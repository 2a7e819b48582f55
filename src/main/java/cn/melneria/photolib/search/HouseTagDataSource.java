/*
 * Feeds a tag index from the phl_extra_tag table over a time window. The append reader pages
 * through rows with status 1 and maps each to an id, title, URL and date, while the delete reader
 * pages through the ids of rows with status -1. Both get connections from the injected DataSource
 * and page by offset, ordered by extra_id. When from is null, only rows updated before to are
 * appended and no delete query is built.
 */
package cn.melneria.photolib.search;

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
import java.util.Date;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 装修标签索引DataSource实现
 */
public class HouseTagDataSource extends DBPageDataSource {
	
	private DataSource searchDataSource;

	public HouseTagDataSource(Date from, Date to, int pageSize, DataSource searchDataSource) {
		super(from, to, pageSize);
		this.searchDataSource = searchDataSource;
	}

	protected java.sql.Connection createConnection() throws IndexException {
		try {
			return this.searchDataSource.getConnection();
		}
		catch (SQLException e) {
			// Wraps the SQL failure so callers only see IndexException.
			throw new IndexException(e);
		}
	}

	protected boolean extractAppendData(ResultSet rs, Map<String,Object> map) throws SQLException, InterruptedException {
		long id = rs.getLong("id");
		map.put("id", id);
		map.put("title", rs.getString("title"));
		// The page URL is built from the row id alone.
		map.put("url", "http://gallery.homedecor.example/plist/" + id + ".html");
		map.put("date", rs.getDate("update_at"));
		return true;
	}

	protected String extractDeleteKey(ResultSet rs) throws SQLException, InterruptedException {

		// The id is read as a string to serve as the delete key, while the append path stores it
		// as a long.
		return rs.getString("id");
	}

	@Override
	protected DbDataReader createAppendReader(int pageSize, Connection conn, DataProcessor appendProcessor) {
		return new OffsetPageDataReader(conn,pageSize,appendProcessor) {

			@Override
			protected void setStatParams(PreparedStatement stat, int offset, int pageSize) throws SQLException {
				// Binds values in the order of the placeholders getSql emits: from, to, offset,
				// page size; without from, only to precedes the paging values.
				int index = 1;
				if (from != null) {
					stat.setTimestamp(index++, new Timestamp(from.getTime()));
					stat.setTimestamp(index++, new Timestamp(to.getTime()));
				}else {
					stat.setTimestamp(index++, new Timestamp(to.getTime()));
				}
				stat.setInt(index++, offset);
				stat.setInt(index++, pageSize);
			}

			@Override
			protected String getSql() {
				String sql = "SELECT t.extra_id AS id, t.value AS title, t.update_at FROM phl_extra_tag t WHERE t.extra_id > 0 AND t.status = 1"; 
				if (from != null) {
					sql += " AND t.update_at > ? AND t.update_at < ?";
				}else {
					sql += " AND t.update_at < ?";
				}
				// This limit form takes the offset first and then the count, so offset 2000 with
				// page size 1000 returns rows 2001 to 3000 of the sorted result.
				sql += " ORDER BY t.extra_id ASC limit ?,?";
				return sql;
			}
		};
	}

	@Override
	protected DbDataReader createDeleteReader(int pageSize, Connection conn, DataProcessor deleteProcessor) {
		return new OffsetPageDataReader(conn,pageSize,deleteProcessor) {

			@Override
			protected void setStatParams(PreparedStatement stat, int offset, int pageSize) throws SQLException {
				int index = 1;
				if (from != null) {
					stat.setTimestamp(index++, new Timestamp(from.getTime()));
					stat.setTimestamp(index++, new Timestamp(to.getTime()));
					stat.setInt(index++, offset);
					stat.setInt(index++, pageSize);
				}
				
			}

			@Override
			protected String getSql() {
				// Without a lower bound the SQL stays null, and setStatParams binds nothing to
				// match.
				String sql = null;
				if (from != null) {
					sql = "SELECT t.extra_id AS id FROM phl_extra_tag t WHERE t.extra_id > 0 AND t.status = -1 AND t.update_at > ? AND t.update_at < ? ORDER BY t.extra_id asc limit ?,?";
				}
				
				return sql;
			}

		};
	}
}
