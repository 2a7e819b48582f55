/*
 * Runs the house photo index on a fixed schedule. For each time window the base runner asks for,
 * createDataSource wraps a HousePhotoDataSource in a ConcurrencyDataSource. That source reads from
 * the search database in pages of 1000 rows. The window's end is taken from the system clock.
 */
package cn.melneria.photolib.search;

import cn.melneria.search.common.ConcurrencyDataSource;
import cn.melneria.search.common.IndexDataSource;
import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.freqindex.BaseFixedFreqIndexRunner;
import cn.melneria.search.common.freqindex.IndexHistoryRecorder;

import java.util.Date;

import javax.sql.DataSource;

public class HousePhotoIndexRunner extends BaseFixedFreqIndexRunner {

	private DataSource searchDataSource;

	public HousePhotoIndexRunner(String indexName,
			IndexHistoryRecorder historyRecorder, IndexWriter writer,
			DataSource searchDataSource) {
		super(indexName, historyRecorder, writer);
		this.searchDataSource = searchDataSource;
	}

	@Override
	public long getInterval() {
		// Thirty minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
		return 30 * 60 * 1000L;
	}

	@Override
	protected IndexDataSource createDataSource(Date from, Date to) {
		return new ConcurrencyDataSource(new HousePhotoDataSource(from, to,
				1000, this.searchDataSource));
	}

	@Override
	protected Date getCurrentTime() {
		return new Date();
	}


}
