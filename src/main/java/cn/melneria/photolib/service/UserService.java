/*
 * Reads user ids and users from the database, and turns user ids into UserInfo objects through the
 * security Client.
 */
package cn.melneria.photolib.service;

import cn.melneria.photolib.entity.User;
import cn.melneria.security2.authentication.Client;
import cn.melneria.security2.authentication.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class UserService extends AbstractService {

	/** 获取所有用户
	 * @return 用户列表 */
	public  List<User> findAllUsers () {
		String sql = "select user_id from phl_user";
		return geliDao.list(User.class, sql);
	}
	
	public List<UserInfo> getUserInfos(List<String> userIds){
		List<UserInfo> list = new ArrayList<UserInfo>();
		// Each id is sent to Client.getUsers in its own one-element list. The results are joined
		// in input order, and an empty input gives an empty list.
		for(String userId : userIds){
			List<String> tempList = new ArrayList<String>();
			tempList.add(userId);
			list.addAll(Client.getUsers(tempList));
			
		}
		return list;
				
	}
	
	public List<String> findAllUserIds () {
		// The join keeps only users found in both sec_acl and phl_user. GROUP BY returns each such
		// user once, however many rows they have in sec_acl, sorted by account.
		String sql = "SELECT b.user_id FROM  sec_acl b,phl_user u " +
				"where b.user_id = u.user_id GROUP BY b.user_id ORDER BY u.account";
		return getStringIdList(sql);
	}
	}
