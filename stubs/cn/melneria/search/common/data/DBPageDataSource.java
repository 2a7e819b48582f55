/* Stand-in for the index-building framework (cn.melneria.search.common), which cannot be had: sends each page of the append reader as documents and of the delete reader as delete keys, on one connection closed at the end. */
package cn.melneria.search.common.data;

import cn.melneria.search.common.IndexDataSource;
import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.IndexWriter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DBPageDataSource implements IndexDataSource {
	protected Date from;
	protected Date to;
	private int pageSize;
	private Connection conn;

	public DBPageDataSource(Date from, Date to, int pageSize) {
		this.from = from;
		this.to = to;
		this.pageSize = pageSize;
	}

	protected abstract Connection createConnection() throws IndexException;

	/** fills map with the row's document; false leaves the row out */
	protected abstract boolean extractAppendData(ResultSet rs, Map<String, Object> map) throws SQLException, InterruptedException;

	protected abstract String extractDeleteKey(ResultSet rs) throws SQLException, InterruptedException;

	protected abstract DbDataReader createAppendReader(int pageSize, Connection conn, DataProcessor appendProcessor);

	protected abstract DbDataReader createDeleteReader(int pageSize, Connection conn, DataProcessor deleteProcessor);

	protected Connection getCurrentDBConn() {
		return conn;
	}

	public void writeTo(final String indexName, final IndexWriter writer) throws InterruptedException {
		conn = createConnection();
		try {
			try {
				createAppendReader(pageSize, conn, new DataProcessor() {
					public int process(ResultSet rs) throws SQLException, InterruptedException {
						List<Map<String, Object>> docs = new ArrayList<Map<String, Object>>();
						int rows = 0;
						for (; rs.next(); rows++) {
							Map<String, Object> map = new HashMap<String, Object>();
							if (extractAppendData(rs, map)) {
								docs.add(map);
							}
						}
						if (!docs.isEmpty()) {
							writer.send(indexName, Collections.singletonMap("add", docs));
						}
						return rows;
					}
				}).read();
				createDeleteReader(pageSize, conn, new DataProcessor() {
					public int process(ResultSet rs) throws SQLException, InterruptedException {
						List<String> keys = new ArrayList<String>();
						while (rs.next()) {
							keys.add(extractDeleteKey(rs));
						}
						if (!keys.isEmpty()) {
							writer.send(indexName, Collections.singletonMap("delete", keys));
						}
						return keys.size();
					}
				}).read();
			} finally {
				conn.close();
			}
		} catch (SQLException e) {
			throw new IndexException(e);
		}
	}
}
