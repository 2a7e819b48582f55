/*
 * Builds paged, filtered queries over the phl_log table and inserts log entries through geliDao.
 * pagerLog turns each non-null argument into an extra condition with a bound value and passes the
 * finished SQL and values to a Pager along with page number and size. The create methods write
 * entries one at a time, and the batch versions do so inside one transaction.
 */
package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.Category;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.Log;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.entity.User;
import cn.melneria.photolib.util.Pager;
import cn.melneria.photolib.util.SqlBuilder;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class LogService extends AbstractService {

	/**
	 * 查找指定条件的日志分页
	 * 
	 * @param from
	 *            起始时间
	 * @param to
	 *            结束时间
	 * @param user
	 *            用户
	 * @param action
	 *            动作
	 * @param ip
	 *            IP地址
	 * @param cate
	 *            分类
	 * @param group
	 *            组
	 * @param photo
	 *            图片
	 * @param pageSize
	 *            每页大小
	 * @param pageNo
	 *            页号
	 * @return 日志分页
	 */
	public Pager<Log> pagerLog(Date from, Date to, User user, String action,
			String ip, Category cate, Group group, Photo photo, int pageSize,
			int pageNo) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		SqlBuilder countSqlBuilder = new SqlBuilder();
		// "where 1 = 1" lets every optional filter begin with " and" without checking whether it
		// is the first.
		sqlBuilder.appendSql("select log_id from phl_log where 1 = 1");
		countSqlBuilder
				.appendSql("select count(log_id) from phl_log where 1 = 1");

		// A null argument means no filter on that column; a call with all nulls selects every log
		// id.
		if (from != null) {
			sqlBuilder.appendSql(" and time > ").appendValue(from);
			countSqlBuilder.appendSql("time > ").appendValue(from);
		}
		if (to != null) {
			sqlBuilder.appendSql(" and time < ").appendValue(to);
			countSqlBuilder.appendSql("and time < ").appendValue(to);
		}
		if (user != null) {
			sqlBuilder.appendSql(" and user_id = ").appendValue(
					user.getUserId());
			countSqlBuilder.appendSql("and user_id = ").appendValue(
					user.getUserId());
		}
		if (action != null) {
			sqlBuilder.appendSql(" and action = ").appendValue(action);
			countSqlBuilder.appendSql("and action = ").appendValue(action);
		}
		if (ip != null) {
			sqlBuilder.appendSql(" and ip = ").appendValue(ip);
		}
		if (cate != null) {
			sqlBuilder.appendSql(" and categroy_id = ").appendValue(cate.getCategoryId());
		}
		if (group != null) {
			sqlBuilder.appendSql(" and group_id = ").appendValue(group.getGroupId());
		}
		if (photo != null) {
			sqlBuilder.appendSql(" and photo_id = ").appendValue(photo.getPhotoId());
		}
		// Sorted newest first, so page 1 holds the most recent entries.
		sqlBuilder.appendSql(" order by time desc");

		LOG.debug("pagerLog - {}; {}", sqlBuilder.getSqlExt(), sqlBuilder
				.getValuesExt());
		// The query returns only log ids; fetching rows and paging are left to Pager with the
		// given pageNo and pageSize.
		return new Pager<Log>(sqlBuilder.getSqlExt(),
				sqlBuilder.getValuesExt(), pageNo, pageSize);
	}

	/**
	 * 创建日志
	 * 
	 * @param log
	 *            日志
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void createLog(Log log) {
		LOG.debug("create log - {}", log.getDetail());
		geliDao.create(log);
	}

	/**
	 * 批量创建日志
	 * 
	 * @param logs
	 *            日志
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void createLogs(Log... logs) {
		// createLog is called on this object, so every insert runs in the transaction opened for
		// createLogs and an exception rolls back the earlier inserts; an empty array writes
		// nothing.
		for (Log log : logs) {
			createLog(log);
		}
	}

	/**
	 * 批量创建日志
	 * 
	 * @param logs
	 *            日志
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void createLogs(List<Log> logs) {
		// Same as the array version: one transaction for the whole list, in list order.
		for (Log log : logs) {
			createLog(log);
		}
	}
}
