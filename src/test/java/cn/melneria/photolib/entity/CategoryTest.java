/*
 * Checks Category's tree navigation against five rows written straight into phl_category with ids
 * 980001 to 980005, which are deleted before and after each test. The tests cover the route from
 * the root down to a category, the path that stops at its parent, and the direct children in seq
 * order. They also cover the full descendant list, where each child is followed by its own
 * descendants. A row with parent_id 0 and an original_parent_id, standing for the trash, must not
 * appear among the children.
 */
package cn.melneria.photolib.entity;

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

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class CategoryTest {

	@Autowired
	private GeliDao geliDao;

	@Before
	public void insertTree() {
		// Deletes first so rows left by an aborted run don't make the inserts fail.
		removeTree();
		// 1 -> 980001 -> {980003 (seq 0) -> 980004, 980002 (seq 1)}; 980005 is in the trash, taken from 980001
		long[][] rows = { { 980001, 1, 0, 0 }, { 980002, 980001, 0, 1 }, { 980003, 980001, 0, 0 }, { 980004, 980003, 0, 0 },
				{ 980005, 0, 980001, 0 } };
		// Each row is category_id, parent_id, original_parent_id, seq; every row gets the name
		// c<id> and status 1.
		for (long[] r : rows) {
			geliDao.getSimpleJdbcTemplate().update("insert into phl_category (category_id, parent_id, original_parent_id, seq, name, status)"
					+ " values (?, ?, ?, ?, ?, 1)", r[0], r[1], r[2], r[3], "c" + r[0]);
		}
	}

	@After
	public void removeTree() {
		geliDao.getSimpleJdbcTemplate().update("delete from phl_category where category_id between 980001 and 980005");
	}

	@Test
	public void routeRunsFromTheRootToTheCategoryAndPathStopsBeforeIt() {
		Category category = Category.getById(980004);
		assertEquals("[1, 980001, 980003, 980004]", ids(category.getRoute()).toString());
		assertEquals("[1, 980001, 980003]", ids(category.getPath()).toString());
	}

	@Test
	public void childrenAreTheDirectOnesInSeqOrderWithoutTheTrash() {
		Category category = Category.getById(980001);
		List<Category> children = category.getChildren();
		assertEquals("[980003, 980002]", ids(children).toString());
		// A category fetched again by id is found at position 1, so it matches the listed instance
		// under equals.
		assertEquals(1, children.indexOf(Category.getById(980002)));
		assertEquals("[980003, 980004, 980002]", ids(category.getAllChildren()).toString());
	}

	private static List<Long> ids(List<Category> categories) {
		List<Long> ids = new ArrayList<Long>();
		for (Category c : categories) {
			ids.add(c.getCategoryId());
		}
		return ids;
	}
}
