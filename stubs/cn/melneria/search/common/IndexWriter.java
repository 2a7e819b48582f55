/* Stand-in for the index-building framework (cn.melneria.search.common), which cannot be had: where an index's updates go. */
package cn.melneria.search.common;

import java.util.Map;

public interface IndexWriter {
	/** command: {"add":[documents]}, {"delete":[keys]} or {"deleteByQuery":query} */
	void send(String indexName, Map<String, ?> command);
}
