/*
 * Serves the web pages for listing, deleting and editing Type records, handing storage to
 * TypeService and writing an entry through LogService after each delete, create or update. The GET
 * edit handler puts a Type under the "command" key for the form. The POST handler on the same URL
 * chooses create or update from the submitted id. Delete and save both redirect back to list.htm.
 */
package cn.melneria.photolib.web.controller;

import cn.melneria.photolib.entity.Log;
import cn.melneria.photolib.entity.Type;
import cn.melneria.photolib.service.LogService;
import cn.melneria.photolib.service.TypeService;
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
public class TypeController extends AbstractController {
    
    @Autowired
    TypeService typeService;
    
    @Autowired LogService logService;

    @RequestMapping("/type/list.htm")
    public void list(ModelMap model) throws Exception {
        // With a void return, Spring derives the view name from the request path, so this renders
        // type/list.
        model.addAttribute("typeList", typeService.findAllType());
    }
    
    @RequestMapping("/type/delete.htm")
    public String delete(@RequestParam("id") String id) {
        // NumberUtils.toLong yields 0 for a missing or non-numeric id; the removal and log steps
        // run only when the lookup returns a Type.
        Type type = Type.getById(NumberUtils.toLong(id, 0));
        if (type != null) {
            typeService.removeType(type);
            Log log = prepareLog(type.toString());
            logService.createLog(log);
        }
        return "redirect:list.htm";
    }
    
    @RequestMapping(value = "/type/edittype.htm", method = RequestMethod.GET)
    protected ModelAndView editType(
            @RequestParam(value = "id", required = false) String id)
            throws Exception {
        ModelMap modelMap = new ModelMap();
        // When the id is blank, this empty Type stays as the form's backing object, so the form
        // opens for creation.
        Type type = new Type();
        if (StringUtils.isNotBlank(id)) {
            LOG.debug("{}", "修改类型");
            long tid = NumberUtils.toLong(id, 0);
            type = Type.getById(tid);
        } else {
            LOG.debug("{}", "创建类型");
        }
        modelMap.put("command", type);
        return new ModelAndView("type/edittype", modelMap);
    }

    @RequestMapping(value = "/type/edittype.htm", method = RequestMethod.POST)
    public String saveType(@ModelAttribute Type command, HttpServletRequest request) {
        // The id is read from the raw request parameter, not the bound command; 0 (absent or
        // unparsable, e.g. "abc") selects create, and any other value selects update.
        long tid = NumberUtils.toLong(request.getParameter("id"), 0);
        String action = null;
        if (tid != 0) {
            action = "edit";
            LOG.debug("editType - {}", JSON.toJSONString(command));
            // The parsed id is copied onto the command so the update targets that record.
            command.setTypeId(tid);
            typeService.updateType(command);
        } else {
            action = "create";
            LOG.debug("createType - {}", JSON.toJSONString(command));
            typeService.createType(command);
        }
        // The action label records which branch ran alongside the command's text.
        Log log = prepareLog(action, command.toString());
        logService.createLog(log);
        return "redirect:list.htm";
    }
    
}
