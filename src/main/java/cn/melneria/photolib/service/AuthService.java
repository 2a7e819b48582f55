/*
 * Manages users, roles, role-function links and ACL entries through GeliDao, with SQL that selects
 * key columns that are then passed to geliDao.list or findFirst. Writes are @Transactional with
 * REQUIRED propagation, so they join a caller's transaction if one exists. Several queries are
 * scoped to the application from Client.getApplication() or to one passed in by the caller. User
 * details for an application come from Client rather than the local tables.
 */
package cn.melneria.photolib.service;

import cn.melneria.auth.Acl;
import cn.melneria.auth.Function;
import cn.melneria.auth.Role;
import cn.melneria.photolib.entity.User;
import cn.melneria.photolib.exception.AppException;
import cn.melneria.photolib.util.SqlBuilder;
import cn.melneria.security2.authentication.Client;
import cn.melneria.security2.authentication.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.gelivable.dao.Mid;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class AuthService extends AbstractService {

    public User findUserByAccount(String account){
        String sql = "select user_id,account from phl_user where account = ?";
        LOG.debug("{}; {}", sql, account);
        // findFirst returns the first matching row, so the query is expected to match one account.
        return geliDao.findFirst(User.class, sql, account);
    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void createUser(User user) {
        // Rejects a user whose userId is 0 with an AppException before anything is written.
        if (user.getUserId() == 0) {
            throw new AppException("用户账号信息不全：userId = " + user.getUserId() );
        }
        LOG.debug("add app user: {}", geliDao.object2String(user));
        geliDao.create(user);
    }

    public List<User> getAllUser() {
        String sql = "select user_id from phl_user order by account";
        return geliDao.list(User.class, sql);
    }
    
    public List<Role> getAllRole() {
        String sql = "select role_id from sec_role";
        return geliDao.list(Role.class, sql);
    }
    
    public List<Role> getApplicationRoles(String application) {
        String sql = "select role_id from sec_role where application = ?";
        return geliDao.list(Role.class, sql, application);
    }
    
    /**
     * The parameter is named resourseId; it is bound to resource_id, with the application taken
     * from Client.
     */
    public List<Acl> getAclByResource(long resourseId){
        String sql = "select resource_id, user_id, role_id, application from sec_acl where resource_id = ? and application = ?";
        return geliDao.list(Acl.class, sql, resourseId, Client.getApplication());
    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void addAcl(Acl acl){
        try {
            geliDao.create(acl);
        } catch (DataAccessException e) {
            throw new AppException("ACL项重复，用户已经有权限！", e);
        }
    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void deleteAcl(Acl acl){
        // Deletes by the composite key built from resourceId, userId, roleId and application, so
        // all four must match the stored row.
        geliDao.delete(acl, new Mid(acl.getResourceId(), acl.getUserId(), acl.getRoleId(), acl.getApplication()));
    }
    
    public List<Acl> getUserAcls(long userId){
        String sql = "select resource_id, user_id, role_id, application from sec_acl where user_id = ? and application = ?";
        return geliDao.list(Acl.class, sql, userId, Client.getApplication());
    }
    
    public List<UserInfo> getApplicationUsers(String application){
        // Grouping by user_id lists each user once, even when the user holds several ACL entries.
        String idSql = "select user_id from sec_acl where application = ? group by user_id";
        List<String> ids =  getStringIdList(idSql, application);
        try {
            // Tries one batch lookup first. If it throws any Exception, each id is fetched
            // separately.
            return Client.getUsers(ids);
        } catch (Exception e) {
            // 批量查询出错，则逐条查询
            List<UserInfo> userInfos = new ArrayList<UserInfo>();
            for (String id : ids) {
                try {
                    // An id whose lookup throws a RuntimeException is logged at debug level and
                    // skipped, so the result can be shorter than ids.
                    userInfos.add(Client.getUser(id));
                } catch (RuntimeException e1) {
                    LOG.debug("not found userInfo on auth server: {}", id);
                }
            }
            return userInfos;
        }
    }
    
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void addRole(Role role) {
        // Overwrites whatever application the caller set with the one from Client.
        role.setApplication(Client.getApplication());
        geliDao.create(role);
    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void updateRole(Role role) {
        // Writes only the four listed columns; the role's application and key are left as stored.
        geliDao.update(role, "name,display_order,rank,description");
    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void deletRole(long roleId) {
        geliDao.delete(new Role(), roleId);
    }
    
    public List<Function> getRoleFunctions(long roleId, String application) {
        // role_id is unqualified in the query, while application is filtered on the mapping table
        // a.
        String sql = "select b.function_id from sec_role_function a, sec_function b where a.function_id = b.function_id and role_id = ? and a.application = ?";
        return geliDao.list(Function.class, sql, roleId, application);
    }
    
    public List<Function> getApplicationFunctions(String application) {
        String sql = "select function_id from sec_function where application = ?";
        return geliDao.list(Function.class, sql, application);
    }
    
    /**
     * Boxes each id into params so SqlBuilder can append them as the values of the IN list after
     * the application value.
     */
    public List<Function> getApplicationFunctionByIds(long[] funIds, String application) {
        List<Object> params = new ArrayList<Object>();
        for (long id : funIds) {
            params.add(id);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.appendSql("select function_id from sec_function where application =");
        sqlBuilder.appendValue(application);
        sqlBuilder.appendSql(" and function_id in");
        sqlBuilder.appendValues(params.toArray());
        return geliDao.list(Function.class, sqlBuilder.getSql(), sqlBuilder.getValues());
    }
    
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void updateRoleFuns(String application, long roleId, List<Function> delFuns, List<Function> newFuns) {
        SimpleJdbcTemplate jdbcTemplate = geliDao.getSimpleJdbcTemplate();
        // 批量删除
        List<Object[]> delArgs = new ArrayList<Object[]>();
        for (Function fun : delFuns) {
            // Each argument array follows the placeholder order: role_id, function_id,
            // application.
            Object[] arg = new Object[3];
            arg[0] = roleId; 
            arg[1] = fun.getFunctionId();
            arg[2] = application;
            delArgs.add(arg);
        }
        String delSql = "delete from sec_role_function where role_id = ? and function_id = ? and application = ?";
        jdbcTemplate.batchUpdate(delSql, delArgs);
        // 批量添加
        List<Object[]> addArgs = new ArrayList<Object[]>();
        for (Function fun : newFuns) {
            Object[] arg = new Object[3];
            arg[0] = roleId; 
            arg[1] = fun.getFunctionId();
            arg[2] = application;
            addArgs.add(arg);
        }
        // The insert batch reuses the same argument layout as the delete batch above.
        String addSql = "insert into sec_role_function (role_id, function_id, application) values (?, ?, ?)";
        jdbcTemplate.batchUpdate(addSql, addArgs);
    }
}
