/*
 * Maps a row of phl_user to a user id and an account. It also reads the categories linked to the
 * user through the phl_user_admin_cate and phl_user_photo_cate tables, and fetches the user's
 * UserInfo from the security Client by id.
 */
package cn.melneria.photolib.entity;

import cn.melneria.security2.authentication.Client;
import cn.melneria.security2.authentication.UserInfo;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.GeliUtils;
import org.gelivable.dao.Id;
import org.springframework.dao.DataAccessException;

@Entity(tableName = "phl_user")
public class User{

	/** 当前登录用户 */
	public static final String CURRENT_USER = "__USER__";
	
	@Id
	@Column(name = "user_id")
	private long userId;
	private String account;
	
	public long getUserId() {
		return userId;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public String getAccount() {
		return account;
	}
	
	public void setAccount(String account) {
		this.account= account;
	}
	
	/** 获取我的管理分类 */
	public List<Category> getMyAdminCate() {
		// Any Exception yields an empty list rather than null, so a failed query looks the same as
		// a user with no linked categories.
		try {
			String sql = "select b.category_id from phl_user_admin_cate a, phl_category b where a.cate_id = b.category_id and user_id = ?";
			return GeliUtils.getDao().list(Category.class, sql, userId);
		} catch (Exception e) {
			return new ArrayList<Category>();
		}
	}
	
	/** 获取我的图片分类 */
	public List<Category> getMyPhotoCate() {
		// Same as the admin lookup but reads phl_user_photo_cate, and it also returns an empty
		// list on any Exception.
		try {
			String sql = "SELECT b.category_id FROM phl_user_photo_cate a, phl_category b WHERE a.cate_id = b.category_id AND user_id = ?";
			return GeliUtils.getDao().list(Category.class, sql, userId);
		} catch (Exception e) {
			return new ArrayList<Category>();
		}
	}
	
	@JSONField(deserialize = false, serialize = false)
	public static User getById(long id) {
		// Unlike the category lookups, this returns null when the dao throws DataAccessException.
		try {
			return GeliUtils.getDao().find(User.class, id);
		} catch (DataAccessException e) {
			return null;
		}
	}
	
	@JSONField(deserialize = false, serialize = false)
	public UserInfo getUserInfo(){
		// The id is turned into a string by concatenation, so userId 42 is passed to
		// Client.getUser as "42".
		return Client.getUser("" + userId);
	}
	
	/**
	 * Account "abc" with id 42 prints as "abc(42)".
	 */
	public String toString() {
		return account + "(" + userId + ")";
	}
}
