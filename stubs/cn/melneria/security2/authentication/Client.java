// Stand-in for the single sign-on service client: it knows the users of sso-users.csv
// (or of the file named by -Dsso.users) and takes an account name as the service ticket.
package cn.melneria.security2.authentication;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class Client {
	private static String application;
	private static Map<String, UserInfo> users = new LinkedHashMap<String, UserInfo>();

	/** 读入用户文件：id,account,name,admin(1/0),areaId,deptId */
	public static void init() {
		String file = System.getProperty("sso.users");
		Map<String, UserInfo> map = new LinkedHashMap<String, UserInfo>();
		try {
			InputStream in = file == null ? Client.class.getResourceAsStream("/sso-users.csv") : new FileInputStream(file);
			try {
				for (String line : IOUtils.readLines(in, "UTF-8")) {
					String[] f = line.trim().split("\\s*,\\s*");
					if (f.length < 6 || line.startsWith("#")) {
						continue;
					}
					UserInfo user = new UserInfo(Long.parseLong(f[0]), f[1], f[2]);
					user.admin = "1".equals(f[3]);
					user.areaId = Integer.parseInt(f[4]);
					user.deptId = Long.parseLong(f[5]);
					map.put(f[0], user);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("读取单点登录用户文件失败: " + file, e);
		}
		users = map;
	}

	public static void setApplication(String app) {
		application = app;
	}

	public static String getApplication() {
		return application;
	}

	/** 票据就是用户账号 */
	public static UserInfo authResult(String st) {
		for (UserInfo user : users.values()) {
			if (user.getAccount().equals(st)) {
				return user;
			}
		}
		return null;
	}

	public static boolean isAdmin(long userId) {
		UserInfo user = users.get(String.valueOf(userId));
		return user != null && user.admin;
	}

	public static UserInfo getUser(String id) {
		return users.get(id);
	}

	public static List<UserInfo> getUsers(List<String> ids) {
		List<UserInfo> list = new ArrayList<UserInfo>();
		for (String id : ids) {
			if (users.containsKey(id)) {
				list.add(users.get(id));
			}
		}
		return list;
	}

	/** 按地区、部门列出用户（0 表示不限）；每行的“选择”调用页面的 selectUser(id) */
	public static String getUserListHtml(int areaId, long deptId) {
		List<UserInfo> list = new ArrayList<UserInfo>();
		for (UserInfo user : users.values()) {
			if ((areaId == 0 || user.areaId == areaId) && (deptId == 0 || user.deptId == deptId)) {
				list.add(user);
			}
		}
		return toHtml(list);
	}

	/** 按账号（包含）列出用户 */
	public static String getUserListHtml(String account) {
		List<UserInfo> list = new ArrayList<UserInfo>();
		for (UserInfo user : users.values()) {
			if (user.getAccount().contains(account)) {
				list.add(user);
			}
		}
		return toHtml(list);
	}

	/** 重新读入用户文件 */
	public static void clearCache() {
		init();
	}

	private static String toHtml(List<UserInfo> list) {
		StringBuilder sb = new StringBuilder("<table><tr><th>用户ID</th><th>账号</th><th>姓名</th><th></th></tr>");
		for (UserInfo user : list) {
			sb.append("<tr><td>").append(user.getId()).append("</td><td>").append(user.getAccount())
					.append("</td><td>").append(user.getName()).append("</td><td><a href=\"#\" onclick=\"selectUser(")
					.append(user.getId()).append(");return false;\">选择</a></td></tr>");
		}
		return sb.append("</table>").toString();
	}
}
