/*
 * Spring MVC controller for admin pages that manage extra tags arranged as a parent/child tree. It
 * lists, edits, deletes, publishes, locks, searches, imports and exports them, and it also
 * rewrites photo-tag links between two tags. Write actions check a right for the current user
 * through authFacade, delegate to galeryService, and usually redirect back to list.htm for the
 * parent tag with pageNo carried along. When an action is refused, the notice goes into the
 * session attribute flash_notice rather than the model. Id 0 is the root, and delete and lock
 * refuse it.
 */
package cn.melneria.photolib.web.controller;

import cn.melneria.auth.Function;
import cn.melneria.photolib.entity.Config;
import cn.melneria.photolib.entity.ExtraFunction;
import cn.melneria.photolib.entity.ExtraTag;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.entity.PhotoTag;
import cn.melneria.photolib.entity.Tag;
import cn.melneria.photolib.entity.User;
import cn.melneria.photolib.exception.AppException;
import cn.melneria.photolib.service.CategoryService;
import cn.melneria.photolib.service.GaleryService;
import cn.melneria.photolib.service.LogService;
import cn.melneria.photolib.util.Constants;
import cn.melneria.photolib.util.Pager;
import cn.melneria.photolib.util.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.gelivable.dao.GeliDao;
import org.gelivable.web.Env;
import org.gelivable.web.EnvUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * getCurrentUser, authFacade and LOG used throughout come from AbstractController.
 */
@Controller
public class ExtraTagController extends AbstractController{
	@Autowired
	private GaleryService galeryService;
	@Autowired
	LogService logService;
	@Autowired
	Env env;
	@Autowired
	CategoryService categoryService;
	
	/**
	 * Void handlers render the view named after the request path. A missing or non-numeric id
	 * falls back to 0, the root, and pageNo falls back to 1.
	 */
	@RequestMapping("/tag/list.htm")
	public void list(@RequestParam(value="id",required=false)String id ,
			@RequestParam(value = "pageNo", required = false) String pageNo,
			ModelMap model) {
		try {
			long tid = NumberUtils.toLong(id,0);
			int pg = NumberUtils.toInt(pageNo,1);
			
			ExtraFunction extag = galeryService.getExtraTag(tid);
			Pager pager = galeryService.getExtraTagByparenTag(tid);
			// The page number must be set on the pager before getTagListByPager reads it, or the
			// first page would be listed.
			pager.setPageNo(pg);
			model.addAttribute("extagList", galeryService.getTagListByPager(pager));
			model.addAttribute("page", pager);
			model.addAttribute("extag",extag);
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
	}

	/**
	 * GET side of the edit form. A non-blank id loads that tag for editing. Otherwise a fresh tag
	 * is built under pid, where a missing pid means 0. pageNo is passed through so the save can
	 * return to the same list page.
	 */
	@RequestMapping(value = "/tag/edittag.htm", method = RequestMethod.GET)
	protected ModelAndView editExtraTag(@RequestParam(value = "id", required = false) String id,
			@RequestParam(value = "pid", required = false) String pid, 
			@RequestParam(value = "pageNo", required = false) String pageNo) throws Exception {
		ModelMap modelMap = null;
		try {
			User user = getCurrentUser();
			authFacade.checkRight(1, Function.CATEGORY_CREATE, user.getUserId());
			modelMap = new ModelMap();
			ExtraFunction extag = null;
			if (StringUtils.isNotBlank(id)) {
				LOG.debug("{}","修改标签");
				long tid = NumberUtils.toLong(id,0);
				extag = galeryService.getExtraTag(tid);
			} else {
				LOG.debug("{}","新增标签");
				long cid = NumberUtils.toLong(pid,0);
				extag = galeryService.getNewTagByparent(cid);
			}
			// "command" is the model key the form binds to.
			modelMap.put("command", extag);
			modelMap.put("pageNo",pageNo);
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return new ModelAndView("tag/edittag",modelMap);
	}
	
	/**
	 * POST side of the edit form. A non-zero id means update. A zero id means create, unless a tag
	 * with the same tagValue already exists.
	 */
	@RequestMapping(value = "/tag/edittag.htm", method = RequestMethod.POST)
	public String saveExtraTag(HttpServletRequest request) {
		try {
			User user = getCurrentUser();
			if (user == null) {
				return "redirect:../login/login.htm";
			}
			long userId = user.getUserId();
			authFacade.checkRight(1, Function.CATEGORY_CREATE, userId);
			long cid = NumberUtils.toLong(request.getParameter("id"),0);//如果是更新，id不能为零
			String tagValue = request.getParameter("tagValue");
			Map<String,String[]> map = new HashMap<String,String[]>();
			// The parameters are copied into a new HashMap because the servlet API's parameter map
			// is immutable and userId has to be added.
			map.putAll(request.getParameterMap());
			// The value type is String[], so the id goes in as a one-element array, e.g. 42
			// becomes {"42"}.
			String[] userIds = {userId+""};
			map.put("userId", userIds);
			if(cid!=0){
			   galeryService.updateExtraTag(map);
			}else{
				// A duplicate name redirects to list.htm without an id, which lists the root, and
				// only sets a notice.
				if(galeryService.getExtraTagByValue(tagValue)!=null){
					 EnvUtils.getEnv().getRequest().getSession().setAttribute("flash_notice", "不能创建，已经存在同名标签项！ ");
					return "redirect:list.htm";
				}else{
					galeryService.savaExtraTag(map);
				}
			}
			
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		// After a save, the redirect goes to the list of the submitted parentId at the submitted
		// pageNo.
		return "redirect:list.htm?id="+request.getParameter("parentId")+"&pageNo="+request.getParameter("pageNo");
	}
	
	/**
	 * Only a leaf tag is removed. A tag with any child is kept and a notice is set instead. Either
	 * way the redirect goes to the parent's list.
	 */
	@RequestMapping(value = "/tag/delete.htm",method = RequestMethod.GET)
	public String delete(@RequestParam("id") int id,HttpServletRequest request) {
		long pid;
		try {
			User user = getCurrentUser();
			authFacade.checkRight(1, Function.CATEGORY_REMOVE, user.getUserId());
			if(id==0){
				env.getRequest().getSession().setAttribute("flash_notice", "根节点不能删除！");
				return "redirect:list.htm?id="+id;
			}
			// The parent id is fetched before any removal, and the final redirect uses it.
			pid = galeryService.getTagParentId(id);
			Pager pager=galeryService.getExtraTagByparenTag(id);
			pager.setPageNo(1);
			// Only page 1 of the child pager is fetched. One entry is enough to prove children
			// exist.
			if(galeryService.getTagListByPager(pager).size()>0){
				env.getRequest().getSession().setAttribute("flash_notice", "本标签下还有子标签,不能删除,请检查！");
			}else{
				galeryService.removeTag(id);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return "redirect:list.htm?id="+pid;
	}
	
	/**
	 * Publishes a single tag, throwing AppException with the id when the tag is absent. The id is
	 * wrapped in a list so the batch publishTag call can be reused.
	 */
	@RequestMapping("/tag/publish.htm")
	public String publish(@RequestParam("id") long id,
			@RequestParam(value = "pageNo", required = false) String pageNo) {
		User user = getCurrentUser();
		authFacade.checkRight(1, Function.CATEGORY_PUBLISH, user.getUserId());
		ExtraFunction extag = galeryService.getExtraTag(id);
		if(extag==null) {
			throw new AppException("没有此标签"+id);
		}
		List<Long> idslist = new ArrayList<Long>();
		idslist.add(id);
		galeryService.publishTag(idslist, user.getUserId());
		return "redirect:list.htm?id="+galeryService.getTagParentId(id)+"&pageNo="+pageNo;
	}
	/**
	 * ids is comma-separated, e.g. "5,8,13" becomes [5, 8, 13]. A non-numeric entry makes
	 * Long.parseLong throw before anything is published.
	 */
	@RequestMapping("/tag/batch_publish.htm")
	public String batchPublish(@RequestParam("ids") String ids,
			@RequestParam(value = "pageNo", required = false) String pageNo) {
		long userId = getCurrentUser().getUserId();
		authFacade.checkRight(1, Function.CATEGORY_PUBLISH, userId);
		String[] ida = ids.split(",");
		List<Long> idslist = new ArrayList<Long>();
		for(String id:ida){
			idslist.add(Long.parseLong(id));
		}
		galeryService.publishTag(idslist, userId);
		// The redirect only uses the parent of the first id, so in the example above it returns to
		// 5's parent list.
		return "redirect:list.htm?id="+galeryService.getTagParentId(Long.parseLong(ida[0]))+"&pageNo="+pageNo;
	}
	
	/**
	 * The root check runs before any lookup. An unknown id raises AppException, which the catch
	 * block wraps again.
	 */
	@RequestMapping(value={"/tag/lock.htm"},method = RequestMethod.GET)
	public String lock(@RequestParam("id") int id,
			@RequestParam(value = "pageNo", required = false) String pageNo) {
		long userId = getCurrentUser().getUserId();
		authFacade.checkRight(1, Function.CATEGORY_LOCK, userId);
		if(id==0){
			env.getRequest().getSession().setAttribute("flash_notice", "根节点不能暂扣！");
			return "redirect:list.htm?id="+id;
		}
		try {
			ExtraFunction extag = galeryService.getExtraTag(id);
			if(extag==null){
				throw new AppException("没有该标签："+id);
			}
			List<Long> idslist = new ArrayList<Long>();
			// The int id is widened to long to match the list type lockTag takes.
			idslist.add((long) id);
			galeryService.lockTag(idslist,userId);
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return "redirect:list.htm?id="+galeryService.getTagParentId(id)+"&pageNo="+pageNo;
	}

	/**
	 * Every id is checked for root before lockTag runs, so a single 0 aborts the whole batch. For
	 * example, "7,0,9" locks nothing and redirects with id=0.
	 */
	@RequestMapping("/tag/batch_lock.htm")
	public String batchLock(@RequestParam("ids") String ids,
			@RequestParam(value = "pageNo", required = false) String pageNo) {
		long userId = getCurrentUser().getUserId();
		authFacade.checkRight(1, Function.CATEGORY_LOCK, userId);
		String[] ida = ids.split(",");
		List<Long> idslist = new ArrayList<Long>();
		for(String id:ida){
			// This check parses with Integer.parseInt, so an id outside the int range throws here
			// even though the list holds longs.
			if(Integer.parseInt(id)==0){
				env.getRequest().getSession().setAttribute("flash_notice", "根节点不能暂扣！");
				return "redirect:list.htm?id="+id;
			}
			idslist.add(Long.parseLong(id));
		}
		galeryService.lockTag(idslist, userId);
		return "redirect:list.htm?id="+galeryService.getTagParentId(Long.parseLong(ida[0]))+"&pageNo="+pageNo;
	}
	
	/**
	 * Tag picker with two modes. A blank tagValue pages the children of tag id. Otherwise it pages
	 * tags matching tagValue. Both default to page 1 and 20 per page.
	 */
	@RequestMapping("/tag/select.htm")
	public void select(@RequestParam(value="id",defaultValue="0")String tid,
			@RequestParam(value="tagValue",required=false)String tagValue,
			@RequestParam(value="pageNo",required=false)String pageNo,
			@RequestParam(value="pageSize",required=false)String pageSize,
			ModelMap model){
		int pn = NumberUtils.toInt(pageNo, 1);
		int ps = NumberUtils.toInt(pageSize, 20);
		if(StringUtils.isBlank(tagValue)){
			long id  = NumberUtils.toLong(tid,0);
			model.addAttribute("extag", galeryService.getExtraTag(id));
			Pager pager = galeryService.pagerChildrenExtraTag(id,pn,ps);
			List list = galeryService.getTagListByPager(pager);
			model.addAttribute("pager",pager);
			model.addAttribute("list", list);
		}else{
			model.addAttribute("tagValue", tagValue);
			Pager pager = galeryService.getTagPagerByValue(tagValue, pn, ps);
			List list = galeryService.getTagListByPager(pager);
			model.addAttribute("pager",pager);
			model.addAttribute("list", list);
		}
	}
	
	/**
	 * Filtered tag search. Blank filters stay null or 0, and status defaults to
	 * ExtraTag.STATUS_ALL. Any exception is only printed, and the page renders with whatever
	 * attributes were set before the failure.
	 */
	@RequestMapping("/tag/search_tag.htm")
	public void searchTag(
			@RequestParam(value="pageNo",required=false,defaultValue="1") int pageNo,
			@RequestParam(value="timeFrom",required=false) String timeFrom,
			@RequestParam(value="timeTo",required=false) String timeTo,
			@RequestParam(value="tagValue",required=false)String tagValue,
			@RequestParam(value="extraTagId",required=false) String tid,
			@RequestParam(value="status",required=false) String st,
			ModelMap model) throws Exception {
		try{
			long extraTagId = NumberUtils.toLong(tid,0);
			int status = NumberUtils.toInt(st,ExtraTag.STATUS_ALL);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date from=null;
			Date to =null;
			if (StringUtils.isNotBlank(timeFrom)) {
				// Date-only inputs are widened to whole days: the start gets 00:00:00 and the end
				// gets 23:59:59, so both boundary days are included.
				from = sdf.parse(timeFrom+" 00:00:00");
			}
			if (StringUtils.isNotBlank(timeTo)) {
				to = sdf.parse(timeTo+" 23:59:59");
			}
			Env env = EnvUtils.getEnv();
			// bigNum and smallNum are read straight from the request through Env and default to 0
			// when absent.
			int bigNum = env.paramInt("bigNum",0);
			int smallNum = env.paramInt("smallNum",0);
			Pager pager = galeryService.searchTag(extraTagId, tagValue, from, to, status,smallNum,bigNum);
			pager.setPageNo(pageNo);
			// The template name shown on the page comes from the Config row with id 1.
			Config conf=Config.getById(1);
			model.addAttribute("template_name",  conf.get("template_name"));
			model.addAttribute("page",pager);
			model.addAttribute("extagList",galeryService.getTagListByPager(pager));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites photo-tag links from a source tag to a target tag. handleWay 1 adds the target to
	 * photos carrying the source, and 2 replaces the source with the target. 0, the default, only
	 * renders the page. Results and failures are reported in the model attribute "result".
	 */
	@RequestMapping("/tag/batch.htm")
	public void executeBatch(
			@RequestParam(value="sourceTagId",required=false,defaultValue="0") long sourceTagId,
			@RequestParam(value="targetTagId",required=false,defaultValue="0") long targetTagId,
			@RequestParam(value="handleWay",required=false,defaultValue="0") int handleWay,
			ModelMap model) throws Exception {
		GeliDao geliDao = EnvUtils.getEnv().getBean(GeliDao.class);
		if(handleWay>0){
			authFacade.checkRight(1, Function.CATEGORY_EDIT, getCurrentUser().getUserId());
			ExtraTag sourceTag = galeryService.getExtraTag(sourceTagId);
			if(sourceTag==null){
				model.addAttribute("result", "处理失败:没有找到此原标签"+sourceTagId);
				return;
			}
			Tag sTag = null;
			// Extra tags are matched to plain Tag rows by value. A lookup that throws counts as
			// not found.
			try{
				sTag = galeryService.findTagByValue(sourceTag.getTagValue());
			}catch(Exception e){
			}
			if(sTag==null){
				model.addAttribute("result", "处理失败:没有找到此原标签"+sourceTagId);
				return;
			}
			
			ExtraTag targetTag = galeryService.getExtraTag(targetTagId);
			if(targetTag==null){
				model.addAttribute("result", "处理失败:没有找到此新标签"+targetTagId);
				return;
			}
			Tag tTag = null;
			try{
				tTag = galeryService.findTagByValue(targetTag.getTagValue());
			}catch(Exception e){
				
			}
			// A missing target Tag is created from the target extra tag's value, so it has an id
			// for the link rows.
			if(tTag==null){
				tTag = new Tag();
				tTag.setValue(targetTag.getTagValue());
				geliDao.create(tTag);
			}
			
			try{
				int resultNum = 0;
				if(handleWay==1){//增加
					// Selects photos that carry the source tag but not yet the target tag, so no
					// duplicate link row is created.
					String sql ="select p.photo_id from phl_photo_phl_tag p,phl_photo f where p.photo_id = f.photo_id and p.tag_id = ? and p.photo_id not in ( select photo_id from phl_photo_phl_tag where tag_id = ?)";
					List<Photo> photoList = geliDao.list(Photo.class, sql, new Object[]{sTag.getTagId(),tTag.getTagId()});
					if(photoList!=null&&photoList.size()>0){
						for(Photo photo:photoList){
							PhotoTag photoTag = new PhotoTag();
							photoTag.setPhotoId(photo.getPhotoId());
							photoTag.setTagId(tTag.getTagId());
							geliDao.create(photoTag);
							//清除缓存
							geliDao.deleteCache("Photo-"+photo.getPhotoId());
							resultNum ++;
						}
						System.out.println(resultNum+"|"+sTag.getValue()+"("+sTag.getTagId()+")"+"增加："+tTag.getValue()+"("+tTag.getTagId()+")");
					}
				}else if(handleWay==2){//改为
					// Moves source links to the target only for photos that don't already carry
					// the target. The subquery reads the same table through the derived table tmp.
					String sql = "update phl_photo_phl_tag set tag_id = ? where tag_id = ? and photo_id not in(select tmp.photo_id from (select * from phl_photo_phl_tag where tag_id = ?)tmp )";
					resultNum = geliDao.getSimpleJdbcTemplate().update(sql,new Object[]{tTag.getTagId(),sTag.getTagId(),tTag.getTagId()});
					System.out.println(resultNum+"|"+sTag.getValue()+"("+sTag.getTagId()+")"+"改为："+tTag.getValue()+"("+tTag.getTagId()+")");
					// Links the update skipped are deleted, and resultNum counts both statements.
					// For example, if the source is on photos A, B and C and the target is already
					// on C, the update moves A and B (2 rows) and the delete removes C's source
					// link (1 row), giving 3.
					String deleteSql = "delete from phl_photo_phl_tag where tag_id = ? ";
					resultNum += geliDao.getSimpleJdbcTemplate().update(deleteSql,new Object[]{sTag.getTagId()});
					//清除缓存
					String querySql = "select photo_id from phl_photo_phl_tag where tag_id = ?";
					List<Photo> photoList = geliDao.list(Photo.class, querySql, new Object[]{tTag.getTagId()});
					if(photoList!=null&&photoList.size()>0){
						for(Photo photo:photoList){
							geliDao.deleteCache("Photo-"+photo.getPhotoId());
						}
					}
				}
				model.addAttribute("result",  resultNum+"条数据处理成功");
			}catch(Exception e){
				e.printStackTrace();
				model.addAttribute("result", "处理失败");
			}
		}
		
	}
	
	/**
	 * Builds the full tag tree as a JSON array for the page. Each node links to its parent through
	 * pId, and only the root node, id 0, starts expanded. When tagValue is given, it also lists
	 * matching tags with their total, which is 0 for an empty or null result.
	 */
	@RequestMapping("/tag/tree_select.htm")
	public void treeSelect(@RequestParam(value="type",defaultValue="1") int type,
			@RequestParam(value="tagValue",required=false) String tagValue,
			ModelMap model){
		model.addAttribute("type",type);
		if(!StringUtils.isBlank(tagValue)){
			model.addAttribute("tagValue", tagValue);
			List list = galeryService.getTagListByValue(tagValue);
			model.addAttribute("extagList",list);
			if(list!=null&&list.size()>0){
				model.addAttribute("total", list.size());
			}else{
				model.addAttribute("total", 0);
			}
		}
		List<ExtraTag> all = galeryService.findAllExtraTag();
		JSONArray jsonArr = new JSONArray();
		if(all!=null){
			JSONObject json;
			for(ExtraTag tag:all){
				json = new JSONObject();
				json.put("id",tag.getExtraTagId());
				json.put("pId", tag.getParentId());
				json.put("name", tag.getTagValue());
				// the tag value is placed inside a JavaScript string literal, so it is escaped
				json.put("click", "select("+tag.getExtraTagId()+",'"+StringEscapeUtils.escapeEcmaScript(tag.getTagValue())+"');");
				json.put("iconOpen", "../images/1_open.png");
				json.put("iconClose", "../images/1_close.png");
				json.put("icon", "../images/3.png");
				if(tag.getExtraTagId()==0){
					json.put("open", true);
				}
				jsonArr.add(json);
			}
		}
		model.addAttribute("tagArray",jsonArr);
	}
	
	/**
	 * Imports tags under the parent given by id, which becomes 0 when missing. Any exception's
	 * message becomes the flash notice, and the request always redirects to that parent's list.
	 */
	@RequestMapping(value="/tag/import.htm",method=RequestMethod.POST)
	public String importTag(HttpServletRequest request){
		User user = getCurrentUser();
		if(user==null){
			return "redirect:../login/login.htm";
		}
		long parentId = NumberUtils.toLong(request.getParameter("id"));
		try{
			 long start = System.currentTimeMillis();
			galeryService.importExtraTag(parentId, user.getUserId());  
			env.getRequest().getSession().setAttribute("flash_notice", "导入成功");
			 // Elapsed time is logged in whole seconds through integer division, e.g. 2500 ms logs
			 // 2.
			 LOG.info("ImportTag finish!Time usage(s):" + (System.currentTimeMillis() - start) / 1000);
		}catch(Exception e){
			env.getRequest().getSession().setAttribute("flash_notice", e.getMessage());
		}
		return "redirect:list.htm?id="+parentId;
	}
	
	@RequestMapping(value="/tag/export.htm",method=RequestMethod.POST)
	@ResponseBody
	public String exportTag(HttpServletRequest request){
		User user = getCurrentUser();
		if(user==null){
			return null;
		}
		long extraTagId = NumberUtils.toLong(request.getParameter("extraTagId"), 0);
		// Status falls back to -999 when absent or non-numeric, where searchTag uses
		// ExtraTag.STATUS_ALL.
		int status = NumberUtils.toInt(request.getParameter("status"),-999);
		String timeFrom = request.getParameter("timeFrom");
		String timeTo = request.getParameter("timeTo");
		String tagValue = request.getParameter("tagValue");
		Date from=null;
		Date to =null;
		try {
			if (StringUtils.isNotBlank(timeFrom)) {
				from = Constants.yyyyMmDdHhMmSs.parse(timeFrom + " 00:00:00");
			}
			if (StringUtils.isNotBlank(timeTo)) {
				to = Constants.yyyyMmDdHhMmSs.parse(timeTo + " 23:59:59");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long start = System.currentTimeMillis();
		galeryService.exportExtraTag(extraTagId,tagValue,from,to,status);
		LOG.info("ExportTag finish!Time usage(s):" + (System.currentTimeMillis() - start) / 1000);
		return null;
	}
	
}
