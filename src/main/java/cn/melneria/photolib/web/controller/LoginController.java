/*
 * Handles sign-in and sign-out through an external ticket check. Login passes the st request
 * parameter to Client.authResult to get a UserInfo, matches it to a local User by account, and
 * either creates that User (for ids authFacade accepts as application users) or refuses accounts
 * with no local row. On success the User is stored in the session under __USER__, a log entry is
 * written, and the browser is sent to the group list; logout writes a log entry and ends the
 * session.
 */
package cn.melneria.photolib.web.controller;

import cn.melneria.auth.AuthFacade;
import cn.melneria.photolib.entity.Log;
import cn.melneria.photolib.entity.User;
import cn.melneria.photolib.service.AuthService;
import cn.melneria.photolib.service.LogService;
import cn.melneria.security2.authentication.Client;
import cn.melneria.security2.authentication.UserInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class LoginController extends AbstractController {

    @Autowired
    private AuthFacade authFacade;
    @Autowired
    private AuthService authService;
    @Autowired
    private LogService logService;

    @RequestMapping("/login/login.htm")
    public String login(HttpServletRequest request, ModelMap model) throws Exception {
        String st = request.getParameter("st");
        UserInfo userInfo = Client.authResult(st);
        if (userInfo == null) {
            return null;
        }

        User user = authService.findUserByAccount(userInfo.getAccount());
        // Application users with no local row get one built from the ticket's id and account.
        // Anyone else gets in only if a local row already exists; otherwise the message is set and
        // no view name is returned.
        if (authFacade.isApplicationUser(userInfo.getId())) {
            if (user == null) {
                user = new User();
                user.setUserId(userInfo.getId());
                user.setAccount(userInfo.getAccount());
                authService.createUser(user);
            }
        } else {
            if (user == null) {
                model.addAttribute("message", "你没有本系统的权限");
                return null;
            }
        }

        HttpSession session = request.getSession();
        // The interval is in seconds, so an idle session expires after one hour.
        session.setMaxInactiveInterval(3600);
        session.setAttribute("__USER__", user);

        Log log = prepareLog(user.toString());
        logService.createLog(log);
        return "redirect:../group/list.htm";
    }

    @RequestMapping("/login/logout.htm")
    public String logout(HttpServletRequest request) {
        User user = getCurrentUser();
        Log log = prepareLog(user.toString());
        logService.createLog(log);
        // Invalidating drops the __USER__ attribute set at login, so later requests no longer
        // carry this user.
        request.getSession().invalidate();
        return "redirect:login.htm";
    }
}
