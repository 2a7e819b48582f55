/* Stand-in for the index-building framework (cn.melneria.search.common), which cannot be had: builds one index. */
package cn.melneria.search.common.freqindex;

public interface FixedFrequencyIndexRunner {
	/** one pass: what changed since the last recorded pass, or everything when there is none */
	void execute() throws InterruptedException;

	void deleteByQuery(String query);
}
