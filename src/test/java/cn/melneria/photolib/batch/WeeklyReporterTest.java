/*
 * Runs the weekly reporter's main method for a given date against the test database and reads back
 * phl_week_counter. For each group the reporter must sum the daily pv, ip and uv of the seven days
 * before that date. A second run for the same date must rewrite the existing rows, not add new
 * ones. Every row uses ids from 150000000 to 159999999 and is deleted after each test.
 */
package cn.melneria.photolib.batch;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

import cn.melneria.photolib.web.controller.AbstractControllerTest;

/** WeeklyReporter 读 src/test/resources 的 analyzer.properties, 即测试库 */
public class WeeklyReporterTest extends AbstractControllerTest {
	/**
	 * Group ids inside the range that cleanUp deletes.
	 */
	static final long G1 = 150000001, G2 = 150000002;

	@After
	public void cleanUp() {
		for (String t : new String[] { "phl_week_counter", "phl_daily_counter", "phl_group" }) {
			jdbc.update("delete from " + t + " where group_id between 150000000 and 159999999");
		}
	}

	@Test
	public void sumsTheWeekBeforeTheDateAndUpdatesOnTheSecondRun() {
		jdbc.update("insert into phl_group (group_id, name) values (?, '组1'), (?, '组2')", G1, G2);
		daily(150000001, G1, "2001-01-01", 10, 5, 3);
		daily(150000002, G1, "2001-01-07", 20, 6, 4);
		daily(150000003, G1, "2001-01-08", 100, 100, 100); // 当天不算
		daily(150000004, G1, "2000-12-31", 100, 100, 100); // 一周之前不算
		daily(150000005, G2, "2001-01-05", 7, 2, 1);
		WeeklyReporter.main(new String[] { "2001-01-08" });
		// 30/11/7 is the sum of the 2001-01-01 and 2001-01-07 rows (10+20, 5+6, 3+4); the 01-08
		// and 2000-12-31 rows fall outside the seven days.
		assertWeek(G1, 30, 11, 7);
		assertWeek(G2, 7, 2, 1);

		jdbc.update("update phl_daily_counter set pv = 50 where daily_counter_id = 150000005");
		WeeklyReporter.main(new String[] { "2001-01-08" });
		assertWeek(G2, 50, 2, 1);
		// Still two rows after the rerun, so the second run updated G2's row instead of inserting
		// another one.
		assertEquals(2, jdbc.queryForInt("select count(*) from phl_week_counter where group_id in (?, ?)", G1, G2));
	}

	private void daily(long id, long groupId, String date, int pv, int ip, int uv) {
		jdbc.update("insert into phl_daily_counter (daily_counter_id, group_id, count_date, pv, ip, uv) values (?, ?, ?, ?, ?, ?)", id, groupId, date, pv, ip, uv);
	}

	private void assertWeek(long groupId, int pv, int ip, int uv) {
		Map<String, Object> row = jdbc.queryForMap("select pv, ip, uv from phl_week_counter where group_id = ?", groupId);
		// The three values are compared as one string, so a failure shows all of them at once.
		assertEquals(pv + "/" + ip + "/" + uv, row.get("pv") + "/" + row.get("ip") + "/" + row.get("uv"));
	}
}
