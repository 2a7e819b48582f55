/*
 * Checks that SqlBuilder turns each appended value into a "?" placeholder, in order, while
 * collecting the values in the same order. appendValues writes a parenthesized list, and an empty
 * array writes "(null)" with no values, so "IN (null)" matches no row.
 */
package cn.melneria.photolib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlBuilderTest {

	@Test
	public void valuesBecomePlaceholdersInOrder() {
		SqlBuilder sql = new SqlBuilder();
		sql.appendSql("select group_id from phl_group where status = ").appendValue(1)
				.appendSql(" and category_id in ").appendValues(new Long[] { 3L, 4L })
				.appendSql(" and name like ").appendValue("%a%");
		assertEquals("select group_id from phl_group where status = ? and category_id in (?,?) and name like ?", sql.getSql());
		assertArrayEquals(new Object[] { 1, 3L, 4L, "%a%" }, sql.getValues());
		// Without extra parts, the Ext getters return the same SQL and values as the plain ones.
		assertEquals(sql.getSql(), sql.getSqlExt());
		assertArrayEquals(sql.getValues(), sql.getValuesExt());
	}

	@Test
	public void emptyListMatchesNothing() {
		SqlBuilder sql = new SqlBuilder().appendSql("where category_id in ").appendValues(new Object[0]);
		assertEquals("where category_id in (null)", sql.getSql());
		assertEquals(0, sql.getValues().length);
	}
}
