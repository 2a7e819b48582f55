/*
 * Serves the category administration pages of a photo library built on Spring MVC. It covers the
 * category tree, the create and edit forms, moving and reordering categories, the delete, trash,
 * restore and destroy cycle, locking and publishing, ordering and removal of focus items, and
 * batch changes to group kinds. Most write handlers run in one order: load entities through the
 * static getById lookups, run authFacade.checkRight for the current user, change and persist them
 * through CategoryService or GaleryService, write a Log built by prepareLog through LogService,
 * then redirect to list.htm, focus.htm or trash.htm. Messages for the user travel as the
 * flash_notice session attribute, and Client.getApplication() switches some behaviour for the
 * applications named onlinephotolib and housephotolib.
 */
package cn.melneria.photolib.web.controller;

import cn.melneria.auth.Function;
import cn.melneria.photolib.entity.Category;
import cn.melneria.photolib.entity.Config;
import cn.melneria.photolib.entity.Focus;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.HtmlTemplate;
import cn.melneria.photolib.entity.Log;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.entity.Template;
import cn.melneria.photolib.entity.User;
import cn.melneria.photolib.exception.AppException;
import cn.melneria.photolib.service.CategoryService;
import cn.melneria.photolib.service.GaleryService;
import cn.melneria.photolib.service.LogService;
import cn.melneria.photolib.util.Pager;
import cn.melneria.photolib.util.StringUtils;
import cn.melneria.security2.authentication.Client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.danga.MemCached.MemCachedClient;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.math.NumberUtils;
import org.gelivable.dao.GeliDao;
import org.gelivable.web.Env;
import org.gelivable.web.EnvUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class CategoryController extends AbstractController {
	@Autowired
	private GeliDao geliDao;
	@Autowired
	private MemCachedClient memCachedClient4Geli;
	@Autowired
	private GaleryService galeryService;
	@Autowired
	private CategoryService categoryService;
	@Autowired
	private LogService logService;

	/**
	 * Used to reach the session of the current request for flash_notice messages; getChildren and
	 * moveCategory declare a local Env from EnvUtils.getEnv() that hides this field.
	 */
	@Autowired
	Env env;

	Template template = null;
	HtmlTemplate htmlTemplate = null;

	/**
	 * Renders the category tree page for category id. A missing or non-numeric id falls back to 1
	 * through NumberUtils.toLong, so id=abc shows category 1. Four feature switches read from
	 * Config row 1 also go into the model for the view.
	 */
	@RequestMapping("/category/list.htm")
	public void list(@RequestParam(value = "id", required = false, defaultValue = "1") String cid,
			@RequestParam(value = "pn", required = false, defaultValue = "1") int pn, ModelMap model) {
		try {
		long id = NumberUtils.toLong(cid, 1);
		Category cate = Category.getById(id);

		Config config = Config.getById(1L);
		// Each switch is true only when its config value parses to exactly 1; a missing or
		// non-numeric value becomes 0 and so false.
		int ergodic = NumberUtils.toInt(config.get("needErgodic"), 0);
		int flash = NumberUtils.toInt(config.get("needFlashXml"), 0);
		int pl = NumberUtils.toInt(config.get("need_photo_list"), 0);
		int needWap = NumberUtils.toInt(config.get("needWapHtml"), 0);

		boolean needWapHtml = needWap == 1;
		boolean needErgodic = ergodic == 1;
		boolean needFlashXml = flash == 1;
		boolean needPhotoList = pl == 1;

		// The lookup result is checked only after the config has been read; the RuntimeException
		// thrown here is caught below and rethrown wrapped in AppException.
		if (cate == null) {
			throw new RuntimeException("不存在此分类或此分类已经被删除");
		}
		String appName = Client.getApplication();
		boolean pconlineFlag = false;
		if ("onlinephotolib".equals(appName)) {
			pconlineFlag = true;
		}
		// Every category becomes one tree node with id, pId and name, a click script that calls
		// getCate with its id, and fixed icon paths relative to the page.
		List<Category> categories = categoryService.findAllCategory();
		JSONArray jsonArr = new JSONArray();
		for (Category category : categories) {
			JSONObject json = new JSONObject();
			json.put("id", category.getCategoryId());
			json.put("pId", category.getParentId());
			json.put("name", category.getName());
			json.put("click", "getCate(" + category.getCategoryId() + ");");
			// Leaves a node out when its parentId is at most 1 and either its parentId is 0 while
			// originalParentId is nonzero, or, under onlinephotolib only, its parent is 1 and its
			// id is below 18. Example: parentId 0 with originalParentId 7 is skipped; parentId 0
			// with originalParentId 0 is kept and opened; under onlinephotolib, child 12 of
			// category 1 is skipped while child 25 is kept and opened.
			if (category.getParentId() <= 1
					&& (category.getParentId() == 0 && category.getOriginalParentId() != 0
							|| pconlineFlag && category.getParentId() == 1 && category.getCategoryId() < 18)) {
				continue;
			} else {
				if (category.getParentId() == 0) {
					json.put("open", true);
				}
				if (pconlineFlag && category.getParentId() == 1) {
					json.put("open", true);
				}
			}
			json.put("iconOpen", "../images/1_open.png");
			json.put("iconClose", "../images/1_close.png");
			json.put("icon", "../images/3.png");
			jsonArr.add(json);
		}
		model.addAttribute("categoryArray", jsonArr);
		// Without an explicit name, Spring stores cate under the name it derives from the class,
		// category.
		model.addAttribute(cate);
		model.addAttribute("needErgodic", needErgodic);
		model.addAttribute("needFlashXml", needFlashXml);
		model.addAttribute("needWapHtml", needWapHtml);
		model.addAttribute("needPhotoList", needPhotoList);
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
	}

	/**
	 * Builds the same filtered tree as list for a picker view, but each node's click script calls
	 * select with the id and the name in single quotes, and the array is stored as categoryTree.
	 * The tree is built only when the requested category exists.
	 */
	@RequestMapping("/category/select.htm")
	public void select(@RequestParam(value = "id", defaultValue = "1") String cid, ModelMap model) {
		long id = NumberUtils.toLong(cid, 1);
		Category cate = Category.getById(id);
		if (cate != null) {
			String appName = Client.getApplication();
			boolean pconlineFlag = false;
			if ("onlinephotolib".equals(appName)) {
				pconlineFlag = true;
			}
			List<Category> categories = categoryService.findAllCategory();
			JSONArray jsonArr = new JSONArray();
			for (Category category : categories) {
				JSONObject json = new JSONObject();
				json.put("id", category.getCategoryId());
				json.put("pId", category.getParentId());
				json.put("name", category.getName());
				json.put("click",
						"select(" + category.getCategoryId() + ",'" + category.getName() + "');");
				if (category.getParentId() <= 1
						&& (category.getParentId() == 0 && category.getOriginalParentId() != 0
								|| pconlineFlag && category.getParentId() == 1 && category.getCategoryId() < 18)) {
					continue;
				} else {
					if (category.getParentId() == 0) {
						json.put("open", true);
					}
					if (pconlineFlag && category.getParentId() == 1) {
						json.put("open", true);
					}
				}
				json.put("iconOpen", "../images/1_open.png");
				json.put("iconClose", "../images/1_close.png");
				json.put("icon", "../images/3.png");
				jsonArr.add(json);
			}
			model.addAttribute("categoryTree", jsonArr);
		}
		model.addAttribute(cate);
	}

	/**
	 * Prepares the create and edit form. With a non-blank id the stored category is loaded for
	 * editing; otherwise a new Category is made whose parent is pid, or 0 when pid is missing or
	 * non-numeric. The form object goes into the model as command, alongside the full template and
	 * HTML template lists.
	 */
	@RequestMapping(value = "/category/editcategory.htm", method = RequestMethod.GET)
	protected ModelAndView editCategory(@RequestParam(value = "id", required = false) String id,
			@RequestParam(value = "pid", required = false) String pid) throws Exception {
		ModelMap modelMap = null;
		Category cate = null;
		try {
			modelMap = new ModelMap();

			// Config row 1 supplies the template_name shown on the form.
			Config config = Config.getById(1L);

			if (StringUtils.isNotBlank(id)) {// update category
				LOG.debug("{}", "修改子分类");
				long categoryId = NumberUtils.toLong(id, 0);
				cate = Category.getById(categoryId);
				if (null != cate.getTemplate()) {
					modelMap.put("template_name", cate.getTemplate().getName());
				}
				modelMap.put("template_name", config.get("template_name"));
			} else {// create category
				LOG.debug("{}", "新增子分类");
				String template_name = "";
				long cid = NumberUtils.toLong(pid, 0);
				cate = new Category();
				cate.setParentId(cid);
				//获得模板名称
				template_name = config.get("template_name");
				modelMap.put("template_name", template_name);
			}
			modelMap.put("command", cate);
			modelMap.put("templateList", galeryService.getAllTemplates());
			modelMap.put("htmlTemplateList", galeryService.getAllHtmlTemplate());

		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}

		return new ModelAndView("category/editcategory", modelMap);
	}

	/**
	 * Saves the form posted by editCategory. When no user is logged in, it redirects to the login
	 * page before anything is written.
	 */
	@RequestMapping(value = "/category/editcategory.htm", method = RequestMethod.POST)
	public String saveCategory(@ModelAttribute Category command, BindingResult result, HttpServletRequest request) {

		try {
			String action = null;
			LOG.debug("saveCategory - {}", JSON.toJSONString(command));
			User user = this.getCurrentUser();
			if (user == null) {
				return "redirect:../login/login.htm";
			}
			long userId = user.getUserId();
			command.setUpdateBy(userId);
			// The id request parameter, not a bound field, chooses the path: a missing or
			// non-numeric id parses to 0 and means create, and any other value means update.
			long cid = NumberUtils.toLong(request.getParameter("id"), 0);
			if (cid != 0) {
				// The stored category is loaded and the permission is checked before any field
				// changes. Only the fields copied below come from the form, so every other stored
				// value, such as parentId and status, stays as saved.
				Category oldCategory = Category.getById(cid);
				action = "edit";
				authFacade.checkRight(cid, Function.CATEGORY_EDIT, userId);

				oldCategory.setUpdateBy(command.getUpdateBy());
				oldCategory.setCode(command.getCode());
				oldCategory.setName(command.getName());
				System.out.println("cate.name>>>" + command.getName());
				oldCategory.setTitle(command.getTitle());
				System.out.println("cate.title>>>" + oldCategory.getTitle());
				oldCategory.setKeyword(command.getKeyword());
				oldCategory.setDescription(command.getDescription());
				oldCategory.setHtmlTemplateId(command.getHtmlTemplateId());
				oldCategory.setDefaultTemplateId(command.getDefaultTemplateId());
				oldCategory.setCounter(command.getCounter());
				categoryService.updateCategory(oldCategory);
				// From here on command is the stored category, so the log entry and the redirect
				// use its saved parentId rather than anything the form carried.
				command = oldCategory;
			} else {
				action = "create";
				command.setCreateBy(userId);
				// A new category is placed after its siblings: its seq is the parent's current
				// child count, so a parent with 3 children gives seq 3. The parent's children are
				// read before the permission check on that parent.
				int childrenSize = Category.getById(command.getParentId()).getChildren().size();
				command.setSeq(childrenSize);
				authFacade.checkRight(command.getParentId(), Function.CATEGORY_CREATE, userId);
				categoryService.createCategory(command);
			}
			// The log message is the action, edit or create, followed by the category's toString
			// form.
			Log log = prepareLog(action, command.toString());
			log.setTargetCategory(command);
			logService.createLog(log);
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return "redirect:list.htm?id=" + command.getParentId();
	}

	/**
	 * Moves the comma-separated categories in ids from parent pid to parent pid_to. The user needs
	 * the move right on both parents and on each moved category. The new parent is set on each
	 * category in memory, and all are saved together by updateCategorys, so when the cycle check
	 * refuses one id, no category from the batch is saved.
	 */
	@RequestMapping(value = "/category/move.htm", method = RequestMethod.GET)
	public String move(@RequestParam(value = "ids", required = false) String ids,
			@RequestParam(value = "pid", required = false) int pid,
			@RequestParam(value = "pid_to", required = false) int pidTo) {
		Category parent = null;
		try {
			User user = this.getCurrentUser();
			if (user == null) {
				return "redirect:../login/login.htm";
			}
			parent = Category.getById(pid);
			Category parentTo = Category.getById(pidTo);
			authFacade.checkRight(parent.getCategoryId(), Function.CATEGORY_MOVE, user.getUserId());
			authFacade.checkRight(parentTo.getCategoryId(), Function.CATEGORY_MOVE, user.getUserId());

			String[] ida = ids.split(",");
			List<Category> categroys = new ArrayList<Category>();

			boolean flag = true;
			Category cate;
			Category c;
			for (String id : ida) {
				long cid = Long.valueOf(id);
				cate = Category.getById(cid);
				authFacade.checkRight(cid, Function.CATEGORY_MOVE, user.getUserId());
				// judge self
				c = parentTo;
				while (flag && c != null) {
					if (c == null || c.getCategoryId() == 1) {
						flag = false;
						break;
					}
					if (c.getCategoryId() == cid) {
						env.getRequest().getSession().setAttribute("flash_notice", "不能选择子类做为自己的父类,否则形成死循环！");
						return "redirect:list.htm?id=" + parent.getCategoryId();
					}
					c = c.getParent();
				}
				cate.setParentId(parentTo.getCategoryId());
				categroys.add(cate);
				// Resets flag so the ancestor walk runs again for the next id.
				flag = true;
			}
			categoryService.updateCategorys(categroys);
			// Writes one log entry per moved category, naming both the old parent and the new one.
			for (Category category : categroys) {
				Log log = prepareLog(category.toString() + " From:" + parent.toString() + " To:" + parentTo.toString());
				log.setTargetCategory(category);
				logService.createLog(log);
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return "redirect:list.htm?id=" + parent.getCategoryId();
	}

	/**
	 * Moves one category to the 1-based position seq among its siblings. seq is clamped to the
	 * range 1 to the child count, and the old position is the list index plus 1, so a request that
	 * changes nothing returns at once. Example: with 4 siblings and the category at index 2
	 * (oldSeq 3), seq 10 becomes 4, then 3 after the decrement, so the category is reinserted last
	 * and the whole reordered list goes to the list form of updateCategory.
	 */
	@RequestMapping("/category/move_seq.htm")
	public String move_seq(@RequestParam("id") int id, @RequestParam("seq") int seq) {
		Category cate = Category.getById(id);
		authFacade.checkRight(cate.getCategoryId(), Function.CATEGORY_EDIT, getCurrentUser().getUserId());
		Category parent = cate.getParent();

		List<Category> children = parent.getChildren();
		// Reordering happens on a copy, so the parent's own children list is left as loaded.
		List<Category> newChildren = new ArrayList<Category>(children);
		if (seq > newChildren.size()) {
			seq = newChildren.size();
		}
		if (seq < 1) {
			seq = 1;
		}
		int oldSeq = newChildren.indexOf(cate) + 1;
		if (seq == oldSeq) {
			return "redirect:list.htm?id=" + parent.getCategoryId();
		}
		--seq;
		newChildren.remove(cate);
		newChildren.add(seq, cate);
		this.categoryService.updateCategory(newChildren);
		// ++seq turns the 0-based index back into the 1-based position for the log text.
		Log log = prepareLog("oldSeq:" + oldSeq + " newSeq:" + (++seq) + "  " + cate.toString());
		log.setTargetCategory(cate);
		this.logService.createLog(log);
		return "redirect:list.htm?id=" + parent.getCategoryId();
	}

	/**
	 * Removes a category only when it has no child categories, no groups on the first page of its
	 * group pager, and nothing in the trash for its id; otherwise it only sets a notice. Category
	 * 1 is refused, but only after the permission check has run.
	 */
	@RequestMapping(value = "/category/delete.htm", method = RequestMethod.GET)
	public String delete(@RequestParam("id") int id, HttpServletRequest request) {
		Category parent = null;
		try {
			User user = this.getCurrentUser();
			Category cate = Category.getById(id);
			parent = cate.getParent();
			authFacade.checkRight(cate.getCategoryId(), Function.CATEGORY_REMOVE, user.getUserId());
			if (id == 1) {
				env.getRequest().getSession().setAttribute("flash_notice", "根节点不能删除！");
				return "redirect:list.htm?id=" + id;
			}
			Pager<Group> pager = galeryService.pagerGroupByCategory(id);
			List<Group> childGroups = pager.getPage(1, Group.class);
			if (cate.getChildren().size() <= 0 && childGroups.size() <= 0
					&& categoryService.findCategoryInTrash(id).size() <= 0) {
				categoryService.removeCategory(cate);
				env.getRequest().getSession().setAttribute("flash_notice", "删除成功！");
				Log log = prepareLog(cate.toString());
				log.setTargetCategory(cate);
				// A failure while logging is ignored, so the removal and its success notice stand.
				try {
					logService.createLog(log);
				} catch (RuntimeException e) {

				}
			} else {
				env.getRequest().getSession().setAttribute("flash_notice", "本分类下还有子分类或组图,或者垃圾箱中还有子分类或组图,不能删除,请检查！");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return "redirect:list.htm?id=" + parent.getCategoryId();
	}

	/**
	 * Shows the category together with what findCategoryInTrash returns for its id.
	 */
	@RequestMapping(value = "/category/trash.htm", method = RequestMethod.GET)
	public ModelAndView trash(@RequestParam("id") int id) {
		ModelMap modelMap = new ModelMap();
		Category cate = Category.getById(id);
		List<Category> categoryList = this.categoryService.findCategoryInTrash(id);
		modelMap.put("category", cate);
		modelMap.put("categoryList", categoryList);
		return new ModelAndView("category/trash", modelMap);
	}

	/**
	 * Restores a category through restoreCategory, then redirects to the list of the parentId that
	 * the entity reports after the service call.
	 */
	@RequestMapping(value = "/category/restore.htm", method = RequestMethod.GET)
	public String restore(@RequestParam("id") int id, HttpServletRequest request) {
		Category cate = null;
		try {
			cate = Category.getById(id);
			User user = this.getCurrentUser();
			authFacade.checkRight(cate.getCategoryId(), Function.CATEGORY_RESTORE, user.getUserId());
			this.categoryService.restoreCategory(cate);
			Log log = prepareLog(cate.toString());
			log.setTargetCategory(cate);
			this.logService.createLog(log);
		} catch (Exception e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return "redirect:list.htm?id=" + cate.getParentId();
	}

	/**
	 * Permanently removes a category. The original parent is looked up and the log text is built
	 * before destroyCategory runs, so the redirect to that parent's trash page and the log entry
	 * both come from the category as loaded. This log entry gets no target category.
	 */
	@RequestMapping(value = "/category/destroy.htm", method = RequestMethod.GET)
	public String destroy(@RequestParam("id") int id, HttpServletRequest request) {
		Category cate = Category.getById(id);
		Category originalParent = Category.getById(cate.getOriginalParentId());

		User user = this.getCurrentUser();
		authFacade.checkRight(cate.getCategoryId(), Function.CATEGORY_REMOVE, user.getUserId());

		Log log = prepareLog(cate.toString());

		categoryService.destroyCategory(cate);
		logService.createLog(log);
		return "redirect:trash.htm?id=" + originalParent.getCategoryId();
	}

	/**
	 * Sets a category's status to -1 and records the user as updater. The permission check runs
	 * before the root check, and category 1 is refused with a notice.
	 */
	@RequestMapping(value = "/category/lock.htm", method = RequestMethod.GET)
	public String lock(@RequestParam("id") int id) {
		long userId = getCurrentUser().getUserId();
		authFacade.checkRight(id, Function.CATEGORY_LOCK, userId);
		if (id == 1) {
			env.getRequest().getSession().setAttribute("flash_notice", "根节点不能暂扣！");
			return "redirect:list.htm?id=" + id;
		}
		Category cate = null;
		try {
			cate = Category.getById(id);
			if (cate == null) {
				throw new AppException("没有该分类：" + id);
			}
			cate.setUpdateBy(userId);
			cate.setStatus(-1);
			categoryService.updateCategory(cate);
			Log log = prepareLog(cate.toString());
			log.setTargetCategory(cate);
			logService.createLog(log);
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return "redirect:list.htm?id=" + cate.getParentId();
	}

	/**
	 * Shows the focus items of a category. Under housephotolib, all items come from
	 * getFocusByCategory in one list. Otherwise a pager is used, its page number defaulting to 1
	 * when pageNo is missing or non-numeric, and the pager also goes into the model as page.
	 */
	@RequestMapping(value = "/category/focus.htm", method = RequestMethod.GET)
	public ModelAndView focus(@RequestParam("id") int id, @RequestParam(value = "pageNo", required = false) String pageNo) {
		ModelMap modelMap = new ModelMap();
		Category category = Category.getById(id);

		List<Focus> focusList = new ArrayList<Focus>();

		if ("housephotolib".equals(Client.getApplication())) {
			focusList = this.galeryService.getFocusByCategory(category.getCategoryId());
		} else {
			int pg = NumberUtils.toInt(pageNo, 1);
			Pager<Focus> pager = this.galeryService.pagerFocusByCategory(category.getCategoryId());
			pager.setPageNo(pg);
			focusList = pager.getPage(pg, Focus.class);
			modelMap.addAttribute("page", pager);
		}
		modelMap.addAttribute("focusList", focusList);
		modelMap.addAttribute("category", category);
		return new ModelAndView("category/focus", modelMap);
	}

	/**
	 * Removes one focus item after a FOCUS_ADMIN check on the category. The log text is taken
	 * before the removal, and a failure to write the log is ignored.
	 */
	@RequestMapping(value = "/category/delete_focus.htm", method = RequestMethod.GET)
	public String delete_focus(@RequestParam("id") int id, @RequestParam("fid") long fid, HttpServletRequest request) {
		Category cate = Category.getById(id);
		User user = this.getCurrentUser();
		authFacade.checkRight(cate.getCategoryId(), Function.FOCUS_ADMIN, user.getUserId());
		Focus focus = Focus.getById(fid);
		Log log = prepareLog(focus.toString());
		this.categoryService.removeFocus(focus);

		log.setTargetCategory(cate);
		try {
			logService.createLog(log);
		} catch (Exception e) {

		}
		return "redirect:focus.htm?id=" + cate.getCategoryId();
	}

	/**
	 * Works like delete_focus for each comma-separated id in fids, with one log entry per item. A
	 * non-numeric id ends the loop with NumberFormatException after the earlier items have already
	 * been removed.
	 */
	@RequestMapping(value = "/category/batch_delete_focus.htm", method = RequestMethod.GET)
	public String batch_delete_focus(@RequestParam("id") int id, @RequestParam("fids") String fids) {
		Category cate = Category.getById(id);
		User user = this.getCurrentUser();
		authFacade.checkRight(cate.getCategoryId(), Function.FOCUS_ADMIN, user.getUserId());
		String[] fidArray = fids.split(",");
		for (String fid : fidArray) {
			Focus focus = Focus.getById(Long.valueOf(fid));
			Log log = prepareLog(focus.toString());
			this.categoryService.removeFocus(focus);
			log.setTargetCategory(cate);
			try {
				logService.createLog(log);
			} catch (Exception e) {

			}
		}
		return "redirect:focus.htm?id=" + cate.getCategoryId();
	}

	/**
	 * 发布分类
	 * 
	 * @param id
	 * @return
	 */
	@RequestMapping("/category/publish.htm")
	public String publish(@RequestParam("id") long id) {
		Category category = Category.getById(id);
		// Publishes one category through categoryService.publish after setting the updater. The
		// log is tied to the category by id through setCategroyId rather than through
		// setTargetCategory.
		if (category == null) {
			throw new AppException("没有此分类");
		}
		User user = getCurrentUser();
		authFacade.checkRight(id, Function.CATEGORY_PUBLISH, user.getUserId());
		category.setUpdateBy(user.getUserId());
		categoryService.publish(category);
		Log log = prepareLog(category.toString());
		log.setCategroyId(category.getCategoryId());
		logService.createLog(log);

		return "redirect:list.htm?id=" + category.getParentId();
	}

	/**
	 * 发布该分类下的子分类
	 * 
	 * @param id
	 * @return
	 */
	@RequestMapping("/category/publish_all_cate.htm")
	public String publishAllCate(@RequestParam("id") int id) {
		Category category = Category.getById(id);
		if (category == null) {
			throw new AppException("没有此分类");
		}
		authFacade.checkRight(id, Function.CATEGORY_PUBLISH, getCurrentUser().getUserId());
		// Publishing the children is left to publishChildren, and no log entry is written here.
		categoryService.publishChildren(id);
		return "redirect:list.htm?id=" + id;
	}

	/**
	 * 移动焦点类图片在分类中的位置
	 * 
	 * @param id
	 * @param fids
	 * @return
	 */
	@RequestMapping("/category/batch_move_focus.htm")
	public String batch_move_focus(@RequestParam("id") int id, @RequestParam("fid") long[] fids,
			@RequestParam(value = "adflags", required = false) String adflagstring,
			@RequestParam(value = "adseq", required = false) String[] adseqs) {

		// Saves a new focus order for category id. Each focus in fids gets a seq equal to its
		// position, starting at 0, and the category's focusIds are replaced by fids in the same
		// order. Under housephotolib, adflags holds one comma-separated flag per fid and adseqs
		// holds one photo position per fid, both read at the same index i.
		String application = Client.getApplication();
		Category cate = Category.getById(id);
		authFacade.checkRight(id, Function.FOCUS_ADMIN, getCurrentUser().getUserId());

		if (null != fids && fids.length > 0) {
			int size = fids.length;
			long[] focusIds = new long[size];
			for (int i = 0; i < size; i++) {
				long focusId = fids[i];
				focusIds[i] = fids[i];
				Focus focus = Focus.getById(focusId);
				Focus old_focus = new Focus();
				// The copy taken before any change lets the loop call updateFocus only when the
				// focus's toString differs afterwards, which skips the write for an item whose
				// position and flags are unchanged.
				BeanUtils.copyProperties(focus, old_focus);
				focus.setSeq(i);
				if (application.equals("housephotolib")) {
					// 大小图的判定
					String[] adflags = adflagstring.split(",");
					focus.setAdflag(Integer.valueOf(adflags[i]));
					if (adflags[i].equals("1")) {//显示大图（把此焦点类覆盖为一个图片）
						// 更新大图
						int adseq = Integer.valueOf(adseqs[i]);
						focus.setAdseq(adseq);
						List<Photo> photolist = focus.getGroup().getPhotos();
						if (adseq <= photolist.size()) {
							Photo photo = photolist.get(adseq - 1);
							Group group = focus.getGroup();
							group.setCover(photo.getUrl());
							this.geliDao.update(group);
							focus.setUrl(photo.getUrl());
						}
					} else {
						focus.setAdseq(0);
					}
				}
				if (!focus.toString().equals(old_focus.toString())) {
					this.galeryService.updateFocus(focus);
				}
			}
			cate.setFocusIds(focusIds);
			User user = this.getCurrentUser();
			cate.setUpdateBy(user.getUserId());
			this.categoryService.updateCategory(cate);

			// Keeps the logged id list to its first 900 characters. For example, fids 3 and 7 give
			// [3, 7], six characters, which is logged whole.
			if (Arrays.toString(fids).length() > 900) {
				Log log = prepareLog("批量移动焦点在分类下的顺序 ids:" + Arrays.toString(fids).substring(0, 900));
				log.setTargetCategory(cate);
				this.logService.createLog(log);
			} else {
				Log log = prepareLog("批量移动焦点在分类下的顺序 ids:" + Arrays.toString(fids));
				log.setTargetCategory(cate);
				this.logService.createLog(log);
			}
			return "redirect:focus.htm?id=" + cate.getCategoryId();
		}
		return null;
	}

	/**
	 * 移动焦点类图片在分类中的位置
	 * 
	 * @param id
	 * @param fid
	 * @param seq
	 * @return
	 */
	@RequestMapping("/category/move_focus.htm")
	public String move_focus(@RequestParam("id") long id, @RequestParam("fid") long fid,
			@RequestParam("seq") int seq) {
		// Moves one focus item to the 1-based position seq among the focus items of category id,
		// with seq clamped to the range 1 to the item count. Unlike move_seq, every item in the
		// reordered list then gets seq equal to its 0-based index and is saved one by one.
		// Example: for items A, B, C, moving B to seq 3 gives A, C, B with seqs 0, 1, 2.
		authFacade.checkRight(id, Function.FOCUS_ADMIN, this.getCurrentUser().getUserId());
		Focus focus = Focus.getById(fid);
		List<Focus> focusList = new Focus().getFocusByCategoryId(id);
		List<Focus> newFocusList = new ArrayList<Focus>(focusList);
		if (seq > newFocusList.size()) {
			seq = newFocusList.size();
		}
		if (seq < 1) {
			seq = 1;
		}
		int oldSeq = newFocusList.indexOf(focus) + 1;
		if (seq == oldSeq) {
			return "redirect:focus.htm?id=" + id;
		}
		--seq;
		newFocusList.remove(focus);
		newFocusList.add(seq, focus);
		int i = 0;
		for (Focus f : newFocusList) {
			f.setSeq(i);
			this.galeryService.updateFocusSeq(f);
			i++;
		}
		Log log = prepareLog("移动焦点在分类下的顺序 id:" + fid);
		log.setTargetCategory(Category.getById(id));
		this.logService.createLog(log);
		return "redirect:focus.htm?id=" + id;
	}

	/**
	 * 批量发布分类
	 * 
	 * @param ids
	 * @return
	 */
	@RequestMapping("/category/batch_publish.htm")
	public String batchPublish(@RequestParam("ids") String ids) {
		// The parent used for the log and the redirect comes from the first id only. The right is
		// checked on that first category and again on every listed one. Only categories whose
		// status is not already 1 are set to 1 and passed to updateCategoryStatus.
		String[] ida = ids.split(",");
		Category category = Category.getById(Long.parseLong(ida[0]));
		Category parent = category.getParent();
		List<Category> categorys = new ArrayList<Category>();
		// 用户权限检查
		authFacade.checkRight(category.getCategoryId(), Function.CATEGORY_PUBLISH, getCurrentUser().getUserId());
		for (String id : ida) {
			Category cate = Category.getById(Long.parseLong(id));
			authFacade.checkRight(cate.getCategoryId(), Function.CATEGORY_PUBLISH, getCurrentUser().getUserId());
			if (cate.getStatus() != 1) {
				cate.setStatus(1);
				cate.setUpdateBy(getCurrentUser().getUserId());
				cate.setUpdateAt(new Date());
				categorys.add(cate);
			}
		}
		categoryService.updateCategoryStatus(categorys);
		Log log = prepareLog("batch publish category, ids:" + ids);
		log.setTargetCategory(parent);
		try {
			logService.createLog(log);
		} catch (Exception e) {
			env.getRequest().getSession().setAttribute("flash_notice", "系统异常！");
		}
		env.getRequest().getSession().setAttribute("flash_notice", "批量发布成功！");
		return "redirect:list.htm?id=" + parent.getCategoryId();
	}

	/**
	 * 批量暂扣分类
	 * 
	 * @param ids
	 * @return
	 */
	@RequestMapping("/category/batch_lock.htm")
	public String batchLock(@RequestParam("ids") String ids) {
		// Sets status -1 on each listed category whose status is exactly 1. An id of 1 anywhere in
		// the list returns before updateCategoryStatus runs, so no category in the batch is
		// changed, and the user is redirected to the list of category 1.
		String[] ida = ids.split(",");
		Category category = Category.getById(Long.parseLong(ida[0]));
		Category parent = category.getParent();
		List<Category> categorys = new ArrayList<Category>();
		// 用户权限检查
		authFacade.checkRight(category.getCategoryId(), Function.CATEGORY_LOCK, getCurrentUser().getUserId());
		for (String id : ida) {
			if (Integer.parseInt(id) == 1) {
				env.getRequest().getSession().setAttribute("flash_notice", "根节点不能暂扣！");
				return "redirect:list.htm?id=" + id;
			}
			Category cate = Category.getById(Long.parseLong(id));
			authFacade.checkRight(cate.getCategoryId(), Function.CATEGORY_LOCK, getCurrentUser().getUserId());
			if (cate.getStatus() == 1) {
				cate.setStatus(-1);
				cate.setUpdateBy(getCurrentUser().getUserId());
				cate.setUpdateAt(new Date());
				categorys.add(cate);
			}
		}
		categoryService.updateCategoryStatus(categorys);
		Log log = prepareLog("batch lock category, ids:" + ids);
		log.setTargetCategory(parent);
		try {
			logService.createLog(log);
		} catch (Exception e) {

		}
		env.getRequest().getSession().setAttribute("flash_notice", "批量暂扣成功！");
		return "redirect:list.htm?id=" + parent.getCategoryId();
	}

	/**
	 * 批量修改分类序列
	 * 
	 * @param ids
	 * @return
	 */
	@RequestMapping("/category/batch_updateSeq.htm")
	public String batchUpdateSeq(@RequestParam("ids") String ids, @RequestParam("seqs") String seqs) {
		// ids and seqs are paired by index, so seqs needs at least as many entries as ids. Every
		// listed category gets its seq overwritten and its updater and update time set, and all
		// are saved together by updateCategorySeq.
		String[] idArray = ids.split(",");
		String[] seqArray = seqs.split(",");
		Category category = Category.getById(Long.parseLong(idArray[0]));
		Category parent = category.getParent();
		List<Category> categorys = new ArrayList<Category>();
		// 用户权限检查
		authFacade.checkRight(category.getCategoryId(), Function.CATEGORY_EDIT, getCurrentUser().getUserId());
		for (int i = 0; i < idArray.length; i++) {
			Category cate = Category.getById(Long.parseLong(idArray[i]));
			authFacade.checkRight(cate.getCategoryId(), Function.CATEGORY_EDIT, getCurrentUser().getUserId());
			cate.setUpdateBy(getCurrentUser().getUserId());
			cate.setUpdateAt(new Date());
			cate.setSeq(Integer.parseInt(seqArray[i]));
			categorys.add(cate);
		}
		categoryService.updateCategorySeq(categorys);
		Log log = prepareLog("batch update category seq, ids:" + ids);
		log.setTargetCategory(parent);
		try {
			logService.createLog(log);
		} catch (Exception e) {
			env.getRequest().getSession().setAttribute("flash_notice", "数据异常！");
		}
		env.getRequest().getSession().setAttribute("flash_notice", "修改序列成功！");
		return "redirect:list.htm?id=" + parent.getCategoryId();
	}

	/**
	 * 异步请求获取其子分类
	 * 
	 * @param req
	 * @param resp
	 * @throws Exception
	 */
	@RequestMapping("/category/getChildren.htm")
	public void getChildren(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Answers an asynchronous request with the direct children of category cId as JSON of the
		// form {"data":[...]}. Each entry holds id, name, status, seq, createAt and updateAt
		// formatted as yyyy-MM-dd HH:mm:ss, and the updater's account; a missing updateAt or
		// updater gives an empty string. When the category is not found nothing is written, and
		// exceptions are printed, not passed on.
		try {
			Env env = EnvUtils.getEnv();
			long categoryId = env.paramLong("cId", 0);
			Category category = Category.getById(categoryId);
			if (null != category) {
				List<Category> list = category.getChildren();
				List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
				if (list != null & list.size() > 0) {
					//pconline 下，父分类为1的子分类只显示id>=18的节点
					String appName = Client.getApplication();
					boolean pconlineFlag = false;
					if ("onlinephotolib".equals(appName)) {
						pconlineFlag = true;
					}
					// The formatter is created per request because SimpleDateFormat is not
					// thread-safe.
					SimpleDateFormat adf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					for (int i = 0; i < list.size(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						Category cate = list.get(i);
						// Applies the same rule as the tree in list: under onlinephotolib,
						// children of category 1 with an id below 18 are left out.
						if (pconlineFlag && cate.getParentId() == 1 && cate.getCategoryId() < 18) {
							continue;
						}
						map.put("id", cate.getCategoryId());
						map.put("name", cate.getName());
						map.put("status", cate.getStatus());
						map.put("createAt", adf.format(cate.getCreateAt()));
						map.put("updateAt", cate.getUpdateAt() != null?adf.format(cate.getUpdateAt()):"");
						map.put("updateUser", cate.getUpdateUser() != null?cate.getUpdateUser().getAccount():"");
						map.put("seq", cate.getSeq());
						result.add(map);
					}
				}
				resp.setCharacterEncoding("utf-8");
				PrintWriter pw = resp.getWriter();
				JSONObject json = new JSONObject();
				json.put("data", result);
				pw.write(json.toString());
				pw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 移动分类
	 * 
	 * @param req
	 * @param resp
	 * @throws Exception
	 */
	@RequestMapping("/category/moveCategory.htm")
	public void moveCategory(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Asynchronous form of move that takes its parameters from Env and answers in plain text:
		// success after saving, the cycle message when the target lies below a moved category, or
		// a session-expired message when no user is logged in. The writer is fetched before the
		// try, so every early return can still write to it and close it.
		Category parent = null;
		resp.setCharacterEncoding("utf-8");
		PrintWriter pw = resp.getWriter();
		try {
			Env env = EnvUtils.getEnv();
			long pid = env.paramLong("pid", 0);
			long pidTo = env.paramLong("pid_to", 0);
			String ids = env.param("ids", "0");
			User user = this.getCurrentUser();
			if (user == null) {
				pw.write("登录用户信息已过期,请重新登录!");
				pw.close();
				return;
			}
			parent = Category.getById(pid);
			Category parentTo = Category.getById(pidTo);
			authFacade.checkRight(parent.getCategoryId(), Function.CATEGORY_MOVE, user.getUserId());
			authFacade.checkRight(parentTo.getCategoryId(), Function.CATEGORY_MOVE, user.getUserId());

			String[] ida = ids.split(",");
			List<Category> categroys = new ArrayList<Category>();

			boolean flag = true;
			Category cate;
			Category c;
			for (String id : ida) {
				long cid = Long.valueOf(id);
				cate = Category.getById(cid);
				authFacade.checkRight(cid, Function.CATEGORY_MOVE, user.getUserId());
				// judge self
				c = parentTo;
				while (flag && c != null) {
					if (c == null || c.getCategoryId() == 1) {
						flag = false;
						break;
					}
					if (c.getCategoryId() == cid) {
						pw.write("不能选择子类做为自己的父类,否则形成死循环！");
						pw.close();
						return;
					}
					c = c.getParent();
				}
				cate.setParentId(parentTo.getCategoryId());
				categroys.add(cate);
				flag = true;
			}
			categoryService.updateCategorys(categroys);
			for (Category category : categroys) {
				Log log = prepareLog(category.toString() + " From:" + parent.toString() + " To:" + parentTo.toString());
				log.setTargetCategory(category);
				logService.createLog(log);
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		pw.write("success");
		pw.close();
	}

	/**
	 * 批量修改组图的种类
	 * 
	 * @param ids
	 * @param values
	 * @param pageNo
	 * @return
	 */
	@RequestMapping("/category/batch_changekinds.htm")
	public String updateKinds(@RequestParam("ids") String ids, @RequestParam("values") String values,
			@RequestParam(value = "pageNo", required = false, defaultValue = "1") String pageNo) {
		// Sets kinds on groups, pairing ids and values by index. The first group must exist, and
		// the user needs GROUP_EDIT on its category, then again on each group's category. All
		// groups are saved together by batchUpdateGroupKinds, and the redirect goes to the focus
		// page of the fixed category id in the URL, keeping pageNo.
		String[] idstring = ids.split(",");
		String[] valuestring = values.split(",");
		Group group = null;
		try {
			try {
				group = Group.getById(Long.valueOf(idstring[0]));
			} catch (NumberFormatException e) {
				throw new AppException(e);
			}
			if (group == null) {
				throw new AppException("此组图不存在");
			}
			User user = this.getCurrentUser();
			authFacade.checkRight(group.getCategoryId(), Function.GROUP_EDIT, user.getUserId());// 权限检查
			List<Group> groups = new ArrayList<Group>(idstring.length);
			for (int i = 0; i < idstring.length; i++) {
				Group g = Group.getById(Long.valueOf(idstring[i]));
				authFacade.checkRight(g.getCategoryId(), Function.GROUP_EDIT, user.getUserId());
				g.setUpdateBy(getCurrentUser().getUserId());
				g.setKinds(Integer.valueOf(valuestring[i]));
				groups.add(g);
			}
			galeryService.batchUpdateGroupKinds(groups);
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		EnvUtils.getEnv().getRequest().getSession().setAttribute("flash_notice", "批量修改样式成功!");
		return "redirect:focus.htm?id=41&pageNo=" + pageNo;
	}
}
