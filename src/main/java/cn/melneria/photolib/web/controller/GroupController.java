/*
 * Spring MVC request handlers for photo groups (Group records) and the category tree around them.
 * They cover the tree and list pages, a JSON page of groups, the create/edit form and its save,
 * and move, search, lock, publish, delete, trash, restore and destroy, both singly and in batches.
 * They also manage focus entries and serve daily counters and related-tag lookups. Most write
 * handlers follow one pattern: load the group, call authFacade.checkRight for the relevant
 * Function, delegate to galeryService, record a Log built by prepareLog through logService, then
 * redirect to list.htm with a category id. Config row 1 supplies template_name and other settings,
 * and RuntimeExceptions are printed and rethrown wrapped in AppException.
 */
package cn.melneria.photolib.web.controller;

import cn.melneria.auth.Function;
import cn.melneria.photolib.entity.Category;
import cn.melneria.photolib.entity.Config;
import cn.melneria.photolib.entity.Counter;
import cn.melneria.photolib.entity.DailyCounter;
import cn.melneria.photolib.entity.Focus;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.GroupDesc;
import cn.melneria.photolib.entity.Log;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.entity.User;
import cn.melneria.photolib.exception.AppException;
import cn.melneria.photolib.pclady.entity.PcladyExtraTag;
import cn.melneria.photolib.service.AuthService;
import cn.melneria.photolib.service.CategoryService;
import cn.melneria.photolib.service.GaleryService;
import cn.melneria.photolib.service.LogService;
import cn.melneria.photolib.service.UserService;
import cn.melneria.photolib.util.EncodeUtils;
import cn.melneria.photolib.util.Pager;
import cn.melneria.photolib.util.StringFilter;
import cn.melneria.photolib.util.StringUtils;
import cn.melneria.security2.authentication.Client;
import cn.melneria.security2.authentication.UserInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.gelivable.web.Env;
import org.gelivable.web.EnvUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * authFacade, LOG, getCurrentUser and prepareLog are not declared in this class, so they come from
 * AbstractController; every rights check and audit log below goes through them.
 */
@Controller
public class GroupController extends AbstractController {

	/**
	 * Does all group persistence, paging, focus and push work; the handlers here only gather
	 * input, check rights and log.
	 */
	@Autowired
	private GaleryService galeryService;
	
	@Autowired
	private CategoryService categoryService;
	
	@Autowired
	private AuthService authService;
	
	@Autowired
	UserService userService;
	
	@Autowired
	private LogService logService;
	
	/**
	 * Renders the category tree page; the view receives the tree as JSON plus the selected
	 * category, page number and template name.
	 */
	@RequestMapping("/group/list.htm")
	public void list(
			@RequestParam(value = "id", required = false) String id,
			@RequestParam(value = "pageNo", required = false) String pageNo,
			ModelMap model
	) {
		try {
			// Missing or non-numeric values fall back to defaults: id "abc" gives category 1, and
			// an empty pageNo gives page 1.
			long cid = NumberUtils.toLong(id, 1L);
			int pg = NumberUtils.toInt(pageNo, 1);

			Category cate = Category.getById(cid);
			Config config = Config.getById(1);
			
			// The RuntimeException thrown here is caught below and rethrown wrapped in
			// AppException, like any other runtime failure in this method.
			if (cate == null) {
				throw new RuntimeException("不存在此分类或此分类已经被删除");
			}
			
			String appName = Client.getApplication();
			boolean pconlineFlag = false;
			// pconlineFlag turns on the extra first-level filtering and opening rules inside the
			// loop below.
			if ("onlinephotolib".equals(appName)) {
				pconlineFlag = true;
			}
			
			List<Category> categories = categoryService.findAllCategory();
			
			// Builds a flat array of nodes; each node links to its parent only through pId, and
			// its click handler calls getCate with its own id.
			JSONArray jsonArr = new JSONArray();
			for (Category category : categories) {
				JSONObject json = new JSONObject();
				json.put("id", category.getCategoryId());
				json.put("pId", category.getParentId());
				json.put("name", category.getName());
				json.put("click", "getCate(" + category.getCategoryId() + ");");
				// Only root nodes (parentId 0) and first-level nodes (parentId 1) are filtered or
				// opened; deeper categories always pass through with default settings.
				if (category.getParentId() <= 1) {
					// 跳过已移动的根分类；onlinephotolib 下跳过编号小于18的一级分类
					if ((category.getParentId() == 0 && category.getOriginalParentId() != 0) || (pconlineFlag && category.getParentId() == 1 && category.getCategoryId() < 18)) {
						// Under onlinephotolib, a first-level category with id 17 is skipped and
						// one with id 18 is kept; a root whose originalParentId is non-zero is
						// always skipped.
						continue;
					}
					// Roots start expanded; under onlinephotolib the surviving first-level nodes
					// start expanded too.
					if (category.getParentId() == 0) {
						json.put("open", true);
					}
					if (pconlineFlag && category.getParentId() == 1) {
						json.put("open", true);
					}
				}
				// The same icon paths are set on every kept node, relative to the page URL.
				json.put("iconOpen", "../images/1_open.png");
				json.put("iconClose", "../images/1_close.png");
				json.put("icon", "../images/3.png");
				jsonArr.add(json);
			}
			
			model.addAttribute("categoryArray", jsonArr);
			// Added without a name, so Spring derives the attribute name from the class, which
			// gives "category".
			model.addAttribute(cate);
			model.addAttribute("pageNo", pg);
			model.addAttribute("template_name", config.get("template_name"));
		} catch(RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
	}

	
	/**
	 * AJAX endpoint that writes one page of a category's groups as JSON straight to the response
	 * instead of rendering a view.
	 */
	@RequestMapping("/group/getGroupList.htm")
	public void getGroupList(HttpServletRequest req,HttpServletResponse resp) throws Exception{
		
		Env env = EnvUtils.getEnv();
		// cId defaults to 0; if no category matches, nothing is put into json and the response
		// body is just an empty object.
		long categoryId = env.paramLong("cId", 0l);
		Category category = Category.getById(categoryId);
		int pageNo = env.paramInt("pageNo", 1);
		// The encoding must be set before getWriter, otherwise the writer would not use UTF-8.
		resp.setCharacterEncoding("utf-8");
		PrintWriter pw = resp.getWriter();
		JSONObject json = new JSONObject();
		try {
			if(null != category){
				// The pager covers the whole category; getPage then returns only the requested
				// page.
				Pager<Group> pager = galeryService.pagerGroupByCategory(category.getCategoryId());
				List<Group> list = pager.getPage(pageNo, Group.class);
				List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
				if(list!=null & list.size()>0){
					// Dates are formatted with a two-digit year, for example yy-MM-dd followed by
					// hours, minutes and seconds.
					SimpleDateFormat adf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
					for(int i = 0; i < list.size(); i ++ ){
						Map<String,Object> map = new HashMap<String,Object>();
						Group group = list.get(i);
						
						map.put("id", group.getGroupId());
						// A group with a null name is listed with a placeholder label instead.
						map.put("name", null == group.getName() ? "(未命名)" : group.getName());
						map.put("createAt", adf.format(group.getCreateAt()));
						map.put("updateAt", (group.getUpdateAt() != null) ? adf.format(group.getUpdateAt()) : "");
						map.put("updateUser", group.getUpdateUser() != null ? group.getUpdateUser().getAccount() : "");
						map.put("createUser", group.getCreateUser() != null ? group.getCreateUser().getAccount() : "");
						// A group without a Counter gets empty strings for uv, ip and pv, so rows
						// without statistics still serialize.
						map.put("uv", group.getCounter() != null ? group.getCounter().getUv() : "");
						map.put("ip", group.getCounter() != null ? group.getCounter().getIp() : "");
						map.put("pv", group.getCounter() != null ? group.getCounter().getPv() : "");
						// needComment is reduced to the strings YES or NO by comparing with
						// Group.NEED_COMMENT.
						map.put("needComment", group.getNeedComment() == Group.NEED_COMMENT ? "YES" : "NO");
						map.put("status", group.getStatus());
						map.put("kinds", group.getKinds());
						result.add(map);
					}
					// total and pageNo are only sent with a non-empty page; an empty page sends
					// data as an empty string and no total.
					json.put("data", result);
					json.put("total", pager.getTotalRecord());
					json.put("pageNo", pageNo);
				}else{
					 json.put("data", "") ;
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure leaves data as an empty string, so the client gets a normal response
			// rather than an error status.
			json.put("data","") ;
		}
		
		pw.write(json.toString());
		pw.close();
	}
	
	/**
	 * Shows the create/edit form. A blank id starts a new group in category pid; otherwise the
	 * stored group is loaded. Template-specific option lists are then added from Config.
	 */
	@RequestMapping(value = "/group/editgroup.htm", method = RequestMethod.GET)
	public ModelAndView editGroup(
			@RequestParam(value = "id", required = false) String id,
			@RequestParam(value = "pid", required = false) String pid, 
			@RequestParam(value="pageNo", required=false) String pageNo
	) {
		
		// The model is created inside the try; if a later step throws, the exception is printed
		// and the view still renders with whatever was added so far.
		ModelMap modelMap = null;
		try {
			// pid is used both to place a new group and to look up seriesList further down.
			long cid = NumberUtils.toLong(pid, 0L);
			modelMap = new ModelMap();
			Config config = Config.getById(1);
			Group group = null;
			boolean isCreate = true;
			
			// isCreate stays true when no group has the given id.
			if (StringUtils.isNotBlank(id)) {
				long gid = NumberUtils.toLong(id, 0L);
				group = Group.getById(gid);
				isCreate = (group == null);
			} else {
				// A new group takes its category and default template from category pid when it
				// exists, requires comments, and takes its source from default_source.
				group = new Group();
				Category cate = Category.getById(cid);
				if (cate != null) {
					group.setCategoryId(cate.getCategoryId());
					group.setTemplateId(cate.getDefaultTemplateId());
				}
				group.setNeedComment(Group.NEED_COMMENT);
				group.setSource(config.get("default_source"));
			}
			
			// The description is stored in a separate GroupDesc, so it is copied onto the group
			// for the form to show.
			if (!isCreate){
				GroupDesc groupDesc = group.getGroupDesc();
				if (groupDesc != null) {
					group.setDescription(groupDesc.getDescription());
				}
			}
			
			// template_name selects one of three branches (ladyproduct, pclady, housephotolib);
			// any other value adds no template-specific attributes.
			String templateName = config.get("template_name");
			if ("ladyproduct".equals(templateName)) {
		        
		        // judge whether current category belongs to "hair"
		        boolean isHair = false;
		        boolean isHome = false;
		        // toLong without a default gives 0 when the key is missing or not numeric.
		        long cateHairId = NumberUtils.toLong(config.get("cate_hair_id"));
		        long cateHomeId = NumberUtils.toLong(config.get("cate_home_id"));
		        
		        // The group counts as hair if its own category or any category on its path
		        // matches; for a path of ids 1, 40, 52 and cate_hair_id 40, isHair is true.
		        if (group.getCategoryId() == cateHairId) {
		        	isHair = true;
		        } else if (null != group.getCategory().getPath() && group.getCategory().getPath().size() > 0) {
		            for(Category category : group.getCategory().getPath())
		            {
		            	if(category.getCategoryId() == cateHairId)
		            	{
		            		isHair = true;
		            	}
		            }
		        }
		        
		        if (group.getCategoryId() == cateHomeId) {
		        	isHome = true;
		        } else if (null != group.getCategory().getPath() && group.getCategory().getPath().size() > 0) {
		            for(Category category : group.getCategory().getPath())
		            {
		            	if(category.getCategoryId() == cateHomeId)
		            	{
		            		isHome = true;
		            	}
		            }
		        }
		        
		        // The else-if means hair wins when a category matches both hair and home.
		        if (isHair) {
		        	
		        	modelMap.put("isHair", isHair);
		        	modelMap.put("type_hair_id", config.get("type_hair_id"));
		        	
		        } else if (isHome) {
		        	
		        	// The default home tag is applied only to new groups, so editing keeps
		        	// existing tags.
		        	if (isCreate) {
		        		String homeDefaultTag = config.get("home_default_tag");
		        		group.setTag(homeDefaultTag);
		        	}
		        	
            	    modelMap.put("isHome", isHome);
		        	modelMap.put("type_home_id", config.get("type_home_id"));
		        	
		        	String homeType = config.get("home_type");
		        	if (StringUtils.isNotBlank(homeType)) {
			        	// Each option list comes from a comma-separated config value, so "a,b,c"
			        	// becomes three entries; a blank value adds no attribute at all.
			        	List typeList = Arrays.asList(homeType.split(","));
			        	modelMap.put("hometypeList", typeList);
		        	}
		        	
		        	String homeColor = config.get("home_color");
		        	if (StringUtils.isNotBlank(homeColor)) {
			        	List colorList = Arrays.asList(homeColor.split(","));
			        	modelMap.put("homecolorList", colorList);
		        	}
		        	
		        	String homeSpace = config.get("home_space");
		        	if (StringUtils.isNotBlank(homeSpace)) {
			        	List spaceList = Arrays.asList(homeSpace.split(","));
			        	modelMap.put("homespaceList", spaceList);
		        	}
		        	
		        	String homeStyle = config.get("home_style");
		        	if (StringUtils.isNotBlank(homeStyle)) {
			        	List styleList = Arrays.asList(homeStyle.split(","));
			        	modelMap.put("homestyleList", styleList);
		        	}
		        	
		        	String homeCosts = config.get("home_costs");
		        	if (StringUtils.isNotBlank(homeCosts)) {
			        	List costsList = Arrays.asList(homeCosts.split(","));
			        	modelMap.put("homecostsList", costsList);
		        	}
		        	
		        	String homeArea = config.get("home_area");
		        	if (StringUtils.isNotBlank(homeArea)) {
			        	List areaList = Arrays.asList(homeArea.split(","));
			        	modelMap.put("homeareaList", areaList);
		        	}
		        	
		        	String homeDecorationUse = config.get("home_decoration_use");
		        	if (StringUtils.isNotBlank(homeDecorationUse)) {
			        	List decorationUseList = Arrays.asList(homeDecorationUse.split(","));
			        	modelMap.put("homedecorationuseList", decorationUseList);
		        	}
		        	
		        }
		        				        
		    } else if ("pclady".equals(templateName)) {
		    	
		    	// This branch parses the ids as int and reads the id through getCategory() rather
		    	// than getCategoryId().
		    	Boolean isHome = false;
		    	int cate_home_id = NumberUtils.toInt(config.get("cate_home_id"));
		    	if (group.getCategory().getCategoryId() == cate_home_id) {
		    		isHome = true;
		    	} else if(!(group.getCategory().getPath() == null ||  group.getCategory().getPath().size() <= 0)) {
		    		for (Category cate : group.getCategory().getPath()) {
		    			if (cate.getCategoryId() == cate_home_id) {
		    				isHome = true;
		    			}
		    		}
		    	}
		    	
		    	if (isHome) {
		    		String home_default_tag = config.get("home_default_tag");
		    		// groupId 0 marks a group that has not been saved yet, so only new groups
		    		// receive the default tag.
		    		if (group.getGroupId() == 0) {
		    			group.setTag(home_default_tag);
		    		}
		    		
		    		String home_type = config.get("home_type");
		    		String home_color = config.get("home_color");
		    		String home_space = config.get("home_space");
		    		String home_style = config.get("home_style");
		    		String home_costs = config.get("home_costs");
		    		String home_area = config.get("home_area");
		    		String home_decoration_use = config.get("home_decoration_use");
		    		
		    		// split is called directly on each of these seven config values, so every one
		    		// of these keys must be set for this template.
		    		List typeList = Arrays.asList(home_type.split(","));
		    		List colorList = Arrays.asList(home_color.split(","));
		    		List spaceList = Arrays.asList(home_space.split(","));
		    		List styleList = Arrays.asList(home_style.split(","));
		    		List costsList = Arrays.asList(home_costs.split(","));
		    		List areaList = Arrays.asList(home_area.split(","));
		    		List decorationUseList = Arrays.asList(home_decoration_use.split(","));
		    		
		    		modelMap.put("isHome", isHome);
		        	modelMap.put("type_home_id", config.get("type_home_id"));
		    		modelMap.put("hometypeList", typeList);
		    		modelMap.put("homecolorList", colorList);
		    		modelMap.put("homespaceList", spaceList);
		    		modelMap.put("homestyleList", styleList);
		    		modelMap.put("homecostsList", costsList);
		    		modelMap.put("homeareaList", areaList);
		    		modelMap.put("homedecorationuseList", decorationUseList);
		    	}
		    	
		    }else if (("housephotolib").equals(templateName)) {
                // In this template every group is treated as home, with no category check.
                String home_default_tag = config.get("home_default_tag");
                if (group.getGroupId() == 0) {
                    group.setTag(home_default_tag);
                }
                String home_type = config.get("home_type");
                String home_color = config.get("home_color");
                String home_style = config.get("home_style");
                String home_decoration_use = config.get("home_decoration_use");
                String home_rooms = config.get("home_rooms");
                String home_part = config.get("home_part");
                
                // Each list stays null when its key is missing or empty, and the null is still put
                // into the model.
                List typeList = null;
                if(home_type != null && !"".equals(home_type)) {
                	typeList = Arrays.asList(home_type.split(","));
                }
                List colorList = null;
                if(home_color != null && !"".equals(home_color)) {
                	colorList = Arrays.asList(home_color.split(","));
                }
                List styleList = null;
                if(home_style != null && !"".equals(home_style)) {
                	styleList = Arrays.asList(home_style.split(","));
                }
                List decorationUseList = null;
                if(home_decoration_use != null && !"".equals(home_decoration_use)) {
                	decorationUseList = Arrays.asList(home_decoration_use.split(","));
                }
                List roomsList = null;
                if(home_rooms != null && !"".equals(home_rooms)) {
                	roomsList = Arrays.asList(home_rooms.split(","));
                }
                List partList = null;
                if(home_part != null && !"".equals(home_part)) {
                	partList = Arrays.asList(home_part.split(","));
                }

                modelMap.put("isHome", true);
                modelMap.put("type_home_id", config.get("type_home_id"));
                modelMap.put("hometypeList", typeList);
                modelMap.put("homecolorList", colorList);
                modelMap.put("homestyleList", styleList);
                modelMap.put("homedecorationuseList", decorationUseList);
                modelMap.put("roomsList", roomsList);
                modelMap.put("partList", partList);
		    }
			// The attributes from here on are added for every template.
			modelMap.put("template_name", templateName);
			// Series are looked up by the pid parameter; when an existing group is opened without
			// pid, cid is 0.
			modelMap.put("seriesList", galeryService.getSeriesByCategoryId(cid));
			modelMap.put("templateList", galeryService.getAllTemplates());
			modelMap.put("typeList", galeryService.getAllType());
			
			modelMap.put("propstr", group.getPropstr());
			Photo firstPhoto = group.getFirstPhoto();
			if (firstPhoto != null) {
				modelMap.put("photoId", firstPhoto.getPhotoId());
			}
			// group_propstr is a comma-separated list of property choices and is added only when
			// it is non-blank.
			String propstrs = config.get("group_propstr");
			if (StringUtils.isNotBlank(propstrs)) {
				List<String> propstrList = Arrays.asList(propstrs.split(","));
				modelMap.put("propstrList", propstrList);
			}
			modelMap.put("sourceList", galeryService.findAllSource());
			modelMap.put("command", group);
			// A new group has id 0 here, so extra functions are fetched for id 0.
			modelMap.put("extra", galeryService.getExtraFunction(group.getGroupId()));
			// pageNo is passed through the form so that saveGroup can redirect back to the same
			// list page.
			modelMap.put("pageNo", pageNo);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return new ModelAndView("group/editgroup", modelMap);

	}
	
	/**
	 * Saves the bound form. A non-zero id updates, keeping the stored fields the form does not
	 * carry; otherwise a group is created. The extra functions are then saved and an audit log is
	 * written.
	 */
	@RequestMapping(value = "/group/editgroup.htm", method = RequestMethod.POST)
	public String saveGroup(@ModelAttribute Group group, BindingResult result, HttpServletRequest request) {
		LOG.debug("saveGroup - {}", JSON.toJSONString(group));
		// With no logged-in user, the handler redirects to login before anything is written.
		User user = this.getCurrentUser();
		Log log = null;
		String pageNo=request.getParameter("pageNo");
		try{
			if(user == null) {
				return "redirect:../login/login.htm";
			} else {
				long userId = user.getUserId();
				// The target id is read from the raw request parameter rather than from the bound
				// group.
				long gid = NumberUtils.toLong(request.getParameter("id"), 0L);
				// The log detail is captured before the name is HTML-encoded and is cut to 1000
				// characters; a 1200-character string keeps its first 1000.
				String detail = group.toString();
				if (detail.length() > 1000) {
					detail = detail.substring(0, 1000);
				}
				group.setName(EncodeUtils.encodeForHTML(group.getName()));
				if (gid != 0) {
					//update
					Group oldGroup = Group.getById(gid);
					// The edit right is checked against the stored category. Fields absent from
					// the form are copied from the stored row so binding does not blank them. If
					// the form moves the group, the check on the new category below must also
					// pass.
					if (oldGroup != null) {
						authFacade.checkRight(oldGroup.getCategoryId(), Function.GROUP_EDIT, userId);
						group.setGroupId(oldGroup.getGroupId());
						group.setStatus(oldGroup.getStatus());
						group.setOriginalCategoryId(oldGroup.getOriginalCategoryId());
						group.setSeriesSeq(oldGroup.getSeriesSeq());
						group.setHomePage(oldGroup.getHomePage());
						group.setCreateBy(oldGroup.getCreateBy());
						group.setCreateAt(oldGroup.getCreateAt());
						group.setOriginalCategoryId(oldGroup.getOriginalCategoryId());
						group.setSeriesSeq(oldGroup.getSeriesSeq());
						group.setTagIds(oldGroup.getTagIds());
					} else {
						// An id that matches no stored row still records the current user as
						// creator; the groupId test below then decides between create and update.
						group.setCreateBy(userId);
					}
					String checked=request.getParameter("updateCreateAt");
					// Only the exact string "true" resets the creation time to now.
					if("true".equals(checked)){
						group.setCreateAt(new Date(System.currentTimeMillis()));
					}
					log = prepareLog("edit", detail);
				} else {
					log = prepareLog("create", detail);
					group.setCreateBy(userId);
				}
				String desc=request.getParameter("description");
				// A blank description parameter leaves whatever was bound. Under housephotolib the
				// text is passed through StringFilter.filter before it is stored.
				if(StringUtils.isNotBlank(desc)){
					group.setDescription(desc);
					if("housephotolib".equals(Client.getApplication())){
						group.setDescription(StringFilter.filter(desc));
					}
				}
				group.setUpdateBy(userId);
				// Create and update are chosen by the group's own id after the copying above.
				// Create requires GROUP_CREATE on the target category, and update requires
				// GROUP_EDIT on it.
				if (group.getGroupId() == 0) {
					authFacade.checkRight(group.getCategoryId(), Function.GROUP_CREATE, userId);
					galeryService.createGroup(group);
				} else {
					authFacade.checkRight(group.getCategoryId(), Function.GROUP_EDIT, userId);
					galeryService.updateGroup(group);
				}
				// Receives the full parameter map, so the extra-function fields are read from the
				// request rather than from the bound group.
				galeryService.saveExtraFunction(group, request.getParameterMap());
			}
			// This point is reached only when a user was present, so log has been set on one of
			// the two paths.
			log.setTargetCategory(group.getCategory());
			log.setTargetGroup(group);
			
			// A logging failure is printed and ignored, so the save itself still completes and
			// redirects.
			try {
				logService.createLog(log);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch(RuntimeException e) {
			 e.printStackTrace();
			 throw new AppException(e);
		}
		// If pageNo was absent the URL carries "pageNo=null", which list.htm turns into page 1
		// through NumberUtils.
		return "redirect:list.htm?id=" + group.getCategoryId()+"&pageNo="+pageNo;
	}
	
	@RequestMapping("/group/move.htm")
	public String move(
			@RequestParam("ids") String ids,
			@RequestParam("cid") long cid,
			@RequestParam("cid_to") long cidTo,
			HttpServletRequest request
	) {
		try {
			User user = getCurrentUser();
			Category cate = Category.getById(cid);
			Category cateTo = Category.getById(cidTo);
			// Both the source and the target category must exist before any rights are checked.
			if (cate == null || cateTo == null) {
				throw new AppException("没有该分类或该分类已删除");	
			} else {
				// The move right is required on the source category, the target category, and each
				// group's own category.
				authFacade.checkRight(cid, Function.GROUP_MOVE, user.getUserId());
				authFacade.checkRight(cidTo, Function.GROUP_MOVE, user.getUserId());
				// A non-numeric id makes Long.valueOf throw. That exception is wrapped below, and
				// since moveGroups runs only after the loop, nothing is moved.
				String[] moveIds = ids.split(",");
				List<Group> groups = new ArrayList<Group>();
				List<Log> logs = new ArrayList<Log>();
				for (String id : moveIds) {
					Group group = Group.getById(Long.valueOf(id));
					LOG.debug("{}: {}", id, JSON.toJSONString(group));
					// Ids with no stored group are skipped without any notice.
					if(group != null) {
						authFacade.checkRight(group.getCategoryId(), Function.GROUP_MOVE, user.getUserId());
						group.setCategoryId(cidTo);
						groups.add(group);
						Log log = prepareLog(group.toString() + " From:"+ cate.toString()+" To:"+cateTo.toString());
						log.setCategroyId(cidTo);
						log.setGroupId(group.getGroupId());
						logs.add(log);
					}
				}
				// Every group is moved in one call, and its logs are then written together.
				galeryService.moveGroups(groups);
				logService.createLogs(logs);
			}
		} catch(RuntimeException e) {
			 e.printStackTrace();
			 throw new AppException(e);
		}
		// The success notice is stored in the session and the user is sent back to the source
		// category.
		EnvUtils.getEnv().getRequest().getSession().setAttribute("flash_notice", "移动成功!");
		return "redirect:list.htm?id=" + cid;
	}
	


	@RequestMapping("/group/search_group.htm")
	public void searchGroup(
			@RequestParam(value = "pageNo", required = false, defaultValue = "1") int pageNo,
			@RequestParam(value = "timeFrom", required = false) String timeFrom,
			@RequestParam(value = "timeTo", required = false) String timeTo,
			@RequestParam(value = "userId", required = false, defaultValue = "0") String uid,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "categoryId", required = false) String cid,
			@RequestParam(value = "groupId", required = false) String gid,
			@RequestParam(value = "photoId", required = false) String pid,
			@RequestParam(value = "status", required = false, defaultValue = "9") String st,
			@RequestParam(value = "keyWord", required = false) String keyWord,
			ModelMap model
	) throws Exception {
		
		// Missing or non-numeric filters become 0. A non-numeric status becomes Group.STATUS_ALL,
		// while an absent one uses the default "9".
		long userId = NumberUtils.toLong(uid, 0);
		long id = NumberUtils.toLong(gid, 0);
		long photoId = NumberUtils.toLong(pid, 0);
		long categoryId = NumberUtils.toLong(cid, 0);
		int status = NumberUtils.toInt(st, Group.STATUS_ALL);
		// The date bounds are widened to whole days: timeFrom starts at 00:00:00 and timeTo ends
		// at 23:59:59. A bad date throws ParseException out of the handler.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date from = null;
		Date to = null;
		if(StringUtils.isNotBlank(timeFrom)) {
			from = sdf.parse(timeFrom + " 00:00:00");
		} 
		if(StringUtils.isNotBlank(timeTo)) {
			to = sdf.parse(timeTo + " 23:59:59");
		}
		Pager<Group> pager = galeryService.searchGroup(
				pageNo, categoryId, id, photoId, name, from, to, userId, status, keyWord);
		Config conf = Config.getById(1);
		model.addAttribute("template_name", conf.get("template_name"));
		// Every known user is loaded and added to the model on every search.
		List<String> userIds= userService.findAllUserIds();
        List<UserInfo> userList = userService.getUserInfos(userIds);
        model.addAttribute("userList",userList);
		model.addAttribute("page" , pager);
		// The page is fetched again from the pager using the same pageNo that was passed to
		// searchGroup.
		model.addAttribute("groupList", pager.getPage(pageNo, Group.class));
	}
	

	//批量锁定/解锁
	@RequestMapping("/group/batch_update.htm")
	public String batchUpdate(
			@RequestParam(value = "type", required = true) String type,
			@RequestParam(value = "timeFrom", required = false) String timeFrom,
			@RequestParam(value = "timeTo", required = false) String timeTo,
			@RequestParam(value = "userId", required = false, defaultValue = "0") String uid,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "categoryId", required = false) String cid,
			@RequestParam(value = "groupId", required = false) String gid,
			@RequestParam(value = "photoId", required = false) String pid,
			@RequestParam(value = "status", required = false, defaultValue = "9") String st,
			@RequestParam(value = "keyWord", required = false) String keyWord
	) throws Exception {
		
		// Locks or unlocks every group matching the same filters as search_group.htm, then
		// forwards there. Here status is the current-status filter, not the status to set.
		int status = NumberUtils.toInt(st, Group.STATUS_ALL);
		// 1:解锁 -1:锁定
		int changeStatus = 1;
		// Any type other than "lock" means unlock (1); "lock" gives -1.
		if ("lock".equals(type)) {
			changeStatus = -1;
		}
		// When the filter already selects the target status there is nothing to change; for
		// example, type=lock with status=-1 forwards at once.
		if (changeStatus == status) {
			return "forward:search_group.htm";
		}

		long userId = NumberUtils.toLong(uid, 0);
		long groupId = NumberUtils.toLong(gid, 0);
		long photoId = NumberUtils.toLong(pid, 0);
		long categoryId = NumberUtils.toLong(cid, 0);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date from = null;
		Date to = null;
		if (StringUtils.isNotBlank(timeFrom)) {
			from = sdf.parse(timeFrom + " 00:00:00");
		}
		if (StringUtils.isNotBlank(timeTo)) {
			to = sdf.parse(timeTo + " 23:59:59");
		}
		
		// The search runs at page 1 only to get a pager; the loop below then walks every page.
		int pageNo = 1;
		Pager<Group> pager = galeryService.searchGroup(pageNo, categoryId, groupId, photoId, name, from, to, userId, status, keyWord);
		
		int totalPage = pager.getTotalPage();
		long updateBy = getCurrentUser().getUserId();
		List<Group> groups = new ArrayList<Group>();
		// With totalPage 3, pages 1, 2 and 3 are read. One failed rights check throws before
		// batchUpdate, so no group is changed.
		while (pageNo <= totalPage) {
			for (Group group : pager.getPage(pageNo, Group.class)) {
				authFacade.checkRight(group.getCategoryId(), changeStatus == -1 ? Function.GROUP_LOCK : Function.GROUP_PUBLISH, updateBy);
				groups.add(group);
			}
			++pageNo;
		}
		galeryService.batchUpdate(groups, changeStatus, updateBy);
		// A forward keeps the original request parameters, so the search page shows the same
		// filters again.
		return "forward:search_group.htm";
	}

	/**
	 * Shows a group's focus entries along with its category.
	 */
	@RequestMapping("/group/focus.htm")
	public void focus(
			@RequestParam("id") long id,
			ModelMap model
	) {
		Group group = Group.getById(id);
		if (group == null) {
			throw new AppException("没有该组图：" + id);
		} else {
			model.addAttribute("group", group);
			model.addAttribute("category", group.getCategory());
			model.addAttribute("focusList", galeryService.getGroupFocus(id));
		}
	}

	/**
	 * Adds a focus entry for a group in a given category. A group can have only one entry per
	 * category.
	 */
	@RequestMapping("/group/add_focus.htm")
	public String addFocus(
			@RequestParam("id") long groupId,
			@RequestParam("url") String url,
			@RequestParam("category_id") long categoryId,
			HttpServletRequest request
	) {
		try {
			Group group = Group.getById(groupId);
			if (group == null) {
				throw new AppException("没有该组图：" + groupId);
			} else {
				Category category = Category.getById(categoryId);
				if (category == null) {
					throw new AppException("没有该分类：" + categoryId);
				} 
				
				Env env = EnvUtils.getEnv();
				// The user is read straight from the "__USER__" session attribute instead of
				// through getCurrentUser.
				User user = (User)env.getRequest().getSession().getAttribute("__USER__");
				authFacade.checkRight(categoryId, Function.FOCUS_ADMIN, user.getUserId());
				List<Focus> focusList = galeryService.getGroupFocus(groupId);
				// A second focus in the same category is refused with a flash notice, and no
				// rights-protected write happens.
				for(Focus focus : focusList) {
					if (focus.getCategoryId() == categoryId) {
						env.getRequest().getSession().setAttribute("flash_notice", "本组图已经是此分类的焦点了,不能重复添加！");
						return "redirect:focus.htm?id=" + groupId;
					}
				}
				
				// sortSeqByCate runs before the insert, and the new focus is always given seq 1.
				galeryService.sortSeqByCate(categoryId);
				
				Focus focus = new Focus();
				focus.setUrl(url);
				focus.setGroupId(groupId);
				focus.setCategoryId(categoryId);
				focus.setSeq(1);
				galeryService.addGroupFocus(focus);
				Log log = prepareLog(focus.toString());
				log.setCategroyId(categoryId);
				log.setGroupId(groupId);
				logService.createLog(log);
			}
		} catch(RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return "redirect:focus.htm?id=" + groupId;
	}
	
	@RequestMapping("/group/delete_focus.htm")
	public String deleteFocus(
			@RequestParam("id") long id,
			HttpServletRequest request
	) {
		Focus focus = null;
		try {
			// The rights check uses the category of the focus's group, not the category stored on
			// the focus.
			focus = Focus.getById(id);
			Group group = focus.getGroup();
			User user = this.getCurrentUser();
			authFacade.checkRight(group.getCategoryId(), Function.FOCUS_ADMIN, user.getUserId());
			
			galeryService.removeFocus(focus);
			
			Log log = prepareLog(focus.toString());
			log.setCategroyId(group.getCategoryId());
			log.setGroupId(group.getGroupId());
			logService.createLog(log);
			
		} catch(RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		// The redirect reads the group id from the focus loaded in the try.
		return "redirect:focus.htm?id=" + focus.getGroupId();
	}

	/**
	 * Moves a group out of its category via removeGroup, pushes the change, and logs it.
	 */
	@RequestMapping("/group/delete.htm")
	public String delete(
			@RequestParam("id") long id,
			HttpServletRequest request
	) {	
		long categoryId = 0;
		try {
			Group group = Group.getById(id);
			if (group == null) {
				throw new AppException("没有该组图：" + id);
			} else {
				categoryId = group.getCategoryId();
				User user = this.getCurrentUser();
				
				authFacade.checkRight(categoryId, Function.GROUP_REMOVE, user.getUserId());
				
				galeryService.removeGroup(group);
				// The second argument differs by action: -1 here, 0 in lock, and 1 in publish.
				galeryService.synsPush(group, -1);
				Log log = prepareLog(group.toString());
				log.setCategroyId(categoryId);
				log.setGroupId(group.getGroupId());
				logService.createLog(log);
			}
			
		} catch(RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return "redirect:list.htm?id=" + categoryId;
	}
	
	@RequestMapping("/group/lock.htm")
	public String lock (
			@RequestParam("id") long id,
			@RequestParam(value = "pageNo", required = false, defaultValue = "1") String pageNo
	) {	
		long categoryId = 0;
		try {
			Group group = Group.getById(id);
			if (group == null) {
				throw new AppException("没有该组图：" + id);
			} else {
				categoryId = group.getCategoryId();
				User user = this.getCurrentUser();
				
				authFacade.checkRight(categoryId, Function.GROUP_LOCK, user.getUserId());
				
				// updateBy must be set before lockGroup so the lock is recorded against the
				// current user.
				group.setUpdateBy(user.getUserId());
				galeryService.lockGroup(group);
				galeryService.synsPush(group, 0);
				Log log = prepareLog(group.toString());
				log.setCategroyId(categoryId);
				log.setGroupId(group.getGroupId());
				logService.createLog(log);
			}
			
		} catch(RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return "redirect:list.htm?id=" + categoryId + "&pageNo=" + pageNo;
	}
	
	@RequestMapping("/group/batch_lock.htm")
	public String batchLock(
			@RequestParam("ids") String ids,
			@RequestParam(value = "pageNo", required = false, defaultValue = "1") String pageNo
	) {
		Group group = null;
		try {
			
			// The first id is loaded only to check rights on its category and to pick the redirect
			// target; it is loaded again in the loop.
			String[] ida = ids.split(",");
			group = null;
			try {
				// If the first id is not numeric, the whole request fails.
				group = Group.getById(Long.valueOf(ida[0])); 
			} catch (NumberFormatException e) {
				throw new AppException(e);
			}
			if(group == null) {
				throw new AppException("此组图不存在");
			} else {
				long categoryId = group.getCategoryId();
				User user = this.getCurrentUser();
				
				authFacade.checkRight(categoryId, Function.GROUP_LOCK, user.getUserId());
				List<Group> groups = new ArrayList<Group>(ida.length);
				for (String id : ida) {
					// Later ids that are not numeric are skipped, and each loaded group is checked
					// against its own category.
					try {
						Group g = Group.getById(Long.valueOf(id));
						authFacade.checkRight(g.getCategoryId(), Function.GROUP_LOCK, user.getUserId());
						g.setUpdateBy(this.getCurrentUser().getUserId());
						groups.add(g);
					} catch (NumberFormatException e) {
					}
				}
				// All collected groups are locked in a single call.
				galeryService.batchLockGroup(groups);
			}
		} catch(RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		EnvUtils.getEnv().getRequest().getSession().setAttribute("flash_notice", "批量暂扣成功!");
		return "redirect:list.htm?id=" + group.getCategoryId() + "&pageNo=" + pageNo;
	}
	
	@RequestMapping("/group/batch_changekinds.htm")
	public String updateKinds(
			@RequestParam("ids") String ids,						
			@RequestParam("values") String values,
			@RequestParam(value = "pageNo", required = false, defaultValue = "1") String pageNo
	) {
		// ids and values are paired by index. For ids "5,6" and values "1,2", group 5 gets kinds 1
		// and group 6 gets kinds 2.
		String[] idstring = ids.split(",");
		String[] valuestring = values.split(",");
		
		Group group = null;
		try{
			group = null;
			try {
				group = Group.getById(Long.valueOf(idstring[0])); 
			} catch (NumberFormatException e) {
				throw new AppException(e);
			}
			if(group == null) {
				throw new AppException("此组图不存在");
			} else {
				User user = this.getCurrentUser();
				authFacade.checkRight(group.getCategoryId(), Function.GROUP_EDIT, user.getUserId());

				List<Group> groups = new ArrayList<Group>(idstring.length);	
				// A non-numeric id or value, or fewer values than ids, throws a RuntimeException
				// that is wrapped below before batchUpdateGroupKinds runs.
				for (int i = 0; i < idstring.length; i++) {
					Group g = Group.getById(Long.valueOf(idstring[i]));
					authFacade.checkRight(g.getCategoryId(), Function.GROUP_EDIT, user.getUserId());
					g.setUpdateBy(this.getCurrentUser().getUserId());
					g.setKinds(Integer.valueOf(valuestring[i]));
					groups.add(g);
				}
				galeryService.batchUpdateGroupKinds(groups);		
			}
		} catch(RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		EnvUtils.getEnv().getRequest().getSession().setAttribute("flash_notice", "批量修改样式成功!");
		return "redirect:list.htm?id=" + group.getCategoryId() + "&pageNo=" + pageNo;
	}
	
	@RequestMapping("/group/batch_delete.htm")
	public String batchDelete(
			@RequestParam("ids") String ids
	) {
		// The first id decides the rights check and the redirect category; there is no outer try
		// here.
		String[] ida = ids.split(",");
		Group group = null;
		try {
			group = Group.getById(Long.valueOf(ida[0])); 
		} catch (NumberFormatException e) {
			throw new AppException(e);
		}
		if(group == null) {
			throw new AppException("此组图不存在");
		} else {
			long categoryId = group.getCategoryId();
			User user = this.getCurrentUser();
			
			authFacade.checkRight(categoryId, Function.GROUP_REMOVE, user.getUserId());
			// Groups are removed one at a time, so groups removed before a failure stay removed.
			// Non-numeric ids are skipped, and no log or push is made.
			for (String id : ida) {
				try {
					group = Group.getById(Long.valueOf(id));
					authFacade.checkRight(group.getCategoryId(), Function.GROUP_REMOVE, user.getUserId());
					galeryService.removeGroup(group);
				} catch (NumberFormatException ne) {
				} catch (RuntimeException re) {
					throw new AppException(re);
				}
			}
			return "redirect:list.htm?id=" + categoryId;
		}
	}
	
	/**
	 * Lists the trashed groups of one category.
	 */
	@RequestMapping("/group/trash.htm")
	public void trash(
			@RequestParam("id") long categoryId,
			ModelMap model
	) {
		Category category = Category.getById(categoryId);
		model.addAttribute("category", category);
		model.addAttribute("groupList", galeryService.findGroupInTrash(categoryId));
	}
	
	@RequestMapping("/group/restore.htm")
	public String restore(
			@RequestParam("id") long id,
			HttpServletRequest request
	) {
		long categoryId = 0;
		try {
			Group group = Group.getById(id);
			if (group == null) {
				throw new AppException("没有该组图：" + id);
			} else {
				categoryId = group.getCategoryId();
				// A group whose categoryId is 0 falls back to its original category, for both the
				// rights check and the redirect; categoryId 0 with original 12 gives 12.
				if (categoryId == 0) {
					categoryId = group.getOriginalCategoryId();
				}
				User user = this.getCurrentUser();
				
				authFacade.checkRight(categoryId, Function.GROUP_RESTORE, user.getUserId());
				
				galeryService.restoreGroup(group);
				Log log = prepareLog(group.toString());
				log.setCategroyId(categoryId);
				log.setGroupId(group.getGroupId());
				logService.createLog(log);
			}			
		} catch(RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return "redirect:list.htm?id=" + categoryId;
	}
	
	@RequestMapping("/group/destroy.htm")
	public String destroy(
			@RequestParam("id") long id,
			HttpServletRequest request
	) {	
		long categoryId = 0;
		try {
			Group group = Group.getById(id);
			if (group == null) {
				throw new AppException("没有该组图：" + id);
			} else {
				// This is the reverse of restore: the original category is preferred, and the
				// current one is used only when the original is 0.
				categoryId = group.getOriginalCategoryId();
				if (categoryId == 0) {
					categoryId = group.getCategoryId();
				}
				User user = this.getCurrentUser();
				
				authFacade.checkRight(categoryId, Function.GROUP_REMOVE, user.getUserId());
				
				galeryService.destroyGroup(group);
				Log log = prepareLog(group.toString());
				log.setCategroyId(categoryId);
				log.setGroupId(group.getGroupId());
				logService.createLog(log);
			}
			
		} catch(RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return "redirect:list.htm?id=" + categoryId;
	}
	
	
	/**
	 * Shows a group's totals and its daily counters over a date range.
	 */
	@RequestMapping("/group/daily.htm")
	public void groupDailyCounter(
			@RequestParam("id") long groupId,
			@RequestParam(value = "timeFrom", required = false) String timeFrom,
			@RequestParam(value = "timeTo", required = false) String timeTo,
			ModelMap model
	) throws AppException {
		Group group = Group.getById(groupId);
		if (group == null) {
			throw new AppException("没有该组图：" + groupId);
		} else {
			Counter groupCunter = group.getCounter();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// With no timeFrom, the range starts six days before now at the current time of day.
			// With no timeTo it ends now, so the default covers seven calendar days.
			Calendar calendar = Calendar.getInstance();
			Date from = null;
			Date to = null;
			
			try {
				if(StringUtils.isNotBlank(timeFrom)) {
					from = sdf.parse(timeFrom + " 00:00:00");
						
				} else {
					from = DateUtils.addDays(calendar.getTime(), -6);
				}

				if(StringUtils.isNotBlank(timeTo)) {
					to = sdf.parse(timeTo + " 23:59:59");
				} else {
					to = calendar.getTime();
				}	
			} catch (ParseException e) {
				throw new AppException(e);
			}
			// A range whose end is before its start is rejected before any query runs.
			if (to.before(from)) {
				throw new AppException("起始时间不能晚于结束日期");
			}
			List<DailyCounter> dailyCounterList = galeryService.findGroupDailyCounters(groupId, from, to);
			
			// The range actually used, including defaults, is sent back as yyyy-MM-dd for the
			// form.
			model.put("timeFrom", DateFormatUtils.format(from, "yyyy-MM-dd"));
			model.put("timeTo", DateFormatUtils.format(to, "yyyy-MM-dd"));
			model.put("groupCunter", groupCunter);
			model.put("dailyCounterList", dailyCounterList);
		}
	}
	
	@RequestMapping("/group/publish.htm")
	public String publish(
			@RequestParam("id") long id,
			@RequestParam(value = "pageNo", required = false, defaultValue = "1") String pageNo
	) {	
		long categoryId = 0;
		try {
			Group group = Group.getById(id);
			if (group == null) {
				throw new AppException("没有该组图：" + id);  
			} else {
				categoryId = group.getCategoryId();
				User user = this.getCurrentUser();
				
				authFacade.checkRight(categoryId, Function.GROUP_PUBLISH, user.getUserId());
				
				group.setUpdateBy(user.getUserId());
				// The order is publish, then push with 1, then autoFocusToClient, all before the
				// log is written.
				galeryService.publishGroup(group);
                galeryService.synsPush(group, 1);
                galeryService.autoFocusToClient(group);
				Log log = prepareLog(group.toString());
				log.setCategroyId(categoryId);
				log.setGroupId(group.getGroupId());
				logService.createLog(log);
			}
			
		} catch(RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return "redirect:list.htm?id=" + categoryId + "&pageNo=" + pageNo;
	}
	
	@RequestMapping("/group/batch_publish.htm")
	public String batchPublish(
			@RequestParam("ids") String ids,
			@RequestParam(value = "pageNo", required = false, defaultValue = "1") String pageNo
	) {
		Group group = null;
		try {
			String[] ida = ids.split(",");
			// The first id is used only to pick the redirect category; it is checked like every
			// other id in the loop.
			try {
				group = Group.getById(Long.valueOf(ida[0])); 
			} catch (NumberFormatException e) {
				throw new AppException(e);
			}
			
			List<Group> groups = new ArrayList<Group>(ida.length);
			for (String id : ida) {
				// Non-numeric ids are skipped; each group needs GROUP_PUBLISH on its own category.
				try {
					Group g = Group.getById(Long.valueOf(id));
					authFacade.checkRight(g.getCategoryId(), Function.GROUP_PUBLISH, this.getCurrentUser().getUserId());
					g.setUpdateBy(this.getCurrentUser().getUserId());
					groups.add(g);
				} catch (NumberFormatException e) {
				}
			}
			galeryService.batchPublishGroup(groups);
		} catch(RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		EnvUtils.getEnv().getRequest().getSession().setAttribute("flash_notice", "批量发布成功!");
		return "redirect:list.htm?id=" + group.getCategoryId() + "&pageNo=" + pageNo;
	}

	@RequestMapping("/group/relate_tag.htm")
	public void relateTag(HttpServletRequest request, HttpServletResponse response){
		//{"status": 值, "data": obj[]}
		try{
			// The request encoding must be set before getParameter so that groupName is decoded as
			// UTF-8.
			request.setCharacterEncoding("utf-8");
			response.setCharacterEncoding("utf-8");
			PrintWriter pw = response.getWriter();

			String groupName = request.getParameter("groupName");
			JSONObject json = new JSONObject();
			// status stays 0 with no data key for a blank name or no matches; it becomes 1 with a
			// data array once tags are found.
			json.put("status", 0);
			if (StringUtils.isNotBlank(groupName)) {
				List<PcladyExtraTag> relativeTags = galeryService.getRelativeExtraTagByGroupName(groupName);
				if (!relativeTags.isEmpty()) {
					json.put("status", 1);
					//遍历生成data
					JSONArray jArr = new JSONArray();
					for (PcladyExtraTag t : relativeTags) {
						JSONObject jo = new JSONObject();

						jo.put("extraTagId", t.getExtraTagId());
						jo.put("tagValue", t.getTagValue());
						jo.put("status", t.getStatus());

						jArr.add(jo);
					}
					json.put("data", jArr);
				}
			}
			pw.write(json.toJSONString());
			pw.close();
		}catch (Exception e) {
			// On failure the exception is only printed, so the client may get an empty body.
			e.printStackTrace();
		}
	}

	/**
	 * 批量取消焦点
	 * @param id	组图id
	 */
	@RequestMapping("/group/batch_removefocus.htm")
	public String batchRemoveFocus(
			@RequestParam("id") long id		
	) {	
		// Removes the focus entries of one group in its current category, writes one log, and sets
		// a notice.
		long categoryId = 0;
		try {
			Group group = Group.getById(id);
			if (group == null) {
				throw new AppException("没有该组图：" + id);  
			} else {
				categoryId = group.getCategoryId();
				User user = this.getCurrentUser();			
				authFacade.checkRight(categoryId, Function.FOCUS_ADMIN, user.getUserId());			
				List<Focus> focusList = galeryService.getGroupFocus(id);
				// Focus entries in other categories are left in place.
				for(Focus focus : focusList) {
					//	取消组图当前分类焦点
					if( focus.getCategoryId() == categoryId) {
						galeryService.removeFocus(focus);
					}
				}
				Log log = prepareLog(group.toString());
				log.setCategroyId(categoryId);
				log.setGroupId(group.getGroupId());
				logService.createLog(log);
				EnvUtils.getEnv().getRequest().getSession().setAttribute("flash_notice", "删除焦点成功!");
			}
		} catch(RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}	
		return "redirect:list.htm?id=" + categoryId ;
	}
	
	@RequestMapping("/group/batch_destroy.htm")
	public String batchDestroy(
			@RequestParam("ids") String ids
	) {
		String[] ida = ids.split(",");
		Group group = null;
		try {
			group = Group.getById(Long.valueOf(ida[0])); 
		} catch (NumberFormatException e) {
			throw new AppException(e);
		}
		if(group == null) {
			throw new AppException("此组图不存在");
		} else {
			// The original category is used with no fallback, unlike destroy, so the rights check
			// and the redirect both use it as stored.
			long categoryId = group.getOriginalCategoryId();
			User user = this.getCurrentUser();
			
			authFacade.checkRight(categoryId, Function.GROUP_REMOVE, user.getUserId());
			// Groups are destroyed one at a time, so earlier ones stay destroyed if a later check
			// or destroy fails; non-numeric ids are skipped.
			for (String id : ida) {
				try {
					group = Group.getById(Long.valueOf(id));
					authFacade.checkRight(group.getOriginalCategoryId(), Function.GROUP_REMOVE, user.getUserId());
					galeryService.destroyGroup(group);
				} catch (NumberFormatException ne) {
				} catch (RuntimeException re) {
					throw new AppException(re);
				}
			}
			return "redirect:list.htm?id=" + categoryId;
		}
	}

}
