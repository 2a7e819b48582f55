/*
 * Maps one phl_extra_function row, a banner string tied to a photo group, onto an ExtraFunction
 * subclass, and loads such a row by its primary key through the shared Geli DAO.
 */
package cn.melneria.photolib.pconline.entity;

import cn.melneria.photolib.entity.ExtraFunction;
import cn.melneria.photolib.util.AppLog;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.springframework.dao.DataAccessException;

@Entity(tableName = "phl_extra_function")
public class PconlineExtraFunction extends ExtraFunction {
	@Id
	@Column(name = "phl_extra_function_id")
	private long extraFunctionId;
	@Column(name = "group_id")
	private long groupId;
	@Column(name = "banner")
	private String banner;

	/**
	 * Looks up by phl_extra_function_id, not by group. A DataAccessException from the DAO is
	 * logged with the id and turned into null, so callers must check for null rather than catch.
	 */
	public static PconlineExtraFunction getById(long id) {

		try {
			return GeliUtils.getDao().find(PconlineExtraFunction.class, id);
		} catch (DataAccessException e) {
			AppLog.LOG.error("not found PconlineExtraFunction: {}", id);
			return null;
		}

	}

	public long getExtraFunctionId() {
		return extraFunctionId;
	}

	public void setExtraFunctionId(long extraFunctionId) {
		this.extraFunctionId = extraFunctionId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getBanner() {
		return banner;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

}
