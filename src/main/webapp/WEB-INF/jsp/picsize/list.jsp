<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>图片尺寸</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<p><a href="editpicsize.htm">新增尺寸</a></p>
<table border="1"><tr><th>ID</th><th>名称</th><th>宽</th><th>高</th><th></th></tr>
<c:forEach var="size" items="${picSizeList}"><tr><td>${size.picSizeId}</td><td><c:out value="${size.name}"/></td><td>${size.width}</td><td>${size.height}</td>
<td><a href="editpicsize.htm?id=${size.picSizeId}">修改</a> <a href="delete.htm?id=${size.picSizeId}">删除</a></td></tr></c:forEach>
</table>
<c:set var="pg" value="${page}"/><c:set var="pageUrl" value="list.htm?"/><%@ include file="/WEB-INF/jsp/common/paging.jspf" %>
</body></html>
