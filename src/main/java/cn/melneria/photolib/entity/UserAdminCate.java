/*
 * Maps one row of phl_user_admin_cate that links a user to a category. Both ids carry @Id, so the
 * key is the pair, not either id alone.
 */
package cn.melneria.photolib.entity;

import org.gelivable.dao.Column;
import org.gelivable.dao.Entity;
import org.gelivable.dao.Id;

@Entity(tableName = "phl_user_admin_cate")
public class UserAdminCate {
	
	@Id
	@Column(name = "cate_id")
	private long cateId;
	@Id
	@Column(name = "user_id")
	private long userId;

	public long getCateId() {
		return cateId;
	}

	public void setCateId(long cateId) {
		this.cateId = cateId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
	
}
