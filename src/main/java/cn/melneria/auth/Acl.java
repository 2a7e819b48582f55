/*
 * Maps a row of the sec_acl table that grants a user, through a role, access to a resource within
 * an application; the four @Id fields together form its key. getById builds that key from its
 * arguments plus the application held by Client. The getters excluded from JSON resolve the
 * referenced user, role and resource on demand, and the user and role lookups return null when
 * they throw.
 */
package cn.melneria.auth;

import cn.melneria.photolib.entity.AppResource;
import cn.melneria.security2.authentication.Client;
import cn.melneria.security2.authentication.UserInfo;

import com.alibaba.fastjson.annotation.JSONField;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.gelivable.dao.Mid;
import org.springframework.dao.DataAccessException;

/**
 * Acl for Resource
 */
@Entity(tableName="sec_acl")
public class Acl {
	@Id
	@Column(name="resource_id")
	private String resourceId;//资源Id
	@Id
	@Column(name="user_id")
	private long userId;//授权的用户
	@Id
	@Column(name="role_id")
	private long roleId;//授权的角色
	@Id
	private String application;//授权的应用
	
	public static Acl getById(long userId,long roleId,String resourceId){
		try{
			// Key values are given in the same order as the @Id fields are declared above, and the
			// application comes from Client rather than from an argument.
			Mid mid = new Mid(new Object[]{resourceId,userId,roleId,
					Client.getApplication()});
			return GeliUtils.getDao().find(Acl.class, mid);
		}catch (DataAccessException e) {
			return null;
		}
	}
	
	@JSONField(deserialize=false,serialize=false)
	public UserInfo getUserInfo(){
		try{
			// The id is passed as its decimal text, e.g. 42 becomes "42"; any exception, not only
			// data access errors, yields null.
			return Client.getUser(""+userId);
		}catch (Exception e) {
			return null;
		}
	}
	@JSONField(deserialize=false,serialize=false)
	public Role getRole(){
		try{
			return GeliUtils.getDao().find(Role.class,roleId);
		}catch (DataAccessException e) {
			return null;
		}
	}
	@JSONField(deserialize=false,serialize=false)
	public Resource getResource(){
		return AppResource.getById(resourceId);
	}
	
	public String getResourceId() {
		return resourceId;
	}
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public long getRoleId() {
		return roleId;
	}
	public void setRoleId(long roleId) {
		this.roleId = roleId;
	}
	public String getApplication() {
		return application;
	}
	public void setApplication(String application) {
		this.application = application;
	}
}
