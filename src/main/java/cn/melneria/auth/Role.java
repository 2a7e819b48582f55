/*
 * Maps one row of sec_role to a bean through the gelivable DAO annotations: roleId is the @Id on
 * role_id, displayOrder is mapped to display_order, and the other fields carry no @Column.
 * toString serializes the whole object with fastjson. Every property with a getter therefore
 * appears in that text, and adding a getter changes the output.
 */
package cn.melneria.auth;

import com.alibaba.fastjson.JSON;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.Id;

/**
 * 角色: 一组功能权限(sec_role_function), 通过sec_acl授予用户
 */
@Entity(tableName="sec_role")
public class Role {
	@Id
	@Column(name="role_id")
	private long roleId;
	private String name;
	@Column(name="display_order")
	private int displayOrder;
	private int rank;
	private String description;
	private String application;

	public long getRoleId() {
		return roleId;
	}
	public void setRoleId(long roleId) {
		this.roleId = roleId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getDisplayOrder() {
		return displayOrder;
	}
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getApplication() {
		return application;
	}
	public void setApplication(String application) {
		this.application = application;
	}
	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
