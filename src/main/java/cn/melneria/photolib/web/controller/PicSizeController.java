/*
 * Spring MVC handlers list, delete, create and edit picture-size records, then redirect back to
 * the list after each change. The list, delete and save handlers first check that the current user
 * holds TEMPLATE_ADMIN on the root category. Delete and save then write an audit entry through
 * prepareLog and logService.
 */
package cn.melneria.photolib.web.controller;

import cn.melneria.auth.Function;
import cn.melneria.photolib.entity.Log;
import cn.melneria.photolib.entity.PicSize;
import cn.melneria.photolib.exception.AppException;
import cn.melneria.photolib.service.CategoryService;
import cn.melneria.photolib.service.LogService;
import cn.melneria.photolib.service.PicSizeService;
import cn.melneria.photolib.util.Pager;
import cn.melneria.photolib.util.StringUtils;

import com.alibaba.fastjson.JSON;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class PicSizeController extends AbstractController {
    /**
     * categoryService is used here only to find the root category whose id the permission checks
     * take.
     */
    @Autowired
    CategoryService categoryService;
    @Autowired
    PicSizeService picSizeService;
    @Autowired
    LogService logService;

    @RequestMapping("/picsize/list.htm")
    public void list(@RequestParam(value = "pageNo", required = false) String pageNo, ModelMap model) throws Exception {
        authFacade.checkRight(categoryService.loadRootCategory().getCategoryId(), Function.TEMPLATE_ADMIN, getCurrentUser().getUserId());

        // A missing or non-numeric pageNo such as "abc" falls back to page 1, and each page holds
        // 50 records.
        int pg = NumberUtils.toInt(pageNo, 1);
        Pager<PicSize> pager = picSizeService.pagerPicSize(pg, 50);
        pager.setPageNo(pg);
        model.addAttribute("page", pager);
        model.addAttribute("picSizeList", pager.getPage(pg, PicSize.class));
    }

    @RequestMapping("/picsize/delete.htm")
    public String delete(@RequestParam("id") String id) {
        authFacade.checkRight(categoryService.loadRootCategory().getCategoryId(), Function.TEMPLATE_ADMIN, getCurrentUser().getUserId());
        // A non-numeric id becomes 0. When no record is found, nothing is removed and no log is
        // written, but the handler still redirects.
        PicSize picSize = PicSize.getById(NumberUtils.toLong(id, 0));
        if (picSize != null) {
            picSizeService.removePicSize(picSize);
            // The log text comes from the in-memory object after removal, so it still describes
            // the deleted record.
            Log log = prepareLog(picSize.toString());
            logService.createLog(log);
        }
        return "redirect:list.htm";
    }

    @RequestMapping(value = "/picsize/editpicsize.htm", method = RequestMethod.GET)
    protected ModelAndView editPicSize(@RequestParam(value = "id", required = false) String id) throws Exception {
        ModelMap modelMap = new ModelMap();
        PicSize picSize = new PicSize();
        // A blank id means a new form backed by an empty PicSize, while a non-numeric id is looked
        // up as 0.
        if (StringUtils.isNotBlank(id)) {
            LOG.debug("{}", "修改外加尺寸");
            long pid = NumberUtils.toLong(id, 0);
            picSize = PicSize.getById(pid);
        } else {
            LOG.debug("{}", "创建外加尺寸");
        }
        // The "command" key is the name the form view binds its fields to.
        modelMap.put("command", picSize);
        return new ModelAndView("picsize/editpicsize", modelMap);
    }

    @RequestMapping(value = "/picsize/editpicsize.htm", method = RequestMethod.POST)
    public String savePicSize(@ModelAttribute PicSize command, HttpServletRequest request) {
        authFacade.checkRight(categoryService.loadRootCategory().getCategoryId(), Function.TEMPLATE_ADMIN, getCurrentUser().getUserId());
        // The edit-or-create choice comes from the raw "id" request parameter, not from the bound
        // command; a missing or non-numeric id gives 0 and so a create.
        long pid = NumberUtils.toLong(request.getParameter("id"), 0);
        long uId = getCurrentUser().getUserId();
        String action = null;
        if (pid != 0) {
            action = "edit";
            LOG.debug("editPicSize - {}", JSON.toJSONString(command));
            PicSize oldPicSize = PicSize.getById(pid);
            if (oldPicSize == null) {
                throw new AppException("此外加尺寸不存在：" + pid);
            }
            // Only name, height and width are copied onto the stored record, so its other fields
            // keep their saved values.
            oldPicSize.setName(command.getName());
            oldPicSize.setHeight(command.getHeight());
            oldPicSize.setWidth(command.getWidth());
            // Reassigning command makes the update call and the log below use the merged stored
            // record rather than the form data.
            command = oldPicSize;
            command.setUpdateBy(uId);
            picSizeService.updatePicSize(command);
        } else {
            action = "create";
            LOG.debug("createPicSize - {}", JSON.toJSONString(command));
            // A new record gets the current user as both creator and last updater.
            command.setCreateBy(uId);
            command.setUpdateBy(uId);
            picSizeService.createPicSize(command);
        }

        Log log = prepareLog(action, command.toString());
        logService.createLog(log);

        return "redirect:list.htm";
    }

}
