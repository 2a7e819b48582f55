<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>标题管理</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<h3>标签标题（模板 <c:out value="${template_name}"/>）</h3>
<form action="list.htm" method="get">标签 <input type="text" name="tagValue" value="<c:out value="${param.tagValue}"/>"/> <input type="submit" value="查找"/> <a href="list.htm">全部</a></form>
<%-- 按标签查找时只有一条 extra --%>
<% if (request.getAttribute("extra") != null) request.setAttribute("extraList", java.util.Collections.singletonList(request.getAttribute("extra"))); %>
<table border="1"><tr><th>ID</th><th>标签</th><th>标题</th><th></th></tr>
<c:forEach var="e" items="${extraList}"><tr><form action="edit.htm" method="post"><td>${e.extraFunctionId}<input type="hidden" name="id" value="${e.extraFunctionId}"/></td>
<td><input type="text" name="tagValue" value="<c:out value="${e.tagValue}"/>"/></td><td><input type="text" name="title" value="<c:out value="${e.title}"/>" size="50"/></td>
<td><input type="submit" value="修改"/> <a href="remove.htm?id=${e.extraFunctionId}" onclick="return confirm('删除？')">删除</a></td></form></tr></c:forEach>
<tr><form action="edit.htm" method="post"><td>新标题<input type="hidden" name="id" value=""/></td><td><input type="text" name="tagValue"/></td>
<td><input type="text" name="title" size="50"/>（空则同标签）</td><td><input type="submit" value="添加"/></td></form></tr>
</table>
</body></html>
