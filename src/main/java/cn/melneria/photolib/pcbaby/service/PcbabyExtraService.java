/*
 * Saves a per-group user name and user id taken from request parameter arrays. The first save for
 * a group inserts a PcbabyExtraFunction row and later saves update it. saveExtraFunction finds the
 * existing row through getExtraFunction, so both use the same group_id query and run inside the
 * save's transaction.
 */
package cn.melneria.photolib.pcbaby.service;

import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.pcbaby.entity.PcbabyExtraFunction;
import cn.melneria.photolib.service.ExtraService;
import cn.melneria.photolib.util.StringUtils;

import java.util.List;
import java.util.Map;

import org.gelivable.dao.GeliDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class PcbabyExtraService extends ExtraService {

    @Autowired
    protected GeliDao geliDao;

    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void saveExtraFunction(Group group, Map<String, String[]> params) {

        String userName = params.get("userName")[0];

        // userId stays 0 when the parameter is empty, so 0 stands for "no id given".
        long userId = 0;
        if (!StringUtils.isEmpty(params.get("userId")[0])) {
            userId = Long.parseLong(params.get("userId")[0]);
        }

        // Nothing is written only when the name is null and the id is 0; a name with id 0, or an
        // id with a null name, is still saved.
        if ((null == userName) && (userId == 0)) {
            return;
        }
        long groupId = group.getGroupId();

        PcbabyExtraFunction extra = getExtraFunction(groupId);

        // With no row yet for the group, a new one is created carrying the group id; otherwise
        // only the two user fields are overwritten.
        if (extra == null) {
            extra = new PcbabyExtraFunction();
            extra.setUserId(userId);
            extra.setUserName(userName);
            extra.setGroupId(groupId);
            geliDao.create(extra);
        } else {
            extra.setUserId(userId);
            extra.setUserName(userName);
            geliDao.update(extra);
        }
    }

    @Override
    public PcbabyExtraFunction getExtraFunction(long id) {
        // limit 0,1 returns at most the first matching row, so only one row per group is ever
        // seen.
        String sql = "select * from phl_extra_function where group_id = ? limit 0,1";
        try {
            List<PcbabyExtraFunction> extraFunctionList = geliDao.list(PcbabyExtraFunction.class, sql, new Object[] { id });
            if (extraFunctionList.isEmpty()) {
                return null;
            }
            return extraFunctionList.get(0);
        } catch (DataAccessException e) {
            e.printStackTrace();
            // Rethrowing lets the runtime DataAccessException leave saveExtraFunction, which makes
            // Spring roll back its transaction.
            throw e;
        }
    }
}
