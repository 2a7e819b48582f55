/*
 * Serves a readiness probe that counts rows in phl_photo through GeliDao. The resulting status
 * code goes to the /util/readiness_probe view as the request attribute code.
 */
package cn.melneria.photolib.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.gelivable.dao.GeliDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 就绪探针：phl_photo 表有数据时返回 200，否则返回 503
 */

@Controller
@RequestMapping("/_probe")
public class ReadinessController {
    @Autowired
    private GeliDao geliDao;

    @RequestMapping("/readiness.probe")
    public String main(HttpServletRequest request, HttpServletResponse response) {
        try {
            String sql = "select count(0) from phl_photo";
            // The count is run with an empty argument array, since the query has no placeholders.
            int count = geliDao.count(sql, new Object[0]);
            if (count > 0) {
                request.setAttribute("code", 200);
                System.out.println("美女图库系统已经启动完成！");
            } else {
                request.setAttribute("code", 503);
                System.out.println("美女图库系统获取数据异常！");
            }
        }catch (Exception e){
            request.setAttribute("code", 503);
            e.printStackTrace();
        }
        // The same view is returned in every case; only the code attribute differs.
        return "/util/readiness_probe";
    }
}
