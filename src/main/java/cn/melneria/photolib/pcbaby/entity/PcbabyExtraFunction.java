/*
 * Maps phl_extra_function rows as a subclass of ExtraFunction, recording for a group the id and
 * name of a user. It adds only fields and accessors; nothing here queries by group_id.
 */
package cn.melneria.photolib.pcbaby.entity;

import cn.melneria.photolib.entity.ExtraFunction;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.Id;

/**
 * 亲子图库的图集扩展功能: 图集的拍摄用户<br>
 * 对应表phl_extra_function, 按group_id查询
 */
@Entity(tableName = "phl_extra_function")
public class PcbabyExtraFunction extends ExtraFunction {
	@Id
	@Column(name = "phl_extra_function_id")
	private long extraFunctionId;
	@Column(name = "group_id")
	private long groupId;
	@Column(name = "user_id")
	private long userId;
	@Column(name = "user_name")
	private String userName;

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

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
