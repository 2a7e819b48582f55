/* Stand-in for the index-building framework (cn.melneria.search.common), which cannot be had: runs getSql() page by page (limit offset,pageSize) until a short page; nothing when getSql() is null. */
package cn.melneria.search.common.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class OffsetPageDataReader implements DbDataReader {
	private Connection conn;
	private int pageSize;
	private DataProcessor processor;

	public OffsetPageDataReader(Connection conn, int pageSize, DataProcessor processor) {
		this.conn = conn;
		this.pageSize = pageSize;
		this.processor = processor;
	}

	protected abstract void setStatParams(PreparedStatement stat, int offset, int pageSize) throws SQLException;

	protected abstract String getSql();

	public void read() throws SQLException, InterruptedException {
		String sql = getSql();
		if (sql == null) {
			return;
		}
		PreparedStatement stat = conn.prepareStatement(sql);
		try {
			for (int offset = 0, rows = pageSize; rows == pageSize; offset += pageSize) {
				setStatParams(stat, offset, pageSize);
				ResultSet rs = stat.executeQuery();
				try {
					rows = processor.process(rs);
				} finally {
					rs.close();
				}
			}
		} finally {
			stat.close();
		}
	}
}
