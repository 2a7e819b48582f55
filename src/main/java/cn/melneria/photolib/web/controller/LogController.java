/*
 * Serves /log/list.htm, a paged and filtered view of log entries. It first checks that the current
 * user holds the log-query right on the root category. It then turns the optional day strings into
 * a whole-day time range and asks LogService for one page of 25 entries, filtered by user and
 * action. Finally it fills the model for the log/list view with that page, the full user list and
 * the submitted filters.
 */
package cn.melneria.photolib.web.controller;

import cn.melneria.auth.Function;
import cn.melneria.photolib.entity.Log;
import cn.melneria.photolib.entity.User;
import cn.melneria.photolib.service.CategoryService;
import cn.melneria.photolib.service.LogService;
import cn.melneria.photolib.service.UserService;
import cn.melneria.photolib.util.Pager;
import cn.melneria.photolib.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LogController extends AbstractController{
	@Autowired
	private LogService logService;
	@Autowired
	private CategoryService categoryService;
	@Autowired
	private UserService userService;
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping("/log/list.htm")
	public ModelAndView list(
			@RequestParam(value = "pageNo", required = false) String pageNo,
			@RequestParam(value="timeFrom",required=false) String timeFrom,
			@RequestParam(value="timeTo",required=false) String timeTo,
			@RequestParam(value="user",required=false) String userId,
			@RequestParam(value="action",required=false) String action,
			ModelMap model) throws Exception {
		// A missing or non-numeric pageNo falls back to page 1.
		int pg = NumberUtils.toInt(pageNo,1);
		User currentUser = getCurrentUser();
		// The right is checked on the root category, so log access is one site-wide permission,
		// and the check comes before any query.
		authFacade.checkRight(categoryService.loadRootCategory().getCategoryId(),
		 Function.LOG_QUERY, currentUser.getUserId());
		Date from=null;
		Date to =null;
		// toLong gives 0 for a missing or non-numeric id, and that 0 is passed to User.getById.
		User user = User.getById(NumberUtils.toLong(userId));
		// Only a day is expected; the appended times widen it to a full day, so both end days are
		// included. A malformed date makes parse throw, and the exception leaves the method.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (StringUtils.isNotBlank(timeFrom)) {
			from = sdf.parse(timeFrom+" 00:00:00");
		}
		if (StringUtils.isNotBlank(timeTo)) {
			to = sdf.parse(timeTo+" 23:59:59");
		}
		Pager<Log> pager;
		// A blank action such as "  " becomes null, so no action filter is applied.
		if(StringUtils.isNotBlank(action) ){
			pager = logService.pagerLog(from, to, user,action,null,null,null,null,25,pg);
		}else{
			pager = logService.pagerLog(from, to, user,null,null,null,null,null,25,pg);
		}
		pager.setPageNo(pg);
		model.addAttribute("userList", userService.findAllUsers());
		model.addAttribute("page",pager);
		model.addAttribute("logList", pager.getPage(pg,Log.class));
		model.addAttribute("action",action);
		model.addAttribute("user",user);
		// The raw filter strings are echoed back so the form keeps what was typed.
		model.addAttribute("from",timeFrom);
		model.addAttribute("to", timeTo);
		return new ModelAndView("log/list",model);
	}
}
