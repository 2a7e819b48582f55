/* Stand-in for the index-building framework (cn.melneria.search.common), which cannot be had: the rows of one indexing pass. */
package cn.melneria.search.common;

public interface IndexDataSource {
	/** sends the pass's documents and delete keys to the writer */
	void writeTo(String indexName, IndexWriter writer) throws InterruptedException;
}
