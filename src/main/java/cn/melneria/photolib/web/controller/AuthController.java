/*
 * Serves the /auth/ pages that manage access control for the application returned by
 * Client.getApplication(). They cover ACL entries binding a user and role to a resource, users,
 * roles, the functions granted to each role, and clearing the Client cache. Read handlers return
 * void and fill the ModelMap for the view. Changing handlers call AuthService and then redirect to
 * the matching list page.
 */
package cn.melneria.photolib.web.controller;

import cn.melneria.auth.Acl;
import cn.melneria.auth.AuthFacade;
import cn.melneria.auth.Function;
import cn.melneria.auth.Role;
import cn.melneria.photolib.entity.Category;
import cn.melneria.photolib.exception.AppException;
import cn.melneria.photolib.service.AuthService;
import cn.melneria.photolib.util.StringUtils;
import cn.melneria.security2.authentication.Client;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AuthController extends AbstractController {
	static final Logger LOG = LoggerFactory.getLogger("applog");

	@Autowired
	AuthService authService;

	@Autowired
	AuthFacade authFacade;

	/**
	 * resourceId defaults to 1 when absent, the same default add_acl and del_acl use, so their
	 * redirects land back on the same listing.
	 */
	@RequestMapping("/auth/acl2.htm")
	public void list(@RequestParam(value = "resourceId", required = false, defaultValue = "1") long resourceId,
			ModelMap model) {
		try {
			Category category = Category.getById(resourceId);
			model.addAttribute("category", category);
			model.addAttribute("resourceId", resourceId);
			List<Role> roles = authService.getApplicationRoles(Client.getApplication());
			model.addAttribute("roles", roles);
			List<Acl> acls = authService.getAclByResource(resourceId);
			model.addAttribute("acls", acls);
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
	}

	@RequestMapping("/auth/sel_user.htm")
	public void selectUserPop(@RequestParam(value = "account", required = false) String account,
			@RequestParam(value = "areaId", required = false) String area,
			@RequestParam(value = "deptId", required = false) String dept, ModelMap model) {
		// NumberUtils falls back to 0 on a missing or unparsable value, e.g. areaId=abc gives 0.
		int areaId = NumberUtils.toInt(area, 0);
		long deptId = NumberUtils.toLong(dept, 0);
		// A non-blank account searches by account and ignores area and department; otherwise the
		// list is filtered by areaId and deptId.
		if (StringUtils.isBlank(account)) {
			model.addAttribute("userPage", Client.getUserListHtml(areaId, deptId));
		} else {
			model.addAttribute("userPage", Client.getUserListHtml(account));
		}
	}

	@RequestMapping("/auth/add_acl.htm")
	public String addAcl(
			@RequestParam("userId") long userId,
			@RequestParam("roleId") long roleId,
			@RequestParam(value = "resourceId", defaultValue = "1") String resourceId) {
		Acl acl = new Acl();
		acl.setApplication(Client.getApplication());
		acl.setResourceId(resourceId);
		acl.setRoleId(roleId);
		acl.setUserId(userId);
		authService.addAcl(acl);

		// The relative redirect resolves against /auth/, returning to acl2.htm for the resource
		// just edited.
		return "redirect:acl2.htm?resourceId=" + resourceId;
	}

	@RequestMapping("/auth/del_acl.htm")
	public String delAcl(@RequestParam("userId") long userId,
			@RequestParam("roleId") long roleId,
			@RequestParam(value = "resourceId", defaultValue = "1") String resourceId) {
		Acl acl = Acl.getById(userId, roleId, resourceId);
		// Deleting an entry that does not exist fails with an AppException naming all three keys,
		// instead of passing null to the service.
		if (acl == null) {
			throw new AppException("该ACL不存在: userId-" + userId + ", roleId-" + roleId + ", resourceId-" + resourceId);
		}

		authService.deleteAcl(acl);

		return "redirect:acl2.htm?resourceId=" + resourceId;
	}

	@RequestMapping("/auth/user.htm")
	public void user(@RequestParam("userId") long userId, ModelMap model) {
		model.addAttribute("userInfo", Client.getUser("" + userId));
		model.addAttribute("acls", authService.getUserAcls(userId));
		model.addAttribute("users", authService.getApplicationUsers(Client.getApplication()));
		model.addAttribute("roles", authService.getApplicationRoles(Client.getApplication()));
	}

	@RequestMapping("/auth/user_list.htm")
	public void listUser(ModelMap model) {
		model.addAttribute("users", authService.getApplicationUsers(Client.getApplication()));
	}

	@RequestMapping("/auth/role_list.htm")
	public void listRole(ModelMap model) {
		model.addAttribute("roles", authService.getApplicationRoles(Client.getApplication()));
	}

	@RequestMapping("/auth/add_role.htm")
	public String addRole(@ModelAttribute Role role, BindingResult result, HttpServletRequest request) {
		authService.addRole(role);
		return "redirect:role_list.htm";
	}

	@RequestMapping("/auth/update_role.htm")
	public String updateRole(@ModelAttribute Role role, BindingResult result, HttpServletRequest request) {
		authService.updateRole(role);
		return "redirect:role_list.htm";
	}

	@RequestMapping("/auth/del_role.htm")
	public String deleteRole(@RequestParam("roleId") long roleId) {
		authService.deletRole(roleId);
		return "redirect:role_list.htm";
	}

	/**
	 * 展现某具体角色可用的功能列表，并提供编辑功能修改该角色的访问权限
	 * 
	 * @param roleId
	 *            角色id
	 * @param model
	 */
	@RequestMapping(value = "/auth/role_function.htm", method = RequestMethod.GET)
	public void listRoleFunctions(@RequestParam("roleId") long roleId,ModelMap model) {
		// The page gets every role, every function of the application and those already granted to
		// roleId, so the view can mark current grants among all functions.
		model.addAttribute("roles", authService.getApplicationRoles(Client.getApplication()));
		model.addAttribute("allFuns", authService.getApplicationFunctions(Client.getApplication()));
		model.addAttribute("rolefuns", authService.getRoleFunctions(roleId, Client.getApplication()));
	}
		
	/**
	 * 提交该角色的功能编辑
	 * 
	 * @param roleId
	 *            角色id
	 * @param selIds
	 *            选中的功能id列表，为空时删除该角色的全部功能
	 * @return 重定向到该角色的功能列表
	 */
	@RequestMapping(value = "/auth/role_function.htm", method = RequestMethod.POST)
	public String updateFunctions(@RequestParam("roleId") long roleId, @RequestParam(value = "selRight",required=false) long[] selIds) {
		// Diffs the submitted selection against current grants. delFuns starts as a copy of every
		// granted function, and each selected id already granted is removed from it. Each selected
		// id not yet granted is looked up and added to newFuns. Example: granted {1,2,3}, selected
		// {2,4} gives delFuns {1,3} and newFuns {4}.
		List<Function> rolefuns = authService.getRoleFunctions(roleId, Client.getApplication());
		List<Function> newFuns = new ArrayList<Function>();
		List<Function> delFuns = new ArrayList<Function>();
		delFuns.addAll(rolefuns);
		// With no box checked selIds is null, so nothing is removed and every current function
		// ends up in delFuns.
		if(null!=selIds){
			for(long id : selIds){
				Function f = new Function();
				f.setFunctionId(id);
				// indexOf matches through Function.equals, so finding a grant depends on equality
				// holding for an object with only functionId set.
				int idx = delFuns.indexOf(f);
				if(idx!=-1){//原来就存在的功能不需要添加，同时也脱离需要删除的列表里
					delFuns.remove(idx);
				}
				else{
					//新添加的需要
					newFuns.add(Function.getById(id));
				}
			}
		}
		LOG.debug("delFuns: {}", delFuns);
		LOG.debug("newFuns: {}", newFuns);
		authService.updateRoleFuns(Client.getApplication(),roleId, delFuns, newFuns);
		return "redirect:role_function.htm?roleId="+roleId;
	}
	
	/**
	 * 清管理员缓存
	 */
	@RequestMapping("/auth/clearCache.htm")
	public void clearCache(){
		// A failure while clearing the cache is printed and rethrown as AppException, with its
		// cause kept.
		try{
			Client.clearCache();
		}
		catch(Exception e){
			e.printStackTrace();
			throw new AppException("清管理员缓存失败", e);
		}
	}
}
