/*
 * Inserts five phl_type rows, IDs 990001 to 990005 named a, a, b, c, d, before each test and
 * deletes them after. It checks that Pager counts and pages a query made of a GROUP BY and a
 * UNION. Leftover rows are removed before inserting, so a run that stopped before its @After
 * cannot cause duplicate keys.
 */
package cn.melneria.photolib.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.gelivable.dao.GeliDao;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import cn.melneria.photolib.entity.Type;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class PagerTest {

	@Autowired
	private GeliDao geliDao;

	@Before
	public void insertTypes() {
		removeTypes();
		String[] names = { "a", "a", "b", "c", "d" };
		for (int i = 0; i < names.length; i++) {
			geliDao.getSimpleJdbcTemplate().update("insert into phl_type (type_id, name) values (?, ?)", 990001 + i, names[i]);
		}
	}

	@After
	public void removeTypes() {
		geliDao.getSimpleJdbcTemplate().update("delete from phl_type where type_id between 990001 and 990005");
	}

	@Test
	public void pagesAndCountsAGroupByUnionQuery() {
		// 990001..990004 grouped by name give 990001, 990003, 990004; the union adds 990005
		SqlBuilder sql = new SqlBuilder().appendSql("select min(type_id) id from phl_type where type_id between ")
				.appendValue(990001).appendSql(" and ").appendValue(990004)
				.appendSql(" group by name union select type_id from phl_type where type_id = ").appendValue(990005)
				.appendSql(" order by id");
		Pager<Type> pager = new Pager<Type>(sql.getSqlExt(), sql.getValuesExt(), 1, 3);
		// The total of 4 counts the rows of the whole union, not the 5 raw rows or the 3 grouped
		// ones.
		assertEquals(4, pager.getTotalRecord());
		// 4 rows with 3 per page give 2 pages, the second holding only 990005.
		assertEquals(2, pager.getTotalPage());
		assertEquals("[990001, 990003, 990004]", ids(pager.getPage(1, Type.class)).toString());
		assertEquals("[990005]", ids(pager.getPage(2, Type.class)).toString());
	}

	private static List<Long> ids(List<Type> types) {
		List<Long> ids = new ArrayList<Long>();
		for (Type t : types) {
			ids.add(t.getTypeId());
		}
		return ids;
	}
}
