/*
 * Builds SQL text and its parameter list side by side, with each append returning this for
 * chaining.
 */
package cn.melneria.photolib.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 拼 SQL 与其位置参数: appendValue 写一个 ?, appendValues 写 (?,?,...)。
 * getSqlExt/getValuesExt 与 getSql/getValues 相同 (调用处两者混用)。
 */
public class SqlBuilder {

	private StringBuilder sql = new StringBuilder();
	private List<Object> values = new ArrayList<Object>();

	public SqlBuilder appendSql(String s) {
		sql.append(s);
		return this;
	}

	public SqlBuilder appendValue(Object value) {
		sql.append('?');
		values.add(value);
		return this;
	}

	/** 空数组写 (null), 即 in (null), 不匹配任何行 */
	public SqlBuilder appendValues(Object[] array) {
		// An empty array writes no placeholder and adds no value.
		if (array.length == 0) {
			sql.append("(null)");
			return this;
		}
		sql.append('(');
		for (int i = 0; i < array.length; i++) {
			// Each element adds one placeholder and one value in step, so {3, 5} writes (?,?) and
			// appends 3 and then 5.
			sql.append(i > 0 ? ",?" : "?");
			values.add(array[i]);
		}
		sql.append(')');
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	public Object[] getValues() {
		// toArray makes a copy, so later appends do not change an array already returned.
		return values.toArray();
	}

	public String getSqlExt() {
		return getSql();
	}

	public Object[] getValuesExt() {
		return getValues();
	}
}
