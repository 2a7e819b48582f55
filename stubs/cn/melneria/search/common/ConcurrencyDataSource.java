/* Stand-in for the index-building framework (cn.melneria.search.common), which cannot be had: reads the inner data source on the caller's thread, as its unsynchronised statements need. */
package cn.melneria.search.common;

public class ConcurrencyDataSource implements IndexDataSource {
	private IndexDataSource inner;

	public ConcurrencyDataSource(IndexDataSource inner) {
		this.inner = inner;
	}

	public void writeTo(String indexName, IndexWriter writer) throws InterruptedException {
		inner.writeTo(indexName, writer);
	}
}
