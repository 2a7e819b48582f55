<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>系统配置</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<h3>系统配置（版本 ${config.version}）</h3>
<table border="1"><tr><th>ID</th><th>配置项</th><th>取值</th><th>描述</th><th></th></tr>
<c:forEach var="item" items="${config.items}"><tr><form action="put.htm" method="post"><td>${item.configItemId}<input type="hidden" name="id" value="${item.configItemId}"/></td>
<td><input type="text" name="key" value="<c:out value="${item.key}"/>"/></td><td><input type="text" name="value" value="<c:out value="${item.value}"/>" size="50"/></td>
<td><input type="text" name="description" value="<c:out value="${item.description}"/>"/></td>
<td><input type="submit" value="修改"/> <a href="remove.htm?id=${item.configItemId}" onclick="return confirm('删除此配置项？')">删除</a></td></form></tr></c:forEach>
<tr><form action="put.htm" method="post"><td>新配置项<input type="hidden" name="id" value=""/></td><td><input type="text" name="key"/></td>
<td><input type="text" name="value" size="50"/></td><td><input type="text" name="description"/></td><td><input type="submit" value="添加"/></td></form></tr>
</table>
</body></html>
