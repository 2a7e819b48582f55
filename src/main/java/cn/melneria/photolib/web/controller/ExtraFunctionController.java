/*
 * Manages ExtraFunction entries keyed by a tag value, and every handler requires the TITLE_ADMIN
 * right. The list page shows either the single entry matching a given tag or all entries, plus the
 * template_name value from config 1. Saving passes the whole request parameter map to
 * GaleryService for both create and edit, and a blank id marks a create. Only creates are checked
 * for a duplicate tag. Saves write an audit Log, but removal writes none.
 */
package cn.melneria.photolib.web.controller;

import cn.melneria.auth.Function;
import cn.melneria.photolib.entity.Config;
import cn.melneria.photolib.entity.ExtraFunction;
import cn.melneria.photolib.entity.Log;
import cn.melneria.photolib.service.GaleryService;
import cn.melneria.photolib.service.LogService;
import cn.melneria.photolib.util.StringUtils;

import javax.servlet.http.HttpServletRequest;

import org.gelivable.web.EnvUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * 系统配置_新鲜事标题_额外功能
 *
 */
 @Controller
 public class ExtraFunctionController extends AbstractController{

 @Autowired
 private GaleryService galeryService;
  @Autowired
  LogService logService;

  @RequestMapping("/title/list.htm")
  public ModelAndView list(@RequestParam(value="tagValue",required=false) String tagValue, ModelMap model){
    authFacade.checkRight(1, Function.TITLE_ADMIN, getCurrentUser().getUserId());
    Config config = Config.getById(1);
    // A non-blank tag puts a single "extra" in the model, which is null when nothing matches.
    // Otherwise the model gets "extraList" with every entry, so the view must handle both forms.
    if( StringUtils.isNotBlank(tagValue) ){
      ExtraFunction extra = galeryService.searchExtra(tagValue);
      model.addAttribute("extra", extra);
    }else{
      model.addAttribute("extraList", galeryService.getAllExtra() );
    }
    model.addAttribute("template_name", config.get("template_name"));
    return new ModelAndView("title/list", model);
  }

  @RequestMapping("/title/edit.htm")
  public String saveTitle(HttpServletRequest request){
    authFacade.checkRight(1, Function.TITLE_ADMIN, getCurrentUser().getUserId());
    Log log = null;
    String tagValue = request.getParameter("tagValue");
    String title = request.getParameter("title");
    String extra_id = request.getParameter("id");
    // A blank tag only sets the notice. Nothing is saved or logged, and control falls through to
    // the redirect.
    if( StringUtils.isBlank(tagValue) ){
      EnvUtils.getEnv().getRequest().getSession().setAttribute("flash_notice", "标签取值不能为空");
    }
    else{

      // 检查是否有相同标签?
      if( StringUtils.isBlank(extra_id) ){
        // An existing tag blocks a new entry. Edits skip this check, so an edit can change its tag
        // to one that is already in use.
        if( galeryService.searchExtra(tagValue)!=null ){ //添加时相同标签
          EnvUtils.getEnv().getRequest().getSession().setAttribute("flash_notice", "已经存在同名标签项！ ");
          return "redirect:list.htm";
        }

        galeryService.saveExtraFunction(request.getParameterMap());
        // When no title is given, the tag is logged twice, e.g. "vip -- vip".
        if( StringUtils.isBlank(title) ){
          log = prepareLog("create", tagValue + " -- " + tagValue);
        } else{
          log = prepareLog("create", tagValue + " -- " + title );
        }
      }else{
        galeryService.saveExtraFunction(request.getParameterMap());
        // The title is joined as is here, so a missing title parameter is logged as "vip -- null".
        log = prepareLog("edit", tagValue + " -- " + title);
      }
      logService.createLog(log);
    }


    return "redirect:list.htm";

  }

  @RequestMapping("/title/remove.htm")
  public String remove(@RequestParam("id") long id){
    authFacade.checkRight(1, Function.TITLE_ADMIN, getCurrentUser().getUserId());
    // Unlike saveTitle, this handler writes no audit Log for the removal.
    galeryService.removeExtra(id);
    return "redirect:list.htm";
  }


}
