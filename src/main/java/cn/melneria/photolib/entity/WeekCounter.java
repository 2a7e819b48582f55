/*
 * Maps a row of phl_week_counter that holds pv, ip and uv counts for a group id, along with the
 * time the row was last updated.
 */
package cn.melneria.photolib.entity;

import java.util.Date;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.springframework.dao.DataAccessException;

@Entity(tableName = "phl_week_counter")
public class WeekCounter {
	@Id
	@Column(name = "week_counter_id")
	private long weekCounterId;
	@Column(name = "group_id")
	private long groupId;
	/**
	 * The three counters are ints set through plain setters; this class does no incrementing or
	 * range checks.
	 */
	private int pv;
	private int ip;
	private int uv;
	@Column(name = "update_at")
	private Date updateAt;

	/**
	 * Loads a row by its week_counter_id. It returns null instead of throwing when the dao raises
	 * DataAccessException, so a missing row and a dao failure look alike to callers.
	 */
	public static WeekCounter getById(long id) {
		try {
			return GeliUtils.getDao().find(WeekCounter.class, id);
		} catch (DataAccessException e) {
			return null;
		}
	}

	public long getWeekCounterId() {
		return weekCounterId;
	}
	
	public void setWeekCounterId(long weekCounterId) {
		this.weekCounterId = weekCounterId;
	}
	
	public long getGroupId() {
		return groupId;
	}
	
	public void setGroupId(long groupId) {
		this.groupId = groupId;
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
