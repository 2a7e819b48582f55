/* Stand-in for the index-building framework (cn.melneria.search.common), which cannot be had: reads rows and hands them to its DataProcessor. */
package cn.melneria.search.common.data;

import java.sql.SQLException;

public interface DbDataReader {
	void read() throws SQLException, InterruptedException;
}
