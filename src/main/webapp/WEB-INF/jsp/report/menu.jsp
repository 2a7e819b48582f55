<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<p><a href="group.htm">分类图集统计</a> | <a href="pv.htm">分类流量统计</a> | <a href="workload.htm">编辑工作量</a> | <a href="tag.htm">标签图片统计</a></p>
