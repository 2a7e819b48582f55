/*
 * Serves the photo library's report pages and two Excel exports. The pages cover group and
 * page-view counters per category, per-editor workload counts and detail listings, and tag photo
 * counts. Every handler first checks the current user's right on the root category: LOG_QUERY for
 * the group report and REPORT_QUERY for the rest. Handlers returning void only fill the ModelMap
 * and leave the view to Spring's request-to-view-name translation. The export handlers instead
 * stream a jxl workbook straight into the response. Date filters arrive as yyyy-MM-dd strings and
 * are widened to whole days before reaching the gallery service.
 */
package cn.melneria.photolib.web.controller;

import cn.melneria.auth.Function;
import cn.melneria.photolib.entity.Category;
import cn.melneria.photolib.entity.Config;
import cn.melneria.photolib.entity.Group;
import cn.melneria.photolib.entity.User;
import cn.melneria.photolib.service.CategoryService;
import cn.melneria.photolib.service.GaleryService;
import cn.melneria.photolib.service.UserService;
import cn.melneria.photolib.util.Pager;
import cn.melneria.photolib.util.StringUtils;
import cn.melneria.security2.authentication.Client;
import cn.melneria.security2.authentication.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 报表相关的类
 */
@Controller
public class ReportController extends AbstractController {

    /**
     * Injected services: categoryService supplies the root category used by every permission check
     * and the category counters, galeryService the group and tag queries, and userService the
     * editor list.
     */
    @Autowired CategoryService categoryService;
    @Autowired GaleryService galeryService;
    @Autowired UserService userService;

    @RequestMapping("/report/group.htm")
    public void group(@RequestParam(value = "id", required = false) String id, ModelMap model) {
        User user = getCurrentUser();
        // check permission of user
        authFacade.checkRight(categoryService.loadRootCategory().getCategoryId(), Function.LOG_QUERY, user.getUserId());

        // A missing or non-numeric id falls back to category 1, so id="abc" reports on category 1.
        long cateId = NumberUtils.toLong(id, 1);
        Category cate = Category.getById(cateId);
        HashMap<String, Long> map = new HashMap<String, Long>();

        // The parent and each direct child all write into the same map, with the key layout set by
        // report4CategoryMapHandle. Grandchildren are not visited.
        categoryService.report4CategoryMapHandle(map, cateId);
        for (Category child : cate.getChildren()) {
            long childId = child.getCategoryId();
            categoryService.report4CategoryMapHandle(map, childId);
        }

        model.addAttribute(cate);
        model.addAttribute("map", map);
    }

    @RequestMapping("/report/pv.htm")
    public void pv(@RequestParam(value = "id", required = false) String id, ModelMap model) {
        User user = getCurrentUser();
        // check permission of user
        authFacade.checkRight(categoryService.loadRootCategory().getCategoryId(), Function.REPORT_QUERY,
            user.getUserId());

        long cateId = NumberUtils.toLong(id, 1);
        Category cate = Category.getById(NumberUtils.toInt(id, 1));
        HashMap<String, Long> map = new HashMap<String, Long>();

        // Same pattern as the group report: the parent first, then each direct child, all sharing
        // one map.
        categoryService.report4CounterMapHandle(map, cateId);
        for (Category category : cate.getChildren()) {
            categoryService.report4CounterMapHandle(map, category.getCategoryId());
        }

        model.addAttribute(cate);
        model.addAttribute("map", map);
    }

    // 编辑工作量统计功能
    @RequestMapping("/report/workload.htm")
    public void workload(@RequestParam(value = "timeFrom", required = false) String timeFrom,
            @RequestParam(value = "timeTo", required = false) String timeTo,
            @RequestParam(value = "userInfoId", required = false) String userInfoId, 
            ModelMap model) throws Exception {
        // check permission of user
        authFacade.checkRight(categoryService.loadRootCategory().getCategoryId(), Function.REPORT_QUERY,
            getCurrentUser().getUserId());

        // Stays null when no single editor was chosen, which makes the counts below cover every
        // editor.
        UserInfo userInfo = null;

        // Both a missing and an empty userInfoId mean all editors. An id the auth client cannot
        // resolve aborts the request with a runtime error.
        if (!"".equals(userInfoId) && userInfoId != null) {
            userInfo = Client.getUser(userInfoId);
            if (userInfo == null) {
                throw new RuntimeException("不存在此用户");
            }
        }

        // The editor list is loaded even for a single-editor query, because it is always passed to
        // the view as userList.
        List<String> userIds = userService.findAllUserIds(); // 所有编辑
        List<UserInfo> userList = userService.getUserInfos(userIds);

        // Inputs are yyyy-MM-dd. Appending a clock time turns a start day D into D 00:00:00 and an
        // end day D into D 23:59:59, so both end days are fully included. A badly formed date
        // throws ParseException out of the handler.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        HashMap<String, Long> map = new HashMap<String, Long>();

        Date from = null;
        Date to = null;
        if (StringUtils.isNotBlank(timeFrom)) {
            from = sdf.parse(timeFrom + " 00:00:00");
        }
        if (StringUtils.isNotBlank(timeTo)) {
            to = sdf.parse(timeTo + " 23:59:59");
        }

        // Counts are computed only when both ends of the range are given. With either end blank
        // the map stays empty.
        if (StringUtils.isNotBlank(timeFrom) && StringUtils.isNotBlank(timeTo)) {
            if (userInfo != null) {
                // Four counts are stored per editor, keyed by the editor id plus a suffix: the
                // bare id for status "0", id+"publish" for "1", id+"lock" for "-1" and id+"all"
                // for a null status. For example, editor 42 yields the keys 42, 42publish, 42lock
                // and 42all.
                map.put(userInfo.getId() + "", galeryService.getGroupCountByUser(from, to, userInfo.getId(), "0"));
                map.put(
                    userInfo.getId() + "publish",
                    galeryService.getGroupCountByUser(from, to, userInfo.getId(), "1"));
                map.put(
                    userInfo.getId() + "lock",
                    galeryService.getGroupCountByUser(from, to, userInfo.getId(), "-1"));
                map.put(userInfo.getId() + "all", galeryService.getGroupCountByUser(from, to, userInfo.getId(), null));
            }
            else {
                // Null entries from getUserInfos are skipped, so one unresolved id does not stop
                // the whole report.
                for (UserInfo user : userList) {
                    if (user != null) {
                        map.put(user.getId() + "", galeryService.getGroupCountByUser(from, to, user.getId(), "0"));
                        map.put(
                            user.getId() + "publish", galeryService.getGroupCountByUser(from, to, user.getId(), "1"));
                        map.put(
                            user.getId() + "lock", galeryService.getGroupCountByUser(from, to, user.getId(), "-1"));
                        map.put(user.getId() + "all", galeryService.getGroupCountByUser(from, to, user.getId(), null));
                    }
                }
            }
        }

        // The raw date strings are echoed back instead of the parsed dates, so the form shows what
        // was typed.
        model.addAttribute("userList", userList);
        model.addAttribute("from", timeFrom);
        model.addAttribute("to", timeTo);
        model.addAttribute("map", map);
        model.addAttribute("userInfo", userInfo);
        model.addAttribute("userInfoId", userInfoId);
    }

    @RequestMapping("/report/workdetail.htm")
    public void workdetail(@RequestParam(value = "pageNo", required = false) String pageNo,
            @RequestParam(value = "timeFrom", required = false) String timeFrom,
            @RequestParam(value = "timeTo", required = false) String timeTo,
            @RequestParam(value = "userInfoId", required = false) String userInfoId, 
            ModelMap model) throws Exception {
        // check permission of user
        authFacade.checkRight(categoryService.loadRootCategory().getCategoryId(), Function.REPORT_QUERY,
            getCurrentUser().getUserId());

        // Unlike workload, a single editor is mandatory here: an id that resolves to no user
        // aborts with a runtime error.
        UserInfo userInfo = Client.getUser(userInfoId);
        if (userInfo == null) {
            throw new RuntimeException("不存在此用户");
        }

        //展示所有编辑的下拉列表
        List<String> userIds = userService.findAllUserIds(); // all 编辑
        List<UserInfo> userList = userService.getUserInfos(userIds);

        // The auth-side account is mapped to the photo library's own User record. Both lookups
        // must succeed before any query runs.
        User user = galeryService.findUserByAccount(userInfo.getAccount());
        if (user == null) {
            throw new RuntimeException("不存在此用户");
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Pager<Group> pager = null;
        Date from = null;
        Date to = null;
        // A missing or non-numeric pageNo falls back to page 1.
        int pg = NumberUtils.toInt(pageNo, 1);

        // Either end of the range may be blank, in which case null is passed for that end.
        if (StringUtils.isNotBlank(timeFrom)) {
            from = sdf.parse(timeFrom + " 00:00:00");
        }
        if (StringUtils.isNotBlank(timeTo)) {
            to = sdf.parse(timeTo + " 23:59:59");
        }

        // Pages hold 30 groups each. The page number is set again on the returned pager, and the
        // same number selects the Group list handed to the view.
        pager = galeryService.pagerGroupsByUser(from, to, user, 30, pg);
        pager.setPageNo(pg);

        model.addAttribute("userList", userList);
        model.addAttribute("page", pager);
        model.addAttribute("groupList", pager.getPage(pg, Group.class));
        model.addAttribute("userInfoId", userInfoId);
        model.addAttribute("from", timeFrom);
        model.addAttribute("to", timeTo);
        // Site base address from config record 1, the same domain_name setting the export uses to
        // build group links.
        model.addAttribute("domainName", Config.getById(1L).get("domain_name"));

    }

    // 编辑工作量明细查询功能导出
    @RequestMapping("/report/workdetailexport.htm")
    public void workloadExport(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // check permission of user
        authFacade.checkRight(categoryService.loadRootCategory().getCategoryId(), Function.REPORT_QUERY,
            getCurrentUser().getUserId());
        // Absent parameters default to "", which counts as blank in the date checks below.
        String timeFrom = ServletRequestUtils.getStringParameter(request, "timeFrom", "");
        String timeTo = ServletRequestUtils.getStringParameter(request, "timeTo", "");
        String userInfoId = ServletRequestUtils.getStringParameter(request, "userInfoId", "");

        Date from = null;
        Date to = null;

        // A resolvable userInfoId is a precondition, since its account feeds the user lookup and
        // its name feeds the file name and header.
        UserInfo userInfo = Client.getUser(userInfoId);

        // sdf parses the range bounds, sdf1 stamps the file name with today as yyyyMMdd, and sdf2
        // prints each group's creation day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        if (StringUtils.isNotBlank(timeFrom)) {
            from = sdf.parse(timeFrom + " 00:00:00");
        }
        if (StringUtils.isNotBlank(timeTo)) {
            to = sdf.parse(timeTo + " 23:59:59");
        }

        User user = galeryService.findUserByAccount(userInfo.getAccount());
        if (user == null) {
            throw new RuntimeException("不存在此用户");
        }
        // Unlike workdetail, the export fetches every group in the range without paging.
        List<Group> groups = galeryService.getGroupsByUser(from, to, user);

        // size is reused as the group total in the summary row.
        int size = groups.size();
        Long[] groupIds = new Long[size];
        for (int i = 0; i < size; i++) {
            groupIds[i] = groups.get(i).getGroupId();
        }

        long photoTotalCnt = 0;
        String domainName = Config.getById(1L).get("domain_name");

        // reset() clears any buffered output and headers before the download headers are set. The
        // workbook then streams straight into the response body.
        response.reset();
        response.setCharacterEncoding("GBK");
        response.setContentType("application/vnd.ms-excel");
        // The file name is the editor's display name followed by today's date and _workload.xls.
        String fileName = new String(userInfo.getName().getBytes(), "iso-8859-1") + sdf1.format(new Date())
                + "_workload.xls";
        response.setHeader("Content-Disposition", "attachment; " + "filename=\"" + fileName + "\"");
        // Sheet layout: title at row 0 column 2, editor and range at row 1, totals at row 2,
        // column headers at row 3, and one row per group from row 4 on.
        WritableWorkbook workbook = Workbook.createWorkbook(response.getOutputStream());
        WritableSheet sheet = workbook.createSheet("First Sheet", 0);

        Label label = null;
        int col = 0;
        int row = 0;

        label = new Label(2, 0, "编辑工作量明细查询");
        sheet.addCell(label);

        label = new Label(
            0, 1, "编辑名称:" + userInfo.getName() + "("
                    + userInfo.getAccount()
                    + ")    查询时间：" + timeFrom + " 至 "
                    + timeTo);
        sheet.addCell(label);

        // 表头
        label = new Label(col++, 3, "日期");
        sheet.addCell(label);
        label = new Label(col++, 3, "组图名称");
        sheet.addCell(label);
        label = new Label(col++, 3, "组图链接");
        sheet.addCell(label);
        label = new Label(col++, 3, "图片数量");
        sheet.addCell(label);
        label = new Label(col++, 3, "所属分类");
        sheet.addCell(label);
        label = new Label(col++, 3, "组图状态");
        sheet.addCell(label);

        // Data rows start just below the header row.
        row = 4;

        for (Group g : groups) {
            col = 0;
            label = new Label(col++, row, sdf2.format(g.getCreateAt()));
            sheet.addCell(label);
            label = new Label(col++, row, g.getName());
            sheet.addCell(label);
            // Group link built from the configured domain, e.g. group 15 becomes domain_name +
            // "photo/15.html".
            label = new Label(col++, row, domainName + "photo/" + g.getGroupId() + ".html");
            sheet.addCell(label);
            int photoCnt = g.getPhotoCnt();
            // Photo counts are summed while rows are written, so the total is known only after the
            // loop. This is why the summary row 2 is added last.
            photoTotalCnt += photoCnt;
            label = new Label(col++, row, "" + photoCnt);
            sheet.addCell(label);

            Category category = g.getCategory();
            // Groups without a category get an empty cell.
            label = new Label(col++, row, category == null ? "" : category.getName());
            sheet.addCell(label);

            // Status 1 prints as published (已发), -1 as withheld (暂扣), and any other value as draft
            // (草稿).
            label = new Label(col++, row, g.getStatus() == 1 ? "已发" : (g.getStatus() == -1 ? "暂扣" : "草稿"));
            sheet.addCell(label);

            row = row + 1;
        }
        label = new Label(0, 2, "组图总数:" + size + "    图片总数:" + photoTotalCnt);
        sheet.addCell(label);
        // write() emits the whole workbook to the response stream, and close() must follow to
        // finish it.
        workbook.write();
        workbook.close();
    }

    /**
     * Lists tag photo counts 50 tags per page, restricted to the category ids
     * getCategoryIdsByParent returns for parent 897 and filtered by cntquery and tagValue.
     */
    @RequestMapping("/report/tag.htm")
    public void tag(@RequestParam(value = "tagValue", required = false) String tagValue,
            @RequestParam(value = "pageNo", required = false) String pageNo,
            @RequestParam(value = "cntquery", required = false) String query, 
            ModelMap model) {
        User user = getCurrentUser();
        // check permission of user
        authFacade.checkRight(categoryService.loadRootCategory().getCategoryId(), Function.REPORT_QUERY,
            user.getUserId());

        List<Long> idList = categoryService.getCategoryIdsByParent(897l);
        int pageSize = 50;
        int pg = NumberUtils.toInt(pageNo, 1);
        Pager pager = null;
        List<String> querylist = new ArrayList<String>();
        Map<Long, Map<String, Object>> listMap = null;
        // The pager arrives with the page size applied. The page number is set on it before
        // getQueryListTag reads that page's tag entries from it.
        pager = galeryService.getQueryByTagC(query, tagValue, idList, pageSize);
        pager.setPageNo(pg);
        querylist = galeryService.getQueryListTag(pager);

        // Counts are looked up only for the current page's tags within the same category ids, as a
        // map keyed by a Long id.
        listMap = galeryService.getPhotoCountByTag(querylist, idList);

        model.addAttribute("tagValue", tagValue);
        model.addAttribute("listmap", listMap);
        model.addAttribute("query", query);
        model.addAttribute("pagerMap", pager);
    }

    /**
     * Exports counts for every matching tag without paging, using the same filters as the tag
     * page. Here the filter parameter is named query rather than cntquery.
     */
    @RequestMapping("/report/tagCntexport.htm")
    public void tagCntexport(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // check permission of user
        authFacade.checkRight(categoryService.loadRootCategory().getCategoryId(), Function.REPORT_QUERY,
            getCurrentUser().getUserId());
        String tagValue = ServletRequestUtils.getStringParameter(request, "tagValue", "");
        String query = ServletRequestUtils.getStringParameter(request, "query", "");

        List<Long> idList = categoryService.getCategoryIdsByParent(897l);
        List<String> querylist = new ArrayList<String>();
        Map<Long, Map<String, Object>> listMap = null;
        // getQueryByAllTagC returns the full matching tag list directly, so no pager is involved.
        querylist = galeryService.getQueryByAllTagC(query, tagValue, idList);
        listMap = galeryService.getPhotoCountByTag(querylist, idList);

        // The file name is stamped with the current time in yyyy-MM-dd HH:mm:ss, including its
        // space and colons.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        response.reset();
        response.setCharacterEncoding("GBK");
        response.setContentType("application/vnd.ms-excel");
        // A blank tag filter is labelled 全部标签 (all tags) in both the file name and the sheet
        // header.
        if (StringUtils.isBlank(tagValue)) {
            tagValue = "全部标签";
        }
        String fileName = new String(tagValue.getBytes(), "iso-8859-1") + sdf.format(new Date()) + "_count.xls";
        response.setHeader("Content-Disposition", "attachment; " + "filename=\"" + fileName + "\"");
        WritableWorkbook workbook = Workbook.createWorkbook(response.getOutputStream());
        WritableSheet sheet = workbook.createSheet("First Sheet", 0);

        Label label = null;
        int col = 0;
        int row = 0;

        label = new Label(2, 0, "标签图片数量统计");
        sheet.addCell(label);

        label = new Label(0, 1, "标签名称:" + tagValue);
        sheet.addCell(label);

        // 表头
        label = new Label(col++, 3, "编号");
        sheet.addCell(label);
        label = new Label(col++, 3, "标签名称");
        sheet.addCell(label);
        label = new Label(col++, 3, "标签URL");
        sheet.addCell(label);
        label = new Label(col++, 3, "草稿图片数量");
        sheet.addCell(label);
        label = new Label(col++, 3, "暂扣图片数量");
        sheet.addCell(label);
        label = new Label(col++, 3, "发布图片数量");
        sheet.addCell(label);
        label = new Label(col++, 3, "图片总数量");
        sheet.addCell(label);

        // When the service returns null, only the title and header rows are written.
        if (listMap != null) {
            row = 4;
            Iterator<Map.Entry<Long, Map<String, Object>>> itera = listMap.entrySet().iterator();
            Map.Entry<Long, Map<String, Object>> e = null;
            while (itera.hasNext()) {
                e = itera.next();
                col = 0;
                // Each entry becomes one row: the key as the number column and also as the id in
                // the tag URL.
                label = new Label(col++, row, e.getKey() + "");
                sheet.addCell(label);
                label = new Label(col++, row, (String) e.getValue().get("tagName"));
                sheet.addCell(label);
                label = new Label(col++, row, "http://photo.site.example/plist/" + e.getKey() + ".html");
                sheet.addCell(label);
                // ccnt, dcnt, pcnt and acnt fill the draft, withheld, published and total columns
                // in that order. A missing key prints as the text null.
                label = new Label(col++, row, e.getValue().get("ccnt") + "");
                sheet.addCell(label);
                label = new Label(col++, row, e.getValue().get("dcnt") + "");
                sheet.addCell(label);
                label = new Label(col++, row, e.getValue().get("pcnt") + "");
                sheet.addCell(label);
                label = new Label(col++, row, e.getValue().get("acnt") + "");
                sheet.addCell(label);
                row = row + 1;
            }
        }
        // As in the workload export, write() followed by close() produces the file.
        workbook.write();
        workbook.close();
    }

}
