<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<html><head><title>图集回收站</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<h2>分类【<c:out value="${category.name}"/>】(${category.categoryId}) 的回收站</h2>
<p><a href="list.htm?id=${category.categoryId}">返回图集列表</a></p>
<form action="batch_destroy.htm" method="post" onsubmit="return confirm('彻底删除选中的?')">
<table border="1"><tr><th></th><th>ID</th><th>名称</th><th>更新时间</th><th></th></tr>
<c:forEach var="g" items="${groupList}"><tr><td><input type="checkbox" name="ids" value="${g.groupId}"/></td><td>${g.groupId}</td><td>${g.name}</td><td><fmt:formatDate value="${g.updateAt}" pattern="yyyy-MM-dd HH:mm:ss"/></td>
<td><a href="restore.htm?id=${g.groupId}">恢复</a> <a href="destroy.htm?id=${g.groupId}" onclick="return confirm('彻底删除?')">彻底删除</a></td></tr></c:forEach>
</table>
<c:if test="${not empty groupList}">选中的：<input type="submit" value="彻底删除"/></c:if></form>
</body></html>
