/* Stand-in for the index-building framework (cn.melneria.search.common), which cannot be had: a failed indexing step, unchecked. */
package cn.melneria.search.common;

public class IndexException extends RuntimeException {
	public IndexException(String message) {
		super(message);
	}

	public IndexException(Throwable cause) {
		super(cause);
	}
}
