// Stand-in for the user record of the single sign-on service (see Client).
package cn.melneria.security2.authentication;

public class UserInfo {
	private long id;
	private String account;
	private String name;
	boolean admin;
	int areaId;
	long deptId;

	UserInfo(long id, String account, String name) {
		this.id = id;
		this.account = account;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getAccount() {
		return account;
	}

	public String getName() {
		return name;
	}
}
