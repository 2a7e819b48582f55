/*
 * Holds a query and its parameters for paging; getPage asks the DAO for one page using the pageNo
 * passed in, not the stored field.
 */
package cn.melneria.photolib.util;

import java.util.List;

import org.gelivable.dao.GeliUtils;

/**
 * 分页: sql 只选出实体的 id, 页码从 1 起; getPage 经 DAO 取出一页实体。
 * 总记录数 count 整个 sql (可含 union、group by), 首次用到时才查。
 */
public class Pager<T> {

	private String sql;
	private Object[] values;
	private int pageNo;
	private int pageSize;
	private int totalRecord = -1;

	public Pager(String sql, Object[] values, int pageNo, int pageSize) {
		this.sql = sql;
		this.values = values;
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	public <E> List<E> getPage(int pageNo, Class<E> type) {
		return GeliUtils.getDao().page(type, sql, pageNo, pageSize, values);
	}

	public int getTotalRecord() {
		// -1 marks "not counted yet"; the count runs once and is then reused even if rows change
		// later.
		if (totalRecord < 0) {
			totalRecord = GeliUtils.getDao().count("select count(*) from (" + sql + ") t", values);
		}
		return totalRecord;
	}

	public int getTotalPage() {
		// Rounds up: 21 records at 10 per page gives (21 + 9) / 10 = 3 pages, and 0 records gives
		// 0 pages.
		return (getTotalRecord() + pageSize - 1) / pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}
}
