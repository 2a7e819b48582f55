/*
 * Supplies the base fixed-frequency runner with a 1,200,000 interval, fresh LadyGroupDataSource
 * reads of searchDataSource per time window, and the wall clock as current time.
 */
package cn.melneria.photolib.search;

import cn.melneria.search.common.ConcurrencyDataSource;
import cn.melneria.search.common.IndexDataSource;
import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.freqindex.BaseFixedFreqIndexRunner;
import cn.melneria.search.common.freqindex.IndexHistoryRecorder;

import java.util.Date;

import javax.sql.DataSource;

public class LadyGroupIndexRunner extends BaseFixedFreqIndexRunner {
	private DataSource searchDataSource;

	public LadyGroupIndexRunner(String indexName, IndexHistoryRecorder historyRecorder,
			IndexWriter writer, DataSource searchDataSource) {
		super(indexName, historyRecorder, writer);
		this.searchDataSource = searchDataSource;
	}
	
	@Override
	public long getInterval() {
		// 20 * 60 * 1000 is 1,200,000, twenty minutes when counted in milliseconds.
		return 20 * 60 * 1000;
	}

	@Override
	protected IndexDataSource createDataSource(Date from, Date to) {
		// A new source is built for each from–to window and wrapped in ConcurrencyDataSource.
		return new ConcurrencyDataSource(new LadyGroupDataSource(from, to, 1000, searchDataSource));
	}

	@Override
	protected Date getCurrentTime() {
		return new Date();
	}

}
