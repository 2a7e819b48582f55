/*
 * Holds the pv, ip and uv counts of one group on one count_date, mapped to phl_daily_counter,
 * together with the time the row was last updated. It is a plain bean with no lookup or logic.
 */
package cn.melneria.photolib.entity;

import java.util.Date;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.Id;

/**
 * 套图日计数器<br>
 * 对应表phl_daily_counter
 */
@Entity(tableName = "phl_daily_counter")
public class DailyCounter {

	@Id
	@Column(name = "daily_counter_id")
	private long dailyCounterId;
	@Column(name = "group_id")
	private long groupId;
	@Column(name = "count_date")
	private Date countDate;
	/**
	 * The three counts are stored as given; nothing in this class increments or checks them, and
	 * as ints they cannot go above Integer.MAX_VALUE.
	 */
	private int pv;
	private int ip;
	private int uv;
	@Column(name = "update_at")
	private Date updateAt;

	public long getDailyCounterId() {
		return dailyCounterId;
	}

	public void setDailyCounterId(long dailyCounterId) {
		this.dailyCounterId = dailyCounterId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public Date getCountDate() {
		return countDate;
	}

	public void setCountDate(Date countDate) {
		this.countDate = countDate;
	}

	public int getPv() {
		return pv;
	}

	public void setPv(int pv) {
		this.pv = pv;
	}

	public int getIp() {
		return ip;
	}

	public void setIp(int ip) {
		this.ip = ip;
	}

	public int getUv() {
		return uv;
	}

	public void setUv(int uv) {
		this.uv = uv;
	}

	public Date getUpdateAt() {
		return updateAt;
	}

	public void setUpdateAt(Date updateAt) {
		this.updateAt = updateAt;
	}
}
