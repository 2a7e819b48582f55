/* Stand-in for the index-building framework (cn.melneria.search.common), which cannot be had: handles the rows of one page. */
package cn.melneria.search.common.data;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface DataProcessor {
	/** returns how many rows the page had */
	int process(ResultSet rs) throws SQLException, InterruptedException;
}
