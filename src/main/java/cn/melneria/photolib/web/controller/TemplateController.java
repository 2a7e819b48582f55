/*
 * Admin pages for templates and the picture sizes linked to them: list, show, create or edit,
 * delete, and add or remove a template's picture-size links. Every handler checks the
 * TEMPLATE_ADMIN right on id 1 for the current user before changing anything. Changes to a
 * template itself are logged through LogService after the service call, while picture-size link
 * changes are not logged. Write handlers answer with redirects back to the list or to the
 * template's show page.
 */
package cn.melneria.photolib.web.controller;

import cn.melneria.auth.Function;
import cn.melneria.photolib.entity.Log;
import cn.melneria.photolib.entity.PicSize;
import cn.melneria.photolib.entity.Template;
import cn.melneria.photolib.entity.TemplatePicSize;
import cn.melneria.photolib.service.LogService;
import cn.melneria.photolib.service.TemplatePicSizeService;
import cn.melneria.photolib.service.TemplateService;
import cn.melneria.photolib.util.StringUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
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
 * 管理模板
 */
@Controller
public class TemplateController extends AbstractController {

    /**
     * templateService handles templates and the picture-size catalogue, templatePicSizeService the
     * template-to-size link rows, and logService stores audit entries.
     */
    @Autowired TemplateService templateService;
    @Autowired TemplatePicSizeService templatePicSizeService;

    @Autowired LogService logService;

    @RequestMapping("/template/list.htm")
    public void list(ModelMap model) throws Exception {
        // check permission of user
        authFacade.checkRight(1L, Function.TEMPLATE_ADMIN, getCurrentUser().getUserId());
        model.addAttribute(templateService.findAllTemplate());
    }

    @RequestMapping("/template/delete.htm")
    public String delete(@RequestParam("id") int id) throws Exception {
        // check permission of user
        authFacade.checkRight(1L, Function.TEMPLATE_ADMIN, getCurrentUser().getUserId());
        Template template = Template.getById(id);

        // The log entry is built from the template's text before removal, so it captures what was
        // deleted. It is saved only after removeTemplate returns.
        Log log = prepareLog(template.toString());
        templateService.removeTemplate(template);
        logService.createLog(log);
        return "redirect:list.htm";
    }

    @RequestMapping("/template/show.htm")
    public void show(@RequestParam("id") int id, ModelMap model) throws Exception {
        // check permission of user
        authFacade.checkRight(1L, Function.TEMPLATE_ADMIN, getCurrentUser().getUserId());
        Template template = Template.getById(id);
        // The complete picture-size catalogue is sent with the template, so the page can offer
        // sizes beyond those already linked.
        List<PicSize> picSizes = templateService.findAllPicSize();

        model.addAttribute("template", template);
        model.addAttribute("picSizeList", picSizes);
    }

    @RequestMapping(value = "/template/edittemplate.htm", method = RequestMethod.GET)
    protected ModelAndView editTemplate(@RequestParam(value = "id", required = false) String id) throws Exception {
        // check permission of user
        authFacade.checkRight(1L, Function.TEMPLATE_ADMIN, getCurrentUser().getUserId());
        ModelMap modelMap = new ModelMap();
        Template template = null;
        // A non-blank id loads that template, and a non-numeric id becomes 0 and is looked up as
        // id 0. A blank id binds a new empty Template.
        if (StringUtils.isNotBlank(id)) {
            LOG.debug("{}", "修改模板");

            long tid = NumberUtils.toLong(id, 0);
            template = Template.getById(tid);

        }
        else {
            LOG.debug("{}", "新增模板");
            template = new Template();
        }
        // Stored under "command", the model name the form binds to.
        modelMap.put("command", template);
        return new ModelAndView("template/edittemplate", modelMap);
    }

    @RequestMapping(value = "/template/edittemplate.htm", method = RequestMethod.POST)
    public String saveTemplate(@ModelAttribute Template command, BindingResult result,
            HttpServletRequest request) {
        // check permission of user
        authFacade.checkRight(1L, Function.TEMPLATE_ADMIN, getCurrentUser().getUserId());
        String action = null;
        // The id comes from the raw request parameter, not the bound object. A nonzero id updates
        // with that id forced onto command, and a missing or non-numeric id (0) creates a new
        // template.
        long tId = NumberUtils.toLong(request.getParameter("id"), 0);
        if (tId != 0) {
            action = "edit";
            command.setTemplateId(tId);
            templateService.updateTemplate(command);
        }
        else {
            action = "create";
            templateService.createTemplate(command);
        }
        //execute log operation 
        Log log = prepareLog(action, command.toString());
        logService.createLog(log);
        return "redirect:list.htm";
    }

    @RequestMapping("/template/update_picsize.htm")
    public String addPicSize(@RequestParam("templateId") String templateId,
            @RequestParam("picSizeId") String picSizeId) {
        // Ids are parsed before the permission check, and a missing or non-numeric value becomes
        // 0.
        long template_id = NumberUtils.toLong(templateId, 0);
        long picSize_id = NumberUtils.toLong(picSizeId, 0);
        // check permission of user
        authFacade.checkRight(1L, Function.TEMPLATE_ADMIN, getCurrentUser().getUserId());
        // A 0 for either id skips the change but still redirects.
        if (template_id != 0 && picSize_id != 0) {
            // 判断该Template是否已存在此 picsize
            Template template = Template.getById(template_id);
            PicSize picSize = PicSize.getById(picSize_id);
            // Duplicate guard: a link row is created only when the template's sizes do not already
            // contain this one, which depends on PicSize equality.
            if (!template.getPicSizes().contains(picSize)) {
                TemplatePicSize templatePicSize = new TemplatePicSize();
                templatePicSize.setPicSizeId(picSize_id);
                templatePicSize.setTemplateId(template_id);
                templatePicSizeService.createTemplatePicSize(templatePicSize);
            }
        }
        // With a bad templateId the redirect goes to show.htm?id=0.
        return "redirect:show.htm?id=" + template_id;
    }

    @RequestMapping("/template/delete_picsize.htm")
    public String deletePicSize(@RequestParam("tid") String tid, @RequestParam("pid") String pid) {
        long templateId = NumberUtils.toLong(tid, 0);
        long picSizeId = NumberUtils.toLong(pid, 0);
        // check permission of user
        authFacade.checkRight(1L, Function.TEMPLATE_ADMIN, getCurrentUser().getUserId());
        // Both ids must parse to nonzero values before the link is removed.
        if (templateId != 0 && picSizeId != 0) {
            templatePicSizeService.removeTemplatePicSize(templateId, picSizeId);
        }
        return "redirect:show.htm?id=" + templateId;
    }
}
