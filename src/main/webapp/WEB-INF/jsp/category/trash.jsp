<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>分类回收站</title></head>
<body><jsp:include page="/WEB-INF/jsp/common/top.jsp"/>
<h2>分类【<a href="list.htm?id=${category.categoryId}"><c:out value="${category.name}"/></a>】回收站中的子分类</h2>
<table border="1"><tr><th>ID</th><th>名称</th><th>修改时间</th><th></th></tr>
<c:forEach var="c" items="${categoryList}"><tr><td>${c.categoryId}</td><td><c:out value="${c.name}"/></td><td>${c.updateAt}</td>
<td><a href="restore.htm?id=${c.categoryId}">还原</a> <a href="destroy.htm?id=${c.categoryId}" onclick="return confirm('彻底删除?')">彻底删除</a></td></tr></c:forEach>
</table>
</body></html>
