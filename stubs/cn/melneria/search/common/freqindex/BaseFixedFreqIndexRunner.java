/* Stand-in for the index-building framework (cn.melneria.search.common), which cannot be had: one indexing pass from the recorded time to now. */
package cn.melneria.search.common.freqindex;

import cn.melneria.search.common.IndexDataSource;
import cn.melneria.search.common.IndexWriter;

import java.util.Collections;
import java.util.Date;

public abstract class BaseFixedFreqIndexRunner implements FixedFrequencyIndexRunner {
	private String indexName;
	private IndexHistoryRecorder historyRecorder;
	private IndexWriter writer;

	public BaseFixedFreqIndexRunner(String indexName, IndexHistoryRecorder historyRecorder, IndexWriter writer) {
		this.indexName = indexName;
		this.historyRecorder = historyRecorder;
		this.writer = writer;
	}

	/** how often a scheduler would run the index (ms); execute() does not wait for it */
	public abstract long getInterval();

	protected abstract IndexDataSource createDataSource(Date from, Date to);

	protected abstract Date getCurrentTime();

	public void execute() throws InterruptedException {
		Date to = getCurrentTime();
		createDataSource(historyRecorder.getLastTime(indexName), to).writeTo(indexName, writer);
		historyRecorder.record(indexName, to);
	}

	public void deleteByQuery(String query) {
		writer.send(indexName, Collections.singletonMap("deleteByQuery", query));
	}
}
