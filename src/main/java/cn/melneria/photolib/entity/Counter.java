/*
 * Entity for a phl_counter row that holds a group id, the counts pv, ip and uv, and an update
 * time, fetched by id through the Geli DAO.
 */
package cn.melneria.photolib.entity;

import java.util.Date;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.springframework.dao.DataAccessException;

@Entity(tableName="phl_counter")
public class Counter {
	@Id
	@Column(name="counter_id")
	private long counterId;
	
	@Column(name="group_id")
	private long groupId;
	
	private long pv;
	
	private long ip;
	
	/**
	 * uv is an int while pv and ip are long, so uv has the smaller range.
	 */
	private int uv;
	
	@Column(name="update_at")
	private Date updateAt;
	
	public static Counter getById(long id) {
		try {
			// Returns null instead of throwing when the DAO raises DataAccessException, so callers
			// must check for null.
			return GeliUtils.getDao().find(Counter.class, id);
		} catch (DataAccessException e) {
			return null;
		}
	}

	public long getCounterId() {
		return counterId;
	}

	public void setCounterId(long counterId) {
		this.counterId = counterId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public long getPv() {
		return pv;
	}

	public void setPv(long pv) {
		this.pv = pv;
	}

	public long getIp() {
		return ip;
	}

	public void setIp(long ip) {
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
