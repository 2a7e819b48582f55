/*
 * Answers permission questions for users against the sec_acl and sec_role_function tables. Each
 * check first asks Client whether the user is an administrator and, if so, grants it without
 * querying. The core hasRight(Resource, Function, long) counts ACL rows whose role carries the
 * function and whose resource is among the given resource's ancestors. The other overloads resolve
 * ids into objects or fall back to the root resource, and checkRight turns a false answer into a
 * SecurityException. init copies the configured application into Client, so it has effect only
 * after setApplication.
 */
package cn.melneria.auth;

import cn.melneria.photolib.entity.AppResource;
import cn.melneria.photolib.util.SqlBuilder;
import cn.melneria.security2.authentication.Client;

import java.util.List;

import org.gelivable.dao.GeliUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthFacade {
	private static final Logger LOG = LoggerFactory.getLogger("applog");
	private String application;
	public AuthFacade(){
	}
	
	public String getApplication() {
		return application;
	}
	
	public void setApplication(String application) {
		this.application = application;
	}
	
	public void init(){
		Client.setApplication(application);
	}
	
	public boolean hasRight(Resource resource,Function function,long userId){
		if(isAdmin(userId)){
			return true;
		}
		
		// Resource ids are matched with IN, so a grant on any listed ancestor satisfies the check.
		List<String> ancs = resource.getAncestors();
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.appendSql("select count(1) from sec_acl a, sec_role_function r where a.role_id = r.role_id ");
        sqlBuilder.appendSql(" and r.function_id = ");sqlBuilder.appendValue(function.getFunctionId());
        // Only the role-function row is filtered by this facade's application; the ACL row's own
        // application column is not compared here.
        sqlBuilder.appendSql(" and r.application = ");sqlBuilder.appendValue(getApplication());
        sqlBuilder.appendSql(" and a.user_id = ");sqlBuilder.appendValue(userId);
        sqlBuilder.appendSql(" and a.resource_id in ");sqlBuilder.appendValues(ancs.toArray());
        LOG.debug("hasRight sql:{}; params:{}",sqlBuilder.getSql(),sqlBuilder.getValues());
        int count = GeliUtils.getDao().count(sqlBuilder.getSql(),sqlBuilder.getValues());
		return count > 0;
	}
	
	public boolean hasRight(long resourceId, long functionId,long userId){
		if(isAdmin(userId)){
			return true;
		}
		
		// The resource id is passed to AppResource as its decimal text, e.g. 7 becomes "7".
		return hasRight(AppResource.getById(""+resourceId), 
				Function.getById(functionId),userId);
	}
	
	public boolean hasRight(Function function,long userId){
		if(isAdmin(userId)){
			return true;
		}
		// A function with no resource context is checked against the root resource.
		return hasRight(Resource.RootResource,function,userId);
	}
	
	public boolean hasRight(long functionId,long userId){
		if(isAdmin(userId)){
			return true;
		}
		// Resource id 0 is resolved through AppResource, unlike the overload above, which uses
		// Resource.RootResource directly.
		return hasRight(0,functionId,userId);
	}

	public void checkRight(Resource resource,Function function,long userId){
		if(!hasRight(resource,function,userId)){
			// The message names the resource and the function, so both objects must be non-null
			// here.
			throw new SecurityException("您还没有["+resource.getName()+" -> "+
					function.getName()+"]权限，请联系管理员");
		}
	}
	public void checkRight(long resourceId, long functionId,long userId){
		Function function = Function.getById(functionId);
		checkRight(AppResource.getById(""+resourceId),function,userId);
	}
	public boolean isAdmin(long userId){
		return Client.isAdmin(userId);
	}
	public void checkAdmin(long userId){
		if(!isAdmin(userId)){
			throw new SecurityException("您还不是系统管理员，请联系内部账号管理员或技术人员");
		}
	}
	public boolean isApplicationUser(String application,long userId){
		if(isAdmin(userId)){
			return true;
		}
		// Any ACL row for the user in the named application counts, whatever its role or resource.
		String sql = "select count(1) from sec_acl where user_id = ? and application = ?";
		LOG.debug("{},{}",sql,userId+","+application);
		return GeliUtils.getDao().count(sql, new Object[]{userId,application})>0;
	}
	public boolean isApplicationUser(long userId){
		if(isAdmin(userId)){
			LOG.debug("{} is admin",userId);
			return true;
		}
		return isApplicationUser(Client.getApplication(),userId);
	}
	public boolean isExistAcl(long userId,long roleId,String resourceId,String application){
		if(isAdmin(userId)){
			return true;
		}
		// Matches one exact row, with no ancestor expansion of the resource.
		String sql = "select count(1) from sec_acl where user_id = ? and role_id = ? " +
		"and resource_id = ? and application = ?";
		return GeliUtils.getDao().count(sql, new Object[]{userId,roleId,resourceId,application}) > 0;
	}
}
