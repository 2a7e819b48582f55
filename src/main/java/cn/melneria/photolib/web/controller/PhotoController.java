/*
 * Serves the Spring MVC pages that edit the photos of a group: the group configuration page, the
 * single-photo edit page, reordering, renaming, deleting, restoring from and destroying in a trash
 * list, and two kinds of upload. Most write handlers follow one path. They load the Group or Photo
 * and reject a missing one with AppException, then check PHOTO_ADMIN or PHOTO_UPLOAD rights on its
 * category. They then pass the prepared photos to GaleryService, record Log entries through
 * LogService, and redirect back to a listing page. Settings come from the Config row with id 1;
 * they choose template-specific form lists and tag rules, and they decide how uploaded picture
 * URLs are rewritten by genPicUrl.
 */
package cn.melneria.photolib.web.controller;

import cn.melneria.auth.Function;
import cn.melneria.photolib.entity.Category;
import cn.melneria.photolib.entity.Config;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.Log;
import cn.melneria.photolib.entity.Photo;
import cn.melneria.photolib.entity.PicFile;
import cn.melneria.photolib.entity.PicSize;
import cn.melneria.photolib.entity.Template;
import cn.melneria.photolib.exception.AppException;
import cn.melneria.photolib.service.GaleryService;
import cn.melneria.photolib.service.LogService;
import cn.melneria.photolib.util.StringFilter;
import cn.melneria.photolib.util.StringUtils;
import cn.melneria.piclib.client.PictureReader;
import cn.melneria.security2.authentication.Client;

import com.alibaba.fastjson.JSON;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.gelivable.web.EnvUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Rights checks use authFacade and getCurrentUser, and logs start from prepareLog and LOG, all
 * inherited from AbstractController since none is declared here.
 */
@Controller
public class PhotoController extends AbstractController {
	/**
	 * Supplies the pictures of an upload transaction to the id-and-tid upload handler.
	 */
	@Autowired
	private PictureReader pictureReader;
	/**
	 * Receives the photo lists each handler prepares and stores the changes.
	 */
	@Autowired
	private GaleryService galeryService;
	/**
	 * Stores the audit records written after a change, singly or as a list.
	 */
	@Autowired
	private LogService logService;
		
	/**
	 * Renders the group configuration page; view defaults to tile. All validation runs before any
	 * model attribute is set. A group without template fails with AppException instead of showing
	 * a half-filled page. So does a template needing thumbnails with zero width or height, and one
	 * needing a watermark while watermark_file_name is blank.
	 */
	@SuppressWarnings("deprecation")
	@RequestMapping("/group/photo.htm")//组图详情，用于配置
	public void photo(@RequestParam("id") long id, @RequestParam(value="view", required=false, defaultValue="tile") String view, ModelMap model) {		
		Group group = Group.getById(id);
		if (group == null) {
			throw new AppException("没有该组图："+id);
		}
		Template template = group.getTemplate();
		if (template == null) {
			throw new AppException("没有定义组图模板: " + group.getTemplateId());
		}
		
		if(template.getNeedThumb() == 1 && (template.getThumbWidth() == 0 || template.getThumbHeight() == 0)) {
			throw new AppException("模板中没有设置缩略图的宽或高");
		}
		
		Config config = Config.getById(1L);
		String watermarkFileName = config.get("watermark_file_name");
		if(template.getNeedNormalWater() == 1 && StringUtils.isBlank(watermarkFileName)) {
			throw new AppException("模板中没有设置水印图片");
		}
		
        // Turns the template's command list into a query-string fragment. Splitting accepts ASCII
        // and full-width commas, blank pieces are dropped and nothing is trimmed. So
        // 'crop,，resize' gives '&command=crop&command=resize', while 'crop, resize' keeps the
        // space in ' resize'. When commands is null the process attribute is absent.
        if(template.getCommands() != null){  //参数加载
			String[] commands = template.getCommands().split(",|，");
			String prefix = "&command=";
			String command = "";
			for(String s : commands){
				if(StringUtils.isNotBlank(s)){
					command += prefix + s; 
				}
			}
			model.addAttribute("process",command);			
		}

		model.addAttribute("view", view);
		model.addAttribute("group", group);
		model.addAttribute("groupTemplate", template);
		model.addAttribute("category", group.getCategory());
		model.addAttribute("pic_url", config.get("pic_url"));
		model.addAttribute("preview_url", config.get("preview_url"));
		model.addAttribute("template_name", config.get("template_name"));
		model.addAttribute("watermark_file_name", watermarkFileName);
				
		return;
	}
	
	/**
	 * Prepares the single-photo edit page with the photo's position and neighbours inside its
	 * group.
	 */
	@RequestMapping("/photo/list.htm")//图片编辑页面
	public void list(@RequestParam("id") long id, ModelMap model) {
		Photo photo = Photo.getById(id);
		if (photo == null) {
			throw new AppException("没有该图片：" + id);
		}
		Group group = photo.getGroup();
		List<Photo> photos = group.getPhotos();
		// If the id is not found in group.getPhotos(), curIdx stays 0 and the page treats the
		// photo as the first one.
		int curIdx = 0;
		int size = photos.size();
		for(int i =0; i<size; i++){
			if(photos.get(i).getPhotoId() == id){
				curIdx = i;
				break;
			}
		}
		LOG.debug("curIdx: {}", curIdx);
		// Neighbour ids stay 0 at the ends of the list. With three photos and the current one at
		// index 2, prevPhotoId is the second photo's id, nextPhotoId is 0 and index shows 3.
		long prevPhotoId = 0;
		long nextPhotoId = 0;
		if (curIdx > 0) {
			prevPhotoId = photos.get(curIdx - 1).getPhotoId();
		}
		if (curIdx < size - 1) {
			nextPhotoId = photos.get(curIdx + 1).getPhotoId();
		}
		Config config = Config.getById(1L);
		String templateName = config.get("template_name");
		Category category = group.getCategory();
		// The template_name setting picks which extra choice lists the edit form receives; other
		// template names get none.
		if("ladyproduct".equals(templateName)){
			boolean isHair = false;
			boolean isHome = false;
		    // NumberUtils.toLong yields 0 for a missing or unparsable setting. A category counts
		    // as hair (or home) when it, or any Category in its path, has the configured id.
		    long cateHairId = NumberUtils.toLong(config.get("cate_hair_id"));
		    long cateHomeId = NumberUtils.toLong(config.get("cate_home_id"));
		    if(category.getCategoryId() == cateHairId){
		    	isHair = true;
		    }else{
			    if(null != category.getPath()){
			    	for(Category cate : category.getPath()){
			    		if(cate.getCategoryId() == cateHairId){
			    			isHair = true;
			    		}
			    	}
			    }
		    }
		    if(category.getCategoryId() == cateHomeId){
		    	isHome = true;
		    }else{
			    if(null != category.getPath()){
			    	for(Category cate : category.getPath()){
			    		if(cate.getCategoryId() == cateHomeId){
			    			isHome = true;
			    		}
			    	}
			    }
		    }
		    if(isHair){
		    	String hairFace = config.get("hair_face");
				String hairGaseity = config.get("hair_gaseity");
				String hairSituation = config.get("hair_situation");
				String hairStyle = config.get("hair_style");
				String hairOther = config.get("hair_other");
				// Each hair option setting is split on ASCII or full-width commas into a list of
				// form choices; pieces are not trimmed.
				List hairFaceList = Arrays.asList(hairFace.split(",|，"));
				List hairGaseityList = Arrays.asList(hairGaseity.split(",|，"));
				List hairSituationList = Arrays.asList(hairSituation.split(",|，"));
				List hairStyleList = Arrays.asList(hairStyle.split(",|，"));
				List hairOtherList = Arrays.asList(hairOther.split(",|，")); 
				model.addAttribute("isHair", isHair);
				model.addAttribute("hairFaceList", hairFaceList);
			    model.addAttribute("hairGaseityList", hairGaseityList);
			    model.addAttribute("hairSituationList", hairSituationList);
			    model.addAttribute("hairStyleList", hairStyleList);
			    model.addAttribute("hairOtherList", hairOtherList);
		    }
		    if(isHome){
		    	String homeSpace = config.get("home_space");
				// home_space is split on the ASCII comma only, unlike the hair lists.
				List spaceList = Arrays.asList(homeSpace.split(","));
				model.addAttribute("isHome", isHome);
				model.addAttribute("homespaceList", spaceList);
		    }
		}else if("housephotolib".equals(templateName)){
			String homeSpace = config.get("home_space");
			List spaceList = Arrays.asList(homeSpace.split(","));
			model.addAttribute("isHome", true);
			model.addAttribute("homespaceList", spaceList);
		}else if("pclady".equals(templateName)){
			boolean isHome = false;
		    int cateHomeId = NumberUtils.toInt(config.get("cate_home_id"));
		    if(category.getCategoryId() == cateHomeId){
		    	isHome = true;
		    }else{
			    if(null != category.getPath()){
			    	for(Category cate : category.getPath()){
			    		if(cate.getCategoryId() == cateHomeId){
			    			isHome = true;
			    		}
			    	}
			    }
		    }
		    if(isHome){
		    	String homeSpace = config.get("home_space");
				List spaceList = Arrays.asList(homeSpace.split(","));
				model.addAttribute("isHome", isHome);
				model.addAttribute("homespaceList", spaceList);
		    }
		}
		
		model.addAttribute("photo", photo);
		model.addAttribute("group", group);
		model.addAttribute("category", category);
		model.addAttribute("templateName", templateName);
		model.addAttribute("prevPhotoId", prevPhotoId);
		model.addAttribute("nextPhotoId", nextPhotoId);
		model.addAttribute("photoTotal", size);
		model.addAttribute("index", curIdx+1);
	}
	
	/**
	 * Saves the name, tag, description and optional link of one photo, then redirects to its edit
	 * page with a flash notice in the session. Any RuntimeException inside is wrapped in a new
	 * AppException, including the AppException for a missing photo.
	 */
	@RequestMapping("/photo/update.htm")//更新图片
	public String update(@RequestParam("id") long id,
		       @RequestParam("name") String name,
		       @RequestParam("tag") String tag,
		       @RequestParam("description") String description,
		       @RequestParam(value = "link", required = false) String link) {
	    try {
		    Photo photo = Photo.getById(id);
		    if (photo == null) {
		    	throw new AppException("没有该组图片：" + id);
		    }
		    Group group = photo.getGroup();

		    authFacade.checkRight(group.getCategoryId(), Function.PHOTO_ADMIN, getCurrentUser().getUserId());

    		// pcgames 模板下，同一组图内的图片标签（用于图片归类）不能相同
    		Config config = Config.getById(1L);
    		String templateName = config.get("template_name");
    		if ("pcgames".equals(templateName) 
    				&& StringUtils.isNotBlank(tag)) {
    			List<Photo> photos = group.getPhotos();
    			for (Photo p : photos) {
    				long photoId = p.getPhotoId();
    				// On a clash the method returns before any setter runs, so nothing is saved
    				// and no log is written; the notice names the other photo's id.
    				if (photoId != id && tag.equals(p.getTag())) {
    					String msg = "图片标签'" + tag + "'已经存在[" + photoId + "]，请输入其他标签，该标签是用于图片归类，不能存在相同标签。";
    					EnvUtils.getEnv().getRequest().getSession().setAttribute("flash_notice", msg);
    					return "redirect:list.htm?id=" + id;
    				}
    			}
    		}
		    
		    // Stays 0 when iphone_cate_id is missing or not a number, because any exception from
		    // the parse is swallowed.
		    int iphoneCateId = 0;
		    
		    try {
				iphoneCateId = Integer.parseInt(config.get("iphone_cate_id").trim());
			} catch (Exception e) {}
		    
		    // Name and tag go through getBytesLengthGBK with a limit of 255, descriptions with
		    // 1000.
		    photo.setName(StringUtils.getBytesLengthGBK(name, 255));
		    //前端传了link才更新，否则保留原值
		    if(!StringUtils.isEmpty(link)){
		    	photo.setLink(link);
		    }
		    if(group.getCategoryId() == iphoneCateId) {//苹果产品库的description不进行文本转换
		    	photo.setDescription(StringUtils.getBytesLengthGBK(description.trim(), 1000));
		    	} else {
		    	// Outside that category the trimmed description is passed through
		    	// StringUtils.joinLines before the length limit.
		    	photo.setDescription(StringUtils.getBytesLengthGBK(StringUtils.joinLines(description.trim()), 1000));
		    	// This branch tests Client.getApplication(), not the template_name setting; for
		    	// housephotolib the same text, after StringFilter.filter, is also set on the group
		    	// object.
		    	if("housephotolib".equals(Client.getApplication())){
		    	 group.setDescription(StringFilter.filter(StringUtils.getBytesLengthGBK(StringUtils.joinLines(description.trim()), 1000)));//组图描述filter处理
		    	}
		    }
		    photo.setTag(StringUtils.getBytesLengthGBK(tag, 255));
		    // The photo is stored before the log is built, so a failing update writes no log.
		    galeryService.updatePhoto(photo);
		    Log log = prepareLog(photo.toString());
		    log.setTargetGroup(group);
		    log.setPhotoId(photo.getPhotoId());
		    logService.createLog(log);
		    EnvUtils.getEnv().getRequest().getSession().setAttribute("flash_notice", "保存成功");
		} catch (RuntimeException e) {
		    e.printStackTrace();
		    throw new AppException(e);
		}

		return "redirect:list.htm?id=" + id;
    }
	
	/**
	 * 移动图片的次序
	 * @param photoId
	 * @param seq
	 * @return
	 */
	@RequestMapping("/group/move_photo.htm")//移动图片次序
	public String movePhoto(@RequestParam("pid") long photoId,
			@RequestParam("seq") int seq) {		
		Photo photo = Photo.getById(photoId);
		if (photo == null) {
			throw new AppException("没有该图片：" + photoId);
		}
		Group group = photo.getGroup();
		// groupId is read from the photo itself, so the error message and the redirect have it
		// even when getGroup returns null.
		long groupId = photo.getGroupId();
		if (group == null) {
			throw new AppException("没有该组图：" + groupId);
		}

		authFacade.checkRight(group.getCategoryId(), Function.PHOTO_ADMIN, getCurrentUser().getUserId());
		
		// Works on a copy of the group's photos. The moved photo is removed and seq is clamped to
		// 1..size, using the size before removal. seq is then turned into a zero-based index and
		// the photo is re-inserted there. With five photos, moving the second to seq 4 leaves
		// four, inserts at index 3 and puts it fourth. seq 9 is clamped to 5, index 4, which
		// appends it at the end.
		try {
			List<Photo> groupPhotos = group.getPhotos();
			// A null photo list skips both the move and the log, yet still redirects.
			if(groupPhotos != null) {
				List<Photo> photos = new ArrayList<Photo>(groupPhotos.size());
				photos.addAll(groupPhotos);
				//从原位置移除
				int oldSeq = 1;
				int size = photos.size();
				for(int i=0;i<size;i++) {
					Photo oldPhoto = photos.get(i);
					if(photos.get(i).getPhotoId() == photoId) {
						oldSeq = i;
						photos.remove(oldPhoto);
						break ;
					}
				}
				
				if(seq > size) {
					seq = size;
				}
				if(seq < 1) {
					seq = 1;
				}
				seq--;
				//放到新位置
				photos.add(seq, photo);
				for (Photo p : photos) {
					LOG.debug("{}", JSON.toJSONString(p));
				}
				// The whole list is handed to movePhotos in its new order.
				galeryService.movePhotos(photos);
				// The log records oldSeq as the zero-based index found above and newSeq as the
				// one-based target after the increment.
				Log log = prepareLog(photo.toString() + " oldSeq:"+oldSeq + " newSeq:"+(++seq));
				log.setTargetCategory(group.getCategory());
				log.setTargetGroup(group);
				log.setPhotoId(photoId);
				logService.createLog(log);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new AppException(e);
		}

		return "redirect:photo.htm?id="+groupId;
	}
	
	//批量移动图片
	@RequestMapping("/group/move_photo_batch.htm")
	public String movePhotoBatch(@RequestParam("id") long id, 
			@RequestParam("pid") long[] pids) {
		// Collects the photos named by pid in parameter order and passes them to movePhotos.
		// Unknown ids are dropped. Each found photo needs PHOTO_ADMIN on its own group's category
		// as well as on this group's. No log entry is written here.
		Group group = Group.getById(id);
		if (group == null) {
			throw new AppException("没有该组图："+id);
		}

		authFacade.checkRight(group.getCategoryId(), Function.PHOTO_ADMIN, getCurrentUser().getUserId());

		try {
			List<Photo> list = new ArrayList<Photo>();
			for (long pid : pids) {
				Photo photo = Photo.getById(pid);
				if (photo != null) {
					authFacade.checkRight(photo.getGroup().getCategoryId(), Function.PHOTO_ADMIN, getCurrentUser().getUserId());
					list.add(photo);
				}
			}
			// An empty result skips the service call.
			if (list.size() > 0) {
				galeryService.movePhotos(list);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}

		return "redirect:photo.htm?id=" + id;
	}
	
	/**
	 * Reads the pid, name and description parameter arrays as parallel arrays matched by index.
	 * The group id comes from EnvUtils with default 0. Photos and logs are only stored after the
	 * loop, so a missing photo or an unparsable pid raises before anything is saved.
	 */
	@RequestMapping("/photo/batchUpdatePhoto.htm")//批量更新图片
	public String batchUpdatePhoto(HttpServletRequest request) {
		long groupId = EnvUtils.getEnv().paramLong("id", 0L);
		Group group = Group.getById(groupId);
		if (group == null) {
			throw new AppException("没有该组图："+groupId);
		}

		authFacade.checkRight(group.getCategoryId(), Function.PHOTO_ADMIN, getCurrentUser().getUserId());
	
		try {
			String[] pids = request.getParameterValues("pid");
			String[] names = request.getParameterValues("name");
			String[] descriptions = request.getParameterValues("description");

			if (pids != null) {
				List<Photo> photos = new ArrayList<Photo>();
				List<Log> logs = new ArrayList<Log>();
				for(int i=0; i<pids.length; i++) {		
					Photo photo = Photo.getById(Long.valueOf(pids[i]));
					if (photo == null) {
					    throw new AppException("没有该组图片：" + pids[i]);
					}
				    Group photoGroup = photo.getGroup();
				    authFacade.checkRight(photoGroup.getCategoryId(), Function.PHOTO_ADMIN, getCurrentUser().getUserId());
				    // A names or descriptions array shorter than pids throws an index exception,
				    // which the catch wraps in AppException.
				    photo.setName(names[i]);
				    photo.setDescription(descriptions[i]);
				    photos.add(photo);
				    Log log = prepareLog(photo.toString());
				    log.setCategroyId(photoGroup.getCategoryId());
				    log.setGroupId(photoGroup.getGroupId());
				    log.setPhotoId(photo.getPhotoId());
				    logs.add(log);
				}
				// Photos are saved before the logs, each with a single list call.
				galeryService.updatePhotosNameAndDesc(photos);
				logService.createLogs(logs);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}

		return "redirect:/group/photo.htm?id="+groupId+"&view=list";
	}
	
	//批量更新图片名称
	@RequestMapping("/group/batch_update_photo.htm")
	public String batchUpdatePhoto(HttpServletRequest request,
			@RequestParam("id") long groupId) {
		Group group = Group.getById(groupId);
		if (group == null) {
			throw new AppException("没有该组图："+groupId);
		}

		authFacade.checkRight(group.getCategoryId(), Function.PHOTO_ADMIN, getCurrentUser().getUserId());
		try {
			// For each itemIds value the new name comes from the parameter named name_ plus that
			// id: itemIds=42 reads name_42. Unlike the overload above, only names are updated.
			String[] pids = request.getParameterValues("itemIds");
			if (pids != null) {
				List<Photo> photos = new ArrayList<Photo>();
				List<Log> logs = new ArrayList<Log>();
				for(String pid : pids) {
					String oldNamePram = "old_name_" + pid;
					String newNamePram = "name_" + pid;
					request.getParameter(oldNamePram);
					// A missing name_ parameter gives null, which is set as the name as is.
					String newName = request.getParameter(newNamePram);
				    Photo photo = Photo.getById(Long.valueOf(pid));
					if (photo == null) {
					    throw new AppException("没有该组图片：" + pid);
					}
				    Group photoGroup = photo.getGroup();
				    authFacade.checkRight(photoGroup.getCategoryId(), Function.PHOTO_ADMIN, getCurrentUser().getUserId());
				    photo.setName(newName);
				    photos.add(photo);
				    Log log = prepareLog(photo.toString());
				    log.setCategroyId(photoGroup.getCategoryId());
				    log.setGroupId(photoGroup.getGroupId());
				    log.setPhotoId(photo.getPhotoId());
				    logs.add(log);
				}
				galeryService.updatePhotosName(photos);
				logService.createLogs(logs);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		return "redirect:photo.htm?id="+groupId;
	}
	
	/**
	 * Removes one photo through removePhoto and then logs it with its group and category ids; the
	 * redirect uses the group taken from the photo.
	 */
	@RequestMapping("/group/delete_photo.htm")//删除图片
	public String deletePhoto(@RequestParam("pid") long pid) {		
		Photo photo = Photo.getById(pid);
		if (photo == null) {
			throw new AppException("没有该组图片："+pid);
		}
		
		Group group = photo.getGroup();
		if (group == null) {
			throw new AppException("没有该组图："+photo.getGroupId());
		}

		authFacade.checkRight(group.getCategoryId(), Function.PHOTO_ADMIN, getCurrentUser().getUserId());
		
		try {
			galeryService.removePhoto(photo);
			Log log = prepareLog(photo.toString());
			log.setCategroyId(group.getCategoryId());
			log.setGroupId(group.getGroupId());
			log.setPhotoId(photo.getPhotoId());
			logService.createLog(log);
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		
		return "redirect:photo.htm?id="+group.getGroupId();
	}

	/**
	 * Unknown ids are skipped, so batchRemovePhoto may receive an empty list. Each found photo
	 * needs PHOTO_ADMIN on its own group's category.
	 */
	@RequestMapping("/group/delete_photo_batch.htm")//批量删除图片
	public String deletePhotoBatch(@RequestParam("id") long groupId, 
			@RequestParam("itemIds") long[] pids) {
		Group group = Group.getById(groupId);
		if (group == null) {
			throw new AppException("没有该组图："+groupId);
		}

		authFacade.checkRight(group.getCategoryId(), Function.PHOTO_ADMIN, getCurrentUser().getUserId());

		try {
			if (pids != null) {
				List<Photo> photos = new ArrayList<Photo>();
				List<Log> logs = new ArrayList<Log>();
				for(long pid : pids) {
					Photo photo = Photo.getById(pid);
					if(photo != null) {
						Group photoGroup = photo.getGroup();
						authFacade.checkRight(photoGroup.getCategoryId(), Function.PHOTO_ADMIN, getCurrentUser().getUserId());
						photos.add(photo);
						Log log = prepareLog(photo.toString());
						log.setCategroyId(photoGroup.getCategoryId());
						log.setGroupId(photoGroup.getGroupId());
						log.setPhotoId(photo.getPhotoId());
						logs.add(log);
					}
				}
				galeryService.batchRemovePhoto(photos);
				logService.createLogs(logs);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}

		return "redirect:photo.htm?id="+groupId;
	}
	
	/**
	 * addAttribute without a name stores the Group and Category under Spring's generated names,
	 * the class names with a lowercase first letter, beside photoList from findPhotoInTrash.
	 */
	@RequestMapping("/photo/trash.htm")//图片回收站
	public void photoTrash(@RequestParam("id") long id, ModelMap model) {
		Group group = Group.getById(id);
		
		model.addAttribute(group);
		model.addAttribute(group.getCategory());
		model.addAttribute("photoList", galeryService.findPhotoInTrash(group.getGroupId()));
	}
	
	@RequestMapping("/photo/batch_restore_photo.htm")//批量恢复图片
	public String batchRestorePhoto(@RequestParam("id") long groupId, 
			@RequestParam("pid") long[] pids) {
		// Passes the found photos to restorePhotos and redirects back to this group's trash page.
		Group group = Group.getById(groupId);
		if (group == null) {
			throw new AppException("没有该组图："+groupId);
		}

		authFacade.checkRight(group.getCategoryId(), Function.PHOTO_ADMIN, getCurrentUser().getUserId());
		
		try {
			if (pids != null) {
				List<Photo> photos = new ArrayList<Photo>();
				List<Log> logs = new ArrayList<Log>();
				for(long pid : pids) {
					Photo photo = Photo.getById(pid);
					if(photo != null) {
						// Rights and log ids come from the group given by getOriginalGroupId, not
						// from the photo's current group.
						Group photoGroup = Group.getById(photo.getOriginalGroupId());
						authFacade.checkRight(photoGroup.getCategoryId(), Function.PHOTO_ADMIN, getCurrentUser().getUserId());
						photos.add(photo);
						Log log = prepareLog(photo.toString());
						log.setCategroyId(photoGroup.getCategoryId());
						log.setGroupId(photoGroup.getGroupId());
						log.setPhotoId(pid);
						logs.add(log);
					}
				}
				galeryService.restorePhotos(photos);
				logService.createLogs(logs);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}
		
		return "redirect:trash.htm?id="+groupId;
	}

	@RequestMapping("/photo/batch_destroy_photo.htm")//批量清除图片
	public String batchDestroyPhoto(@RequestParam("id") long groupId, 
			@RequestParam("pid") long[] pids) {
		// Same flow as batchRestorePhoto, including the original-group rights check, with
		// destroyPhotos as the final service call.
		Group group = Group.getById(groupId);
		if (group == null) {
			throw new AppException("没有该组图："+groupId);
		}

		authFacade.checkRight(group.getCategoryId(), Function.PHOTO_ADMIN, getCurrentUser().getUserId());

		try {
			if (pids != null) {
				List<Photo> photos = new ArrayList<Photo>();
				List<Log> logs = new ArrayList<Log>();
				for(long pid : pids) {
					Photo photo = Photo.getById(pid);
					if(photo != null) {
						Group photoGroup = Group.getById(photo.getOriginalGroupId());
						authFacade.checkRight(photoGroup.getCategoryId(), Function.PHOTO_ADMIN, getCurrentUser().getUserId());
						photos.add(photo);
						Log log = prepareLog(photo.toString());
						log.setCategroyId(photoGroup.getCategoryId());
						log.setGroupId(photoGroup.getGroupId());
						log.setPhotoId(pid);
						logs.add(log);
					}
				}
				galeryService.destroyPhotos(photos);
				logService.createLogs(logs);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new AppException(e);
		}

		return "redirect:trash.htm?id="+groupId;
	}

	
	/**
	 * Turns the pictures of upload transaction tid into photos appended to the group, guarded by
	 * PHOTO_UPLOAD rather than PHOTO_ADMIN.
	 */
	@RequestMapping("/group/upload_photo.htm")//上传图片
	public String uploadPhoto(@RequestParam("id") long id, @RequestParam("tid") long tid, @RequestParam("picSizeIds") long[] picSizeIds) {
		LOG.debug("id: {}, tid: {}", id, tid);
		Group group = Group.getById(id);
		if (group == null) {
			throw new AppException("没有该组图："+id);
		}

		authFacade.checkRight(group.getCategoryId(), Function.PHOTO_UPLOAD, getCurrentUser().getUserId());

		try {
			List<Photo> oldPhotos = group.getPhotos();
			List<PictureReader.Picture> pictureList = pictureReader.readByTransaction(tid);
			List<Photo> photos = new ArrayList<Photo>();
			
			// New sequence numbers continue from the seq of the last photo in the list. If it is
			// 7, the uploaded photos get 8, 9 and so on; an empty or null list starts at 1.
			int photoSeq = 1; // photo 的次序, 默认1(当oldPhotos为null)
			if (oldPhotos != null && oldPhotos.size() > 0) {
				Photo lastPhoto = oldPhotos.get(oldPhotos.size()-1);
				if (lastPhoto != null) {
				    photoSeq =  lastPhoto.getSeq() + photoSeq;
				}
			}

			for (PictureReader.Picture picture : pictureList) {
			    PictureReader.Image source = picture.getSource();
			    // A picture without a source image is skipped and takes no sequence number.
			    if (source == null)
				continue;
			    
			    Photo photo = image2photo(source);
			    photo.setGroupId(group.getGroupId());
			    photo.setSeq(photoSeq++);

			    photos.add(photo);

			    // Extra images become PicFile entries of type 5, numbered from 1 within each
			    // photo, with URLs passed through genPicUrl like the main one.
			    List<PictureReader.Image> extrasImgs = picture.getExtras();
			    if (extrasImgs != null) {
				List<PicFile> extras = new ArrayList<PicFile>();
				int seq = 1; // 表示上传图片额外缩略图的次序
				for (PictureReader.Image extraImg : extrasImgs) {
				    PicFile picFile = new PicFile();
				    picFile.setHeight(extraImg.getHeight());
				    picFile.setWidth(extraImg.getWidth());
				    picFile.setUrl(genPicUrl(extraImg.getUrl()));
				    picFile.setType(5);
				    picFile.setSeq(seq++);
				    picFile.setFileSize(extraImg.getImgSize());
				    extras.add(picFile);
				}
				photo.setExtras(extras);
			    }
						     
			    // Each photo is stored inside the loop, so a failure partway leaves earlier photos
			    // stored and skips the summary log below.
			    galeryService.addPhoto(photo);
			}
		
			// The summary lists the ids of the stored photos, each followed by a space, as in
			// 'photoId in {101 102 } ' and then the group text.
			StringBuilder sb = new StringBuilder();
			for (Photo newphoto : photos) {
				sb.append(newphoto.getPhotoId()).append(" ");
			}
			Log log = prepareLog("photoId in {"+sb.toString()+"} " + group.toString())	;
			log.setTargetCategory(group.getCategory());
			log.setTargetGroup(group);
			logService.createLog(log);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, checked ones included, is rethrown as AppException with its message
			// prefixed.
			throw new AppException("上传失败: "+e.getMessage(), e);
		}

		return "redirect:photo.htm?id="+id;
	}

	
	/**
	 * Accepts each photo as one string in the form url;size;width;height. Photos are appended
	 * after the group's last seq as in the other upload, with photo i getting photoSeq plus i.
	 */
	@RequestMapping("/group/upc_upload_photo.htm")//上传图片 for unpc photo upload
	public String uploadPhoto(@RequestParam("id") long id, @RequestParam("photos") String[] photos) {
		LOG.debug("groupId: {}", id);
		Group group = Group.getById(id);
		if (group == null) {
			throw new AppException("没有该组图："+id);
		}

		authFacade.checkRight(group.getCategoryId(), Function.PHOTO_UPLOAD, getCurrentUser().getUserId());

		try {
			List<Photo> oldPhotos = group.getPhotos();
			int photoSeq = 1;
			if (oldPhotos != null && oldPhotos.size() > 0) {
				Photo lastPhoto = oldPhotos.get(oldPhotos.size()-1);
				if (lastPhoto != null) {
				    photoSeq =  lastPhoto.getSeq() + photoSeq;
				}
			}
			//info格式：图片url;文件大小;宽;高
			String[] info = null;
			for (int i=0, len=photos.length; i<len; i++) {
				Photo photo = new Photo();//构造新的photo对象
				// info[1] and info[3] are parsed as int and info[2] as long; fewer than four parts
				// or a non-number throws, and the catch turns it into AppException.
				info = photos[i].split(";");
				photo.setUrl(info[0]);
				photo.setFileSize(Integer.parseInt(info[1]));
				photo.setWidth(Long.parseLong(info[2]));
				photo.setHeight(Integer.parseInt(info[3]));
				photo.setSeq(photoSeq+i);//设置图片的次序
				photo.setGroupId(id);
				//--图片缩略图生成 开始------------------------------------------------
				List<PicSize> lstPicSize = galeryService.getAllPicSize();
				// Each configured PicSize yields one extra URL built from the original. genPicUrl
				// runs on the part before the last dot, and then _WIDTHxHEIGHT and the extension
				// are appended. So 'p/a.jpg' with 220x165 becomes genPicUrl('p/a') plus
				// '_220x165.jpg'. The extras copy the original's file size and are numbered from
				// 1.
				if (lstPicSize != null && lstPicSize.size() > 0) {
				    List<PicFile> extras = new ArrayList<PicFile>();
				    int picseq = 1; // 表示上传图片额外缩略图的次序
				    for (PicSize picsize : lstPicSize) {
						PicFile picFile = new PicFile();
						picFile.setUrl(genPicUrl(StringUtils.substring(info[0], 0, info[0].lastIndexOf("."))) + "_" 
								+ picsize.getWidth() + "x" + picsize.getHeight() 
								+ StringUtils.substring(info[0], info[0].lastIndexOf("."), info[0].length()));
						picFile.setFileSize(Integer.parseInt(info[1]));
						picFile.setWidth(picsize.getWidth());
						picFile.setHeight(picsize.getHeight());
						picFile.setType(5);
						picFile.setSeq(picseq++);
						extras.add(picFile);
				    }
				    photo.setExtras(extras);
				}
				//--图片缩略图生成 结束------------------------------------------------
			    galeryService.addPhoto(photo);
			    // One log per photo, written right after it is stored, so photos stored before a
			    // failure keep their logs.
			    Log log = prepareLog("photoId : {"+photo.getPhotoId()+"} " + group.toString())	;
				log.setTargetCategory(group.getCategory());
				log.setTargetGroup(group);
				logService.createLog(log);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new AppException("上传失败: "+e.getMessage(), e);
		}
		return "redirect:photo.htm?id="+id;
	}
	
	
	/**
	 * Copies URL, size and dimensions of a reader image into a new Photo; the caller sets group
	 * and seq.
	 */
	private Photo image2photo(PictureReader.Image image) {
	    Photo photo = new Photo();
	    photo.setUrl(genPicUrl(image.getUrl()));
	    photo.setFileSize(image.getImgSize());
	    photo.setWidth(image.getWidth());
	    photo.setHeight(image.getHeight());
	    return photo;
	}

	/**
	 * Rewrites a picture URL in two steps: domain hashing, then a regex replacement. The
	 * replacement runs only when piclib_needreplace is '1' in any letter case and both
	 * piclib_rgexp and piclib_replacetext are set; it is then String.replaceAll with those two
	 * values. The Config row is read again on each call.
	 */
	private String genPicUrl(String url) {
		url = hashImgDomain(url);
		Config config = Config.getById(1L);
		String piclibNeedreplace = config.get("piclib_needreplace");
		String piclibRgexp = config.get("piclib_rgexp");
		String piclibReplacetext = config.get("piclib_replacetext");
		if (piclibNeedreplace != null && "1".equalsIgnoreCase(piclibNeedreplace) 
				&& piclibRgexp != null && piclibReplacetext != null) {
		    url = url.replaceAll(piclibRgexp, piclibReplacetext);
		}
		return url;
	}
	
	/**
	 * 将图片的原始url域名替换成相应的散列域名
	 * @param url
	 * @return
	 */
	private String hashImgDomain(String url) {
		// Without imgdomain_needhash equal to '1' the URL is returned unchanged.
		String result = url;
		final int DOMIAN_COUNT = 5 ;//图片可用域名的总数
		Config config = Config.getById(1L);
		String needHashImgDomain = config.get("imgdomain_needhash");
		if(needHashImgDomain != null && "1".equals(needHashImgDomain)) {//是否需要散列
			try {
				
				URI uri = new URI(url);
				
				String domain = uri.getAuthority();//域名
				String path = uri.getPath();
				// Maps the path's hashCode into 1..5: a negative remainder is negated and zero
				// becomes DOMIAN_COUNT. For hashCode 12 the remainder 2 gives i2, for -7 the
				// remainder -2 becomes 2, and for 10 the remainder 0 becomes 5. The same path
				// always lands on the same domain.
				int i = path.hashCode() % DOMIAN_COUNT;
				if(i<0) {
					i = i*-1;
				} else if(i==0) {
					i = DOMIAN_COUNT;
				}
				String hashdomain = "i" + i + ".imgcdn.example";
				
				// replaceAll takes the authority, port included, as a regular expression and
				// replaces each match anywhere in the URL.
				result = result.replaceAll(domain, hashdomain);
				
			} catch (Exception e) {
				// Any failure, such as a URL that URI cannot parse, becomes a RuntimeException
				// naming the URL, which the upload handlers then wrap in AppException.
				throw new RuntimeException("对此url域名散列失败:"+url);
			}
		}
		
		return result;
	}

	/**
	 * Prints the thumbnail URL the url;size;width;height upload would build for 220x165, ending in
	 * _220x165.jpg, without passing through genPicUrl.
	 */
	public static void main(String[] args) {
		String url = "http://dev.photolib.example:9191/gamephotolib/1407/15/c0/1206859_1405413364541.jpg";
		String extra = StringUtils.substring(url, 0, url.lastIndexOf(".")) + "_" 
				+ 220 + "x" + 165 + StringUtils.substring(url, url.lastIndexOf("."), url.length());

		System.out.println(extra);
	}
	
}
