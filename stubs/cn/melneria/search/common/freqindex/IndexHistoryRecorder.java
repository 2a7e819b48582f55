/* Stand-in for the index-building framework (cn.melneria.search.common), which cannot be had: remembers up to when each index was built. */
package cn.melneria.search.common.freqindex;

import java.util.Date;

public interface IndexHistoryRecorder {
	/** null when the index has no record */
	Date getLastTime(String indexName);

	void record(String indexName, Date time);
}
