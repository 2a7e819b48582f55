/*
 * Stores and reads the banner extra for a photo group in phl_extra_function. A save looks up the
 * group's row through getExtraFunction, then either updates that row's banner or creates a new row
 * for the group.
 */
package cn.melneria.photolib.pconline.service;

import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.pconline.entity.PconlineExtraFunction;
import cn.melneria.photolib.service.ExtraService;

import java.util.List;
import java.util.Map;

import org.gelivable.dao.GeliDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class PconlineExtraService extends ExtraService {

	@Autowired
	protected GeliDao geliDao;

	@Override
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void saveExtraFunction(Group group, Map<String, String[]> params) {
		String[] banners = params.get("banner");
		// Only the first banner value counts. An absent or empty parameter gives null, and then
		// nothing is written, so any existing banner is kept.
		String banner = (banners == null || banners.length == 0) ? null : banners[0];

		if (null != banner) {
			long groupId = group.getGroupId();
			PconlineExtraFunction extra = this.getExtraFunction(groupId);
			if (extra == null) {
				extra = new PconlineExtraFunction();
				extra.setBanner(banner);
				extra.setGroupId(groupId);
				geliDao.create(extra);
			} else {
				extra.setBanner(banner);
				geliDao.update(extra);
			}
		}
	}

	@Override
	public PconlineExtraFunction getExtraFunction(long id) {
		// Takes a group id, not the row key. With limit 0,1 only the first matching row comes
		// back, or null if the group has none; DAO errors are printed and rethrown.
		String sql = "select * from phl_extra_function where group_id = ? limit 0,1";
		List<PconlineExtraFunction> extraFunctionList;
		try {
			extraFunctionList = geliDao.list(PconlineExtraFunction.class, sql, new Object[] { id });
			if (extraFunctionList.isEmpty()) {
				return null;
			}
			return extraFunctionList.get(0);
		} catch (DataAccessException e) {
			e.printStackTrace();
			throw e;
		}
	}

}
